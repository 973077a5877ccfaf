/*
 * Carries a policy-editor snapshot from server to client: the container and target ids, base
 * revision, three state enums, a source entry count and the editable policy DTO. `encode` and
 * `decode` must handle the fields in the same order, with the DTO last. Both enforce one byte cap,
 * and `decode` also rejects malformed values. `handle` hands the decoded message to
 * `WdlWorkbenchClientPackets` on the context's work queue.
 */
package com.solvezo.wdl.network;

import com.solvezo.wdl.admin.AdminMutationState;
import com.solvezo.wdl.admin.AdminPolicyEditorState;
import com.solvezo.wdl.admin.AdminPolicyRule;
import com.solvezo.wdl.admin.dto.DimensionPolicyRuleEditableDto;
import com.solvezo.wdl.client.WdlWorkbenchClientPackets;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

public record WorkbenchPolicyEditorSnapshot(
    int containerId,
    String targetId,
    String baseRevision,
    AdminMutationState mutationState,
    AdminPolicyRule rule,
    AdminPolicyEditorState editorState,
    int sourceEntryCount,
    DimensionPolicyRuleEditableDto policy
) {
    /**
     * Cap of 24 * 1024 = 24576 bytes for the whole message, DTO included. `encode` checks it after
     * writing and `decode` checks it before reading.
     */
    public static final int MAX_PAYLOAD_BYTES = 24 * 1024;

    public static void encode(WorkbenchPolicyEditorSnapshot message, FriendlyByteBuf buffer) {
        // Recorded so the size check counts only this message's bytes, even if the buffer already
        // held earlier data.
        int start = buffer.writerIndex();
        buffer.m_130130_(message.containerId);
        buffer.m_130072_(message.targetId, 128);
        buffer.m_130072_(message.baseRevision, 64);
        // Each enum goes out as a single byte through `networkId()`. `decode` reads it back as an
        // unsigned byte (0 to 255) and maps it through `fromNetworkId`.
        buffer.writeByte(message.mutationState.networkId());
        buffer.writeByte(message.rule.networkId());
        buffer.writeByte(message.editorState.networkId());
        // Negative counts are sent as 0, which keeps them clear of the negative-count rejection in
        // `decode`.
        buffer.m_130130_(Math.max(0, message.sourceEntryCount));
        message.policy.encode(buffer);
        // The check runs after writing, so an oversized message throws with its bytes already in
        // the buffer.
        if (buffer.writerIndex() - start > MAX_PAYLOAD_BYTES) {
            throw new IllegalArgumentException("Oversized WDL policy snapshot");
        }
    }

    public static WorkbenchPolicyEditorSnapshot decode(FriendlyByteBuf buffer) {
        // `readableBytes` covers everything left in the buffer, so the limit applies before any
        // field is read.
        if (buffer.readableBytes() > MAX_PAYLOAD_BYTES) {
            throw new IllegalArgumentException("Oversized WDL policy snapshot");
        }
        int containerId = buffer.m_130242_();
        String targetId = buffer.m_130136_(128);
        String revision = buffer.m_130136_(64);
        // The revision must be exactly 64 lowercase hex characters. An empty or uppercase revision
        // throws here, before the enums are read.
        if (!revision.matches("[0-9a-f]{64}")) {
            throw new IllegalArgumentException("Invalid WDL policy revision");
        }
        // An unknown enum byte makes `fromNetworkId` return an empty Optional, which aborts
        // decoding with a specific message.
        AdminMutationState mutationState = AdminMutationState.fromNetworkId(buffer.readUnsignedByte())
            .orElseThrow(() -> new IllegalArgumentException("Unknown WDL mutation state"));
        AdminPolicyRule rule = AdminPolicyRule.fromNetworkId(buffer.readUnsignedByte())
            .orElseThrow(() -> new IllegalArgumentException("Unknown WDL policy rule"));
        AdminPolicyEditorState editorState = AdminPolicyEditorState.fromNetworkId(buffer.readUnsignedByte())
            .orElseThrow(() -> new IllegalArgumentException("Unknown WDL policy editor state"));
        int sourceCount = buffer.m_130242_();
        if (sourceCount < 0) {
            throw new IllegalArgumentException("Invalid WDL policy source count");
        }
        return new WorkbenchPolicyEditorSnapshot(
            containerId,
            targetId,
            revision,
            mutationState,
            rule,
            editorState,
            sourceCount,
            DimensionPolicyRuleEditableDto.decode(buffer)
        );
    }

    public static void handle(WorkbenchPolicyEditorSnapshot message, Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();
        // The work runs later on the queue, and `DistExecutor` invokes the client handler only
        // when running on `Dist.CLIENT`. Elsewhere the queued work does nothing.
        context.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> WdlWorkbenchClientPackets.handlePolicySnapshot(message)));
        // Marked handled straight away, before the queued work has run.
        context.setPacketHandled(true);
    }
}
