/*
 * Lets a client ask the server for the policy editor data of one rule on one target. encode and
 * decode share the order containerId, targetId with a limit of 128, then the rule id as one byte.
 * handle reads the sender and queues handleOnServer, which checks the rate limit, authorization,
 * an open matching Workbench, a non-empty target and a known rule, then calls
 * WdlAdminPolicyDetailService.buildPolicyEditor. Its Result yields either an error code or a
 * snapshot, and exactly one of them is sent back.
 */
package com.solvezo.wdl.network;

import com.solvezo.wdl.SolveZo;
import com.solvezo.wdl.admin.AdminErrorCode;
import com.solvezo.wdl.admin.AdminPolicyRule;
import com.solvezo.wdl.admin.WdlAdminAuthorization;
import com.solvezo.wdl.admin.WdlAdminPolicyDetailService;
import com.solvezo.wdl.admin.WdlAdminRequestLimiter;
import com.solvezo.wdl.menu.WdlWorkbenchMenu;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

/**
 * Client → server request for the policy editor data of one rule on one target.
 */
public record WorkbenchPolicyEditorRequest(int containerId, String targetId, int ruleId) {
    /**
     * Byte cap, checked after writing in encode and against readable bytes before parsing in
     * decode.
     */
    public static final int MAX_PAYLOAD_BYTES = 4096;

    public static void encode(WorkbenchPolicyEditorRequest message, FriendlyByteBuf buffer) {
        int start = buffer.writerIndex();
        // A null targetId is written as "", which handleOnServer answers with NOT_FOUND. ruleId
        // goes out as one byte and is read back unsigned.
        buffer.m_130130_(message.containerId); buffer.m_130072_(message.targetId == null ? "" : message.targetId,
                128); buffer.writeByte(message.ruleId);
        if (buffer.writerIndex() - start > MAX_PAYLOAD_BYTES) throw new IllegalArgumentException("Oversized WDL policy editor request");
    }

    public static WorkbenchPolicyEditorRequest decode(FriendlyByteBuf buffer) {
        // Rejects an oversized frame before any field is read.
        if (buffer.readableBytes() > MAX_PAYLOAD_BYTES) throw new IllegalArgumentException("Oversized WDL policy editor request");
        return new WorkbenchPolicyEditorRequest(buffer.m_130242_(), buffer.m_130136_(128),
                buffer.readUnsignedByte());
    }

    public static void handle(WorkbenchPolicyEditorRequest message, Supplier<NetworkEvent.Context> contextSupplier) {
        // The sender is read on the network thread and captured by the queued work.
        NetworkEvent.Context context = contextSupplier.get(); ServerPlayer sender = context.getSender();
        context.enqueueWork(() -> handleOnServer(message, sender)); context.setPacketHandled(true);
    }

    private static void handleOnServer(WorkbenchPolicyEditorRequest message, ServerPlayer sender) {
        if (sender == null) return;
        if (!WdlAdminRequestLimiter.tryAcquire(sender)) { sendError(sender, message.containerId, AdminErrorCode.RATE_LIMITED); return; }
        if (!WdlAdminAuthorization.canUse(sender)) {
            sendError(sender, message.containerId, AdminErrorCode.UNAUTHORIZED); if (sender.f_36096_ instanceof WdlWorkbenchMenu) sender.m_6915_(); return;
        }
        // Container type, container id and the m_6875_ check share one MENU_NOT_OPEN reply. Unlike
        // WorkbenchPageRequest, any of these failures also calls m_6915_ when the current menu is
        // a Workbench, including a container id mismatch.
        if (!(sender.f_36096_ instanceof WdlWorkbenchMenu menu) || menu.f_38840_ != message.containerId
                || !menu.m_6875_(sender)) { sendError(sender, message.containerId, AdminErrorCode.MENU_NOT_OPEN);
            if (sender.f_36096_ instanceof WdlWorkbenchMenu) sender.m_6915_(); return; }
        // A null or empty target, including the "" that encode writes for null, is answered with
        // NOT_FOUND before the rule is looked up.
        if (message.targetId == null || message.targetId.isEmpty()) { sendError(sender, message.containerId, AdminErrorCode.NOT_FOUND); return; }
        AdminPolicyRule rule = AdminPolicyRule.fromNetworkId(message.ruleId).orElse(null);
        // An unknown rule id is reported with the INVALID_SECTION code.
        if (rule == null) { sendError(sender, message.containerId, AdminErrorCode.INVALID_SECTION); return; }
        try {
            WdlAdminPolicyDetailService.Result result = WdlAdminPolicyDetailService.buildPolicyEditor(
                    message.containerId, message.targetId, rule);
            // A non-null error in the Result takes precedence; the snapshot is sent only when
            // error is null.
            if (result.error() != null) sendError(sender, message.containerId, result.error());
            else WdlNetwork.sendToPlayer(sender, result.snapshot());
        } catch (RuntimeException ex) {
            // The failure is logged with the target and rule, and the client receives
            // INTERNAL_ERROR instead of a snapshot.
            SolveZo.LOGGER.error("Failed to build WDL policy snapshot target={} rule={}", message.targetId, rule, ex);
            sendError(sender, message.containerId, AdminErrorCode.INTERNAL_ERROR);
        }
    }

    private static void sendError(ServerPlayer player, int containerId, AdminErrorCode code) {
        WdlNetwork.sendToPlayer(player, new WorkbenchError(containerId, code));
    }
}
