/*
 * Carries the gate editor state from the server to the client: operation, base revision, mutation
 * and editor states, a pending-activation flag, five counts and the editable gate. encode writes
 * these fields in a fixed order and decode reads them in the same order. decode rejects unknown
 * state bytes, a malformed revision or any negative count before it decodes the gate. handle
 * forwards the record to the client-side gate handler on the work queue.
 */
package com.solvezo.wdl.network;

import com.solvezo.wdl.admin.AdminGateEditorState;
import com.solvezo.wdl.admin.AdminMutationOperation;
import com.solvezo.wdl.admin.AdminMutationState;
import com.solvezo.wdl.admin.dto.GateEditableDto;
import com.solvezo.wdl.client.WdlWorkbenchClientPackets;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

public record WorkbenchGateEditorSnapshot(
        int containerId,
        AdminMutationOperation operation,
        String baseRevision,
        AdminMutationState mutationState,
        AdminGateEditorState editorState,
        boolean pendingActivationPresent,
        int activeGateCount,
        int sourceDestinationCount,
        int sourceIgniterCount,
        int sourceCostCount,
        int sourceMaxResourceLength,
        GateEditableDto gate) {
    /**
     * This cap is 28672 bytes, seven times the 4096 cap of the dimension messages, and it applies
     * to both encode output and readable input.
     */
    public static final int MAX_PAYLOAD_BYTES = 28672;

    public static void encode(WorkbenchGateEditorSnapshot message, FriendlyByteBuf buffer) {
        int start = buffer.writerIndex();
        buffer.m_130130_(message.containerId);
        buffer.writeByte(message.operation.networkId());
        buffer.m_130072_(message.baseRevision, 64);
        buffer.writeByte(message.mutationState.networkId());
        buffer.writeByte(message.editorState.networkId());
        buffer.writeBoolean(message.pendingActivationPresent);
        // Each of the five counts is clamped at zero before it is written, so -3 is sent as 0.
        buffer.m_130130_(Math.max(0, message.activeGateCount));
        buffer.m_130130_(Math.max(0, message.sourceDestinationCount));
        buffer.m_130130_(Math.max(0, message.sourceIgniterCount));
        buffer.m_130130_(Math.max(0, message.sourceCostCount));
        buffer.m_130130_(Math.max(0, message.sourceMaxResourceLength));
        message.gate.encode(buffer);
        // The size check runs only after every field is written, so an oversized snapshot throws
        // with its bytes already in the buffer.
        if (buffer.writerIndex() - start > MAX_PAYLOAD_BYTES) {
            throw new IllegalArgumentException("Oversized WDL Gate editor snapshot");
        }
    }

    public static WorkbenchGateEditorSnapshot decode(FriendlyByteBuf buffer) {
        if (buffer.readableBytes() > MAX_PAYLOAD_BYTES) {
            throw new IllegalArgumentException("Oversized WDL Gate editor snapshot");
        }
        int containerId = buffer.m_130242_();
        AdminMutationOperation operation = AdminMutationOperation.fromNetworkId(buffer.readUnsignedByte())
                .orElseThrow(() -> new IllegalArgumentException("Unknown WDL Gate mutation operation"));
        String baseRevision = buffer.m_130136_(64);
        // The revision must be exactly 64 characters from 0-9 and a-f; anything else makes decode
        // throw before the states are read.
        if (!baseRevision.matches("[0-9a-f]{64}")) {
            throw new IllegalArgumentException("Invalid WDL Gate revision");
        }
        AdminMutationState mutationState = AdminMutationState.fromNetworkId(buffer.readUnsignedByte())
                .orElseThrow(() -> new IllegalArgumentException("Unknown WDL mutation state"));
        AdminGateEditorState state = AdminGateEditorState.fromNetworkId(buffer.readUnsignedByte())
                .orElseThrow(() -> new IllegalArgumentException("Unknown WDL Gate editor state"));
        // The read order must mirror encode field for field, because one extra or missing read
        // would shift every later value.
        boolean pending = buffer.readBoolean();
        int active = buffer.m_130242_();
        int destinations = buffer.m_130242_();
        int igniters = buffer.m_130242_();
        int costs = buffer.m_130242_();
        int maxResourceLength = buffer.m_130242_();
        // A single negative count rejects the whole snapshot before the gate bytes are decoded.
        if (active < 0 || destinations < 0 || igniters < 0 || costs < 0 || maxResourceLength < 0) {
            throw new IllegalArgumentException("Invalid WDL Gate source counts");
        }
        return new WorkbenchGateEditorSnapshot(
                containerId,
                operation,
                baseRevision,
                mutationState,
                state,
                pending,
                active,
                destinations,
                igniters,
                costs,
                maxResourceLength,
                GateEditableDto.decode(buffer));
    }

    public static void handle(WorkbenchGateEditorSnapshot message,
                              Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();
        // The client gate handler runs only on the client distribution, and the nested supplier
        // defers loading the client class.
        context.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(
                Dist.CLIENT,
                () -> () -> WdlWorkbenchClientPackets.handleGateSnapshot(message)));
        context.setPacketHandled(true);
    }
}
