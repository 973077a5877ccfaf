/*
 * Carries a client request to open the dimension editor for a workbench menu, and answers it on
 * the server with either an editor snapshot or a WorkbenchError. encode and decode handle the
 * container id, one operation byte and the target id, in that order, under a 4096-byte cap. handle
 * queues handleOnServer on the work queue. handleOnServer checks, in a fixed order, the rate
 * limit, authorization, the open menu and the operation and target shape. Only when all of these
 * pass does it ask WdlAdminDetailService to build the editor.
 */
package com.solvezo.wdl.network;

import com.solvezo.wdl.SolveZo;
import com.solvezo.wdl.admin.AdminErrorCode;
import com.solvezo.wdl.admin.AdminMutationOperation;
import com.solvezo.wdl.admin.WdlAdminAuthorization;
import com.solvezo.wdl.admin.WdlAdminDetailService;
import com.solvezo.wdl.admin.WdlAdminRequestLimiter;
import com.solvezo.wdl.menu.WdlWorkbenchMenu;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

public record WorkbenchDimensionEditorRequest(int containerId, int operationId, String targetId) {
    /**
     * The same cap applies to the bytes written by encode and to all bytes left readable before
     * decode.
     */
    public static final int MAX_PAYLOAD_BYTES = 4096;

    public static void encode(WorkbenchDimensionEditorRequest message, FriendlyByteBuf buffer) {
        int start = buffer.writerIndex();
        buffer.m_130130_(message.containerId);
        // Only the low 8 bits are written, and decode reads them unsigned, so an id above 255 does
        // not survive: 257 arrives as 1.
        buffer.writeByte(message.operationId);
        // A null target is sent as the empty string, which handleOnServer reads as having no
        // target.
        buffer.m_130072_(message.targetId == null ? "" : message.targetId, 128);
        if (buffer.writerIndex() - start > MAX_PAYLOAD_BYTES) {
            throw new IllegalArgumentException("Oversized WDL editor request");
        }
    }

    public static WorkbenchDimensionEditorRequest decode(FriendlyByteBuf buffer) {
        // This counts every readable byte left in the buffer, not just this message's fields, and
        // it runs before anything is read.
        if (buffer.readableBytes() > MAX_PAYLOAD_BYTES) {
            throw new IllegalArgumentException("Oversized WDL editor request");
        }
        return new WorkbenchDimensionEditorRequest(
                buffer.m_130242_(),
                buffer.readUnsignedByte(),
                buffer.m_130136_(128));
    }

    public static void handle(WorkbenchDimensionEditorRequest message,
                              Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();
        // The sender is taken from the context here so the queued task can still use it after this
        // method returns.
        ServerPlayer sender = context.getSender();
        context.enqueueWork(() -> handleOnServer(message, sender));
        context.setPacketHandled(true);
    }

    private static void handleOnServer(WorkbenchDimensionEditorRequest message, ServerPlayer sender) {
        if (sender == null) {
            return;
        }
        // The limiter is consulted before authorization, so a throttled player gets RATE_LIMITED
        // whatever their permissions.
        if (!WdlAdminRequestLimiter.tryAcquire(sender)) {
            sendError(sender, message.containerId, AdminErrorCode.RATE_LIMITED);
            return;
        }
        if (!WdlAdminAuthorization.canUse(sender)) {
            sendError(sender, message.containerId, AdminErrorCode.UNAUTHORIZED);
            // m_6915_ is called only when the player's f_36096_ is a workbench menu, so other
            // menus are left alone.
            if (sender.f_36096_ instanceof WdlWorkbenchMenu) {
                sender.m_6915_();
            }
            return;
        }
        // This passes only if f_36096_ is a WdlWorkbenchMenu whose f_38840_ equals the requested
        // container id and whose m_6875_ accepts the sender, so a request carrying a stale
        // container id fails here.
        if (!(sender.f_36096_ instanceof WdlWorkbenchMenu menu)
                || menu.f_38840_ != message.containerId
                || !menu.m_6875_(sender)) {
            sendError(sender, message.containerId, AdminErrorCode.MENU_NOT_OPEN);
            if (sender.f_36096_ instanceof WdlWorkbenchMenu) {
                sender.m_6915_();
            }
            return;
        }
        AdminMutationOperation operation = AdminMutationOperation.fromNetworkId(message.operationId)
                .orElse(null);
        // An unknown operation id fails, CREATE must carry an empty target, and UPDATE must carry
        // a non-empty one; other operations get no target check. For example, CREATE with target
        // "x" yields INVALID_SECTION.
        if (operation == null
                || (operation == AdminMutationOperation.CREATE && !message.targetId.isEmpty())
                || (operation == AdminMutationOperation.UPDATE && message.targetId.isEmpty())) {
            sendError(sender, message.containerId, AdminErrorCode.INVALID_SECTION);
            return;
        }
        try {
            WdlAdminDetailService.Result result = WdlAdminDetailService.buildDimensionEditor(
                    message.containerId,
                    operation,
                    message.targetId);
            if (result.error() != null) {
                sendError(sender, message.containerId, result.error());
                return;
            }
            WdlNetwork.sendToPlayer(sender, result.snapshot());
        } catch (RuntimeException exception) {
            SolveZo.LOGGER.error(
                    "Failed to build WDL Dimension editor snapshot operation={} target={}",
                    operation,
                    message.targetId,
                    exception);
            sendError(sender, message.containerId, AdminErrorCode.INTERNAL_ERROR);
        }
    }

    private static void sendError(ServerPlayer player, int containerId, AdminErrorCode code) {
        WdlNetwork.sendToPlayer(player, new WorkbenchError(containerId, code));
    }
}
