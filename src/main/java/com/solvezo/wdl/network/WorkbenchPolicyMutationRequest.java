/*
 * Carries a client's request to change one policy rule, checked against a base revision, to the
 * server. `encode` and `decode` use the same field order with the DTO last, under a 24576-byte
 * cap. On the server, `handle` resolves the rule byte and, for a known rule, lets
 * `WdlAdminMutationService.mutatePolicy` apply the change. Every outcome that has a sender sends
 * one reply packet back to that same player.
 */
package com.solvezo.wdl.network;

import com.solvezo.wdl.admin.AdminPolicyRule;
import com.solvezo.wdl.admin.WdlAdminMutationService;
import com.solvezo.wdl.admin.dto.DimensionPolicyRuleEditableDto;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

public record WorkbenchPolicyMutationRequest(
    int containerId,
    String baseRevision,
    String targetId,
    int ruleId,
    boolean riskAcknowledged,
    DimensionPolicyRuleEditableDto policy
) {
    public static final int MAX_PAYLOAD_BYTES = 24 * 1024;

    public static void encode(WorkbenchPolicyMutationRequest message, FriendlyByteBuf buffer) {
        int start = buffer.writerIndex();
        buffer.m_130130_(message.containerId);
        // Null revision and target are written as empty strings, so `decode` never yields null for
        // them.
        buffer.m_130072_(message.baseRevision == null ? "" : message.baseRevision, 64);
        buffer.m_130072_(message.targetId == null ? "" : message.targetId, 128);
        // Only the low 8 bits are written and `decode` reads them unsigned. A `ruleId` of 256, for
        // example, arrives as 0.
        buffer.writeByte(message.ruleId);
        buffer.writeBoolean(message.riskAcknowledged);
        message.policy.encode(buffer);
        if (buffer.writerIndex() - start > MAX_PAYLOAD_BYTES) {
            throw new IllegalArgumentException("Oversized WDL policy mutation request");
        }
    }

    public static WorkbenchPolicyMutationRequest decode(FriendlyByteBuf buffer) {
        if (buffer.readableBytes() > MAX_PAYLOAD_BYTES) {
            throw new IllegalArgumentException("Oversized WDL policy mutation request");
        }
        int containerId = buffer.m_130242_();
        String baseRevision = buffer.m_130136_(64);
        String targetId = buffer.m_130136_(128);
        // No rule validation happens here; `handle` maps the byte to a rule and answers unknown
        // values.
        int ruleId = buffer.readUnsignedByte();
        boolean risk = buffer.readBoolean();
        DimensionPolicyRuleEditableDto policy = DimensionPolicyRuleEditableDto.decode(buffer);
        return new WorkbenchPolicyMutationRequest(containerId, baseRevision, targetId, ruleId, risk, policy);
    }

    public static void handle(WorkbenchPolicyMutationRequest message, Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();
        // The sender is taken from the context before queueing. If it is null, the queued work
        // returns without replying.
        ServerPlayer sender = context.getSender();
        context.enqueueWork(() -> {
            if (sender == null) {
                return;
            }
            // An unknown rule id produces an `invalidPolicyOperation` reply built from the
            // container and target ids, and no mutation is attempted.
            AdminPolicyRule rule = AdminPolicyRule.fromNetworkId(message.ruleId).orElse(null);
            if (rule == null) {
                WdlNetwork.sendToPlayer(
                    sender,
                    WdlAdminMutationService.invalidPolicyOperation(message.containerId, message.targetId)
                );
                return;
            }
            // Whatever packet `mutatePolicy` builds from the sender, the full request and the
            // resolved rule goes back to the same player.
            WdlNetwork.sendToPlayer(sender, WdlAdminMutationService.mutatePolicy(sender, message, rule));
        });
        context.setPacketHandled(true);
    }
}
