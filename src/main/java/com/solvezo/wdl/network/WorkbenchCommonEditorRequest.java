/*
 * Asks the server for the Common editor snapshot tied to an open workbench menu, carrying only the
 * container id. On the server it runs the same guard order as the chooser request: sender present,
 * rate limit, authorization, matching open workbench menu. It then sends whatever
 * WdlAdminCommonSnapshotService builds for that container id and the player's server. A failed
 * guard or a failed build reaches the client as a WorkbenchError.
 */
package com.solvezo.wdl.network;

import com.solvezo.wdl.SolveZo;
import com.solvezo.wdl.admin.AdminErrorCode;
import com.solvezo.wdl.admin.WdlAdminAuthorization;
import com.solvezo.wdl.admin.WdlAdminCommonSnapshotService;
import com.solvezo.wdl.admin.WdlAdminRequestLimiter;
import com.solvezo.wdl.menu.WdlWorkbenchMenu;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

public record WorkbenchCommonEditorRequest(int containerId) {
    /**
     * The single container id field needs only a few bytes, well under this cap.
     */
    public static final int MAX_PAYLOAD_BYTES = 1024;

    public static void encode(WorkbenchCommonEditorRequest message, FriendlyByteBuf buffer) {
        int start = buffer.writerIndex();
        buffer.m_130130_(message.containerId);
        if (buffer.writerIndex() - start > MAX_PAYLOAD_BYTES) {
            throw new IllegalArgumentException("Oversized WDL Common editor request");
        }
    }

    public static WorkbenchCommonEditorRequest decode(FriendlyByteBuf buffer) {
        if (buffer.readableBytes() > MAX_PAYLOAD_BYTES) {
            throw new IllegalArgumentException("Oversized WDL Common editor request");
        }
        return new WorkbenchCommonEditorRequest(buffer.m_130242_());
    }

    public static void handle(WorkbenchCommonEditorRequest message, Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();
        ServerPlayer player = context.getSender();
        // The sender is read on the network thread; the checks and the snapshot build run after
        // enqueueWork moves them to the main thread.
        context.enqueueWork(() -> handleServer(message, player));
        context.setPacketHandled(true);
    }

    private static void handleServer(WorkbenchCommonEditorRequest message, ServerPlayer player) {
        // With no sender there is no player to answer, so the request is dropped without any
        // reply.
        if (player == null) {
            return;
        }
        if (!WdlAdminRequestLimiter.tryAcquire(player)) {
            sendError(player, message.containerId, AdminErrorCode.RATE_LIMITED);
            return;
        }
        if (!WdlAdminAuthorization.canUse(player)) {
            sendError(player, message.containerId, AdminErrorCode.UNAUTHORIZED);
            // Unauthorized players get the error and also lose an open workbench screen; other
            // menus stay open.
            if (player.f_36096_ instanceof WdlWorkbenchMenu) {
                player.m_6915_();
            }
            return;
        }
        if (!(player.f_36096_ instanceof WdlWorkbenchMenu menu)
                || menu.f_38840_ != message.containerId
                || !menu.m_6875_(player)) {
            sendError(player, message.containerId, AdminErrorCode.MENU_NOT_OPEN);
            if (player.f_36096_ instanceof WdlWorkbenchMenu) {
                player.m_6915_();
            }
            return;
        }
        try {
            // The built message is sent unchanged, so its type must be one of those registered in
            // WdlNetwork.
            WdlNetwork.sendToPlayer(player, WdlAdminCommonSnapshotService.build(
                    message.containerId(),
                    player.m_20194_()));
        } catch (RuntimeException exception) {
            // Only runtime failures are caught; the client receives INTERNAL_ERROR and the stack
            // trace stays in the server log.
            SolveZo.LOGGER.error("Failed to build WDL Common editor snapshot", exception);
            sendError(player, message.containerId, AdminErrorCode.INTERNAL_ERROR);
        }
    }

    private static void sendError(ServerPlayer player, int containerId, AdminErrorCode code) {
        WdlNetwork.sendToPlayer(player, new WorkbenchError(containerId, code));
    }
}
