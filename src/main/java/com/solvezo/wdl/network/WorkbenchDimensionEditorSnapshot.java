/*
 * Carries the server's dimension editor state to the client: container id, operation, base
 * revision, mutation state and the editable dimension, written and read in that order. decode
 * rejects oversized input, unknown operation or state bytes and a malformed revision before it
 * builds the record. handle passes the decoded record to the client-side packet handler on the
 * work queue.
 */
package com.solvezo.wdl.network;

import com.solvezo.wdl.admin.AdminMutationOperation;
import com.solvezo.wdl.admin.AdminMutationState;
import com.solvezo.wdl.admin.dto.DimensionEditableDto;
import com.solvezo.wdl.client.WdlWorkbenchClientPackets;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

public record WorkbenchDimensionEditorSnapshot(
        int containerId,
        AdminMutationOperation operation,
        String baseRevision,
        AdminMutationState mutationState,
        DimensionEditableDto dimension) {
    /**
     * encode writes first and then throws if the written size exceeds this, and decode refuses a
     * buffer with more readable bytes than this.
     */
    public static final int MAX_PAYLOAD_BYTES = 4096;

    public static void encode(WorkbenchDimensionEditorSnapshot message, FriendlyByteBuf buffer) {
        int start = buffer.writerIndex();
        buffer.m_130130_(message.containerId);
        buffer.writeByte(message.operation.networkId());
        buffer.m_130072_(message.baseRevision, 64);
        buffer.writeByte(message.mutationState.networkId());
        message.dimension.encode(buffer);
        if (buffer.writerIndex() - start > MAX_PAYLOAD_BYTES) {
            throw new IllegalArgumentException("Oversized WDL editor snapshot");
        }
    }

    public static WorkbenchDimensionEditorSnapshot decode(FriendlyByteBuf buffer) {
        if (buffer.readableBytes() > MAX_PAYLOAD_BYTES) {
            throw new IllegalArgumentException("Oversized WDL editor snapshot");
        }
        // Fields are read in exactly encode's order, so any change to one side must be matched on
        // the other.
        int containerId = buffer.m_130242_();
        AdminMutationOperation operation = AdminMutationOperation.fromNetworkId(buffer.readUnsignedByte())
                .orElseThrow(() -> new IllegalArgumentException("Unknown WDL mutation operation"));
        String baseRevision = buffer.m_130136_(64);
        // The revision must be exactly 64 characters drawn from 0-9 and a-f, so uppercase letters
        // or a 63-character string make decode throw.
        if (!baseRevision.matches("[0-9a-f]{64}")) {
            throw new IllegalArgumentException("Invalid WDL base revision");
        }
        AdminMutationState state = AdminMutationState.fromNetworkId(buffer.readUnsignedByte())
                .orElseThrow(() -> new IllegalArgumentException("Unknown WDL mutation state"));
        return new WorkbenchDimensionEditorSnapshot(
                containerId,
                operation,
                baseRevision,
                state,
                DimensionEditableDto.decode(buffer));
    }

    public static void handle(WorkbenchDimensionEditorSnapshot message,
                              Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();
        // The client handler runs only on the client distribution, and the nested supplier defers
        // touching the client class until that check passes.
        context.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(
                Dist.CLIENT,
                () -> () -> WdlWorkbenchClientPackets.handleEditorSnapshot(message)));
        context.setPacketHandled(true);
    }
}
