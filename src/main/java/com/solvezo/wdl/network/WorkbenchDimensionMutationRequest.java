/*
 * Carries a dimension create or update from the client, together with the revision the client
 * edited from, the target id and the edited dimension. The wire order is container id, operation
 * byte, base revision, target id, then the dimension, and decode reads them in the same order.
 * handle passes the whole message to WdlAdminMutationService.mutate on the work queue and sends
 * whatever it returns back to the sender.
 */
package com.solvezo.wdl.network;

import com.solvezo.wdl.admin.WdlAdminMutationService;
import com.solvezo.wdl.admin.dto.DimensionEditableDto;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

public record WorkbenchDimensionMutationRequest(
        int containerId,
        int operationId,
        String baseRevision,
        String targetId,
        DimensionEditableDto dimension) {
    public static final int MAX_PAYLOAD_BYTES = 4096;

    public static void encode(WorkbenchDimensionMutationRequest message, FriendlyByteBuf buffer) {
        int start = buffer.writerIndex();
        buffer.m_130130_(message.containerId);
        // Only the low 8 bits of operationId are written, and decode reads them back unsigned in
        // the range 0 to 255.
        buffer.writeByte(message.operationId);
        // A null revision or target is written as an empty string.
        buffer.m_130072_(message.baseRevision == null ? "" : message.baseRevision, 64);
        buffer.m_130072_(message.targetId == null ? "" : message.targetId, 128);
        message.dimension.encode(buffer);
        if (buffer.writerIndex() - start > MAX_PAYLOAD_BYTES) {
            throw new IllegalArgumentException("Oversized WDL mutation request");
        }
    }

    public static WorkbenchDimensionMutationRequest decode(FriendlyByteBuf buffer) {
        if (buffer.readableBytes() > MAX_PAYLOAD_BYTES) {
            throw new IllegalArgumentException("Oversized WDL mutation request");
        }
        // Locals fix the read order to match encode before the dimension is decoded from the
        // remaining bytes.
        int containerId = buffer.m_130242_();
        int operationId = buffer.readUnsignedByte();
        String baseRevision = buffer.m_130136_(64);
        String targetId = buffer.m_130136_(128);
        return new WorkbenchDimensionMutationRequest(
                containerId,
                operationId,
                baseRevision,
                targetId,
                DimensionEditableDto.decode(buffer));
    }

    public static void handle(WorkbenchDimensionMutationRequest message,
                              Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();
        ServerPlayer sender = context.getSender();
        // This handler does no rate limiting, authorization or menu check of its own, and mutate
        // receives the sender and the message exactly as decoded.
        context.enqueueWork(() -> {
            if (sender == null) {
                return;
            }
            WdlNetwork.sendToPlayer(sender,
                    WdlAdminMutationService.mutate(sender, message));
        });
        context.setPacketHandled(true);
    }
}
