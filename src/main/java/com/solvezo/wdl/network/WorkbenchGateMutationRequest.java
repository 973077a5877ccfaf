/*
 * Carries a gate create or update from the client, with the base revision, the target id, the
 * edited gate and a risk-acknowledged flag. Fields go on the wire in that order, after the
 * container id and a one-byte operation id, under a 28672-byte cap. handle passes the message and
 * sender to WdlAdminGateMutationService.mutate on the work queue and sends whatever it returns
 * back to the sender.
 */
package com.solvezo.wdl.network;

import com.solvezo.wdl.admin.WdlAdminGateMutationService;
import com.solvezo.wdl.admin.dto.GateEditableDto;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

public record WorkbenchGateMutationRequest(
        int containerId,
        int operationId,
        String baseRevision,
        String targetId,
        GateEditableDto gate,
        boolean riskAcknowledged) {
    public static final int MAX_PAYLOAD_BYTES = 28672;

    public static void encode(WorkbenchGateMutationRequest message, FriendlyByteBuf buffer) {
        int start = buffer.writerIndex();
        buffer.m_130130_(message.containerId);
        buffer.writeByte(message.operationId);
        // A null revision or target is written as an empty string.
        buffer.m_130072_(message.baseRevision == null ? "" : message.baseRevision, 64);
        buffer.m_130072_(message.targetId == null ? "" : message.targetId, 128);
        message.gate.encode(buffer);
        // The flag comes after the gate, so decode must read it only once GateEditableDto.decode
        // has consumed the gate bytes.
        buffer.writeBoolean(message.riskAcknowledged);
        if (buffer.writerIndex() - start > MAX_PAYLOAD_BYTES) {
            throw new IllegalArgumentException("Oversized WDL Gate mutation request");
        }
    }

    public static WorkbenchGateMutationRequest decode(FriendlyByteBuf buffer) {
        if (buffer.readableBytes() > MAX_PAYLOAD_BYTES) {
            throw new IllegalArgumentException("Oversized WDL Gate mutation request");
        }
        // Java evaluates constructor arguments left to right, so the reads happen in exactly
        // encode's order.
        return new WorkbenchGateMutationRequest(
                buffer.m_130242_(),
                buffer.readUnsignedByte(),
                buffer.m_130136_(64),
                buffer.m_130136_(128),
                GateEditableDto.decode(buffer),
                buffer.readBoolean());
    }

    public static void handle(WorkbenchGateMutationRequest message,
                              Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();
        ServerPlayer sender = context.getSender();
        // No rate limit, authorization or menu check happens here; whatever mutate returns for
        // this sender is sent back unchanged.
        context.enqueueWork(() -> {
            if (sender == null) {
                return;
            }
            WdlNetwork.sendToPlayer(sender,
                    WdlAdminGateMutationService.mutate(sender, message));
        });
        context.setPacketHandled(true);
    }
}
