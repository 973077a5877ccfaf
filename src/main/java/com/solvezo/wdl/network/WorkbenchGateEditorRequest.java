/*
 * Carries a client request to open the gate editor for a workbench menu, and answers it on the
 * server with a gate snapshot or a WorkbenchError. The wire format is the container id, one
 * operation byte and the target id, capped at 4096 bytes on both sides. handle captures the sender
 * and queues handleOnServer. That method applies the rate limit, authorization, open-menu and
 * operation/target checks in order, and then asks WdlAdminGateDetailService for the editor.
 */
package com.solvezo.wdl.network;

import com.solvezo.wdl.SolveZo;
import com.solvezo.wdl.admin.AdminErrorCode;
import com.solvezo.wdl.admin.AdminMutationOperation;
import com.solvezo.wdl.admin.WdlAdminAuthorization;
import com.solvezo.wdl.admin.WdlAdminGateDetailService;
import com.solvezo.wdl.admin.WdlAdminRequestLimiter;
import com.solvezo.wdl.menu.WdlWorkbenchMenu;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

public record WorkbenchGateEditorRequest(int containerId, int operationId, String targetId) {
    public static final int MAX_PAYLOAD_BYTES = 4096;

    public static void encode(WorkbenchGateEditorRequest message, FriendlyByteBuf buffer) {
        int start = buffer.writerIndex();
        buffer.m_130130_(message.containerId);
        // The operation id is cut to one byte, and decode reads it back unsigned, so 256 would
        // arrive as 0.
        buffer.writeByte(message.operationId);
        // A null target becomes the empty string, which handleOnServer reads as having no target.
        buffer.m_130072_(message.targetId == null ? "" : message.targetId, 128);
        if (buffer.writerIndex() - start > MAX_PAYLOAD_BYTES) {
            throw new IllegalArgumentException("Oversized WDL Gate editor request");
        }
    }

    public static WorkbenchGateEditorRequest decode(FriendlyByteBuf buffer) {
        // The check covers every byte still readable in the buffer, before any field is read.
        if (buffer.readableBytes() > MAX_PAYLOAD_BYTES) {
            throw new IllegalArgumentException("Oversized WDL Gate editor request");
        }
        return new WorkbenchGateEditorRequest(
                buffer.m_130242_(),
                buffer.readUnsignedByte(),
                buffer.m_130136_(128));
    }

    public static void handle(WorkbenchGateEditorRequest message,
                              Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();
        ServerPlayer sender = context.getSender();
        context.enqueueWork(() -> handleOnServer(message, sender));
        context.setPacketHandled(true);
    }

    private static void handleOnServer(WorkbenchGateEditorRequest message, ServerPlayer sender) {
        if (sender == null) {
            return;
        }
        // Rate limiting comes first, so even an unauthorized player spends a limiter attempt and
        // may see RATE_LIMITED instead of UNAUTHORIZED.
        if (!WdlAdminRequestLimiter.tryAcquire(sender)) {
            sendError(sender, message.containerId, AdminErrorCode.RATE_LIMITED);
            return;
        }
        if (!WdlAdminAuthorization.canUse(sender)) {
            sendError(sender, message.containerId, AdminErrorCode.UNAUTHORIZED);
            // m_6915_ is called on the sender only when the current f_36096_ is a workbench menu.
            if (sender.f_36096_ instanceof WdlWorkbenchMenu) {
                sender.m_6915_();
            }
            return;
        }
        // The request must name the container id of the open WdlWorkbenchMenu, held in f_38840_,
        // and that menu's m_6875_ must accept the sender; otherwise MENU_NOT_OPEN is sent.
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
        // The rules are no target for CREATE and a target for UPDATE; an operation id with no
        // mapping fails outright. For example, UPDATE with target "" yields INVALID_SECTION.
        if (operation == null
                || (operation == AdminMutationOperation.CREATE && !message.targetId.isEmpty())
                || (operation == AdminMutationOperation.UPDATE && message.targetId.isEmpty())) {
            sendError(sender, message.containerId, AdminErrorCode.INVALID_SECTION);
            return;
        }
        try {
            // Unlike the dimension editor, this build also receives the sender's m_20194_ value.
            WdlAdminGateDetailService.Result result = WdlAdminGateDetailService.buildGateEditor(
                    message.containerId,
                    operation,
                    message.targetId,
                    sender.m_20194_());
            if (result.error() != null) {
                sendError(sender, message.containerId, result.error());
                return;
            }
            WdlNetwork.sendToPlayer(sender, result.snapshot());
        } catch (RuntimeException exception) {
            SolveZo.LOGGER.error(
                    "Failed to build WDL Gate editor snapshot operation={} target={}",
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
