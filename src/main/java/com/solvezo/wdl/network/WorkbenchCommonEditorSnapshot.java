/*
 * Carries a snapshot of the Common settings editor for one container: a revision, three state
 * enums, the settings, two field masks and runtime data. encode writes the fields in a fixed order
 * and decode reads them back in that same order, so a change to one must be matched in the other.
 * Both sides enforce MAX_PAYLOAD_BYTES, and decode also rejects unknown enum ids, a malformed
 * revision and mask bits outside AdminCommonField.ALL_MASK. handle queues the packet and, only on
 * the client distribution, passes it to WdlWorkbenchClientPackets.handleCommonSnapshot.
 */
package com.solvezo.wdl.network;

import com.solvezo.wdl.admin.AdminCommonEditorState;
import com.solvezo.wdl.admin.AdminCommonField;
import com.solvezo.wdl.admin.AdminMutationState;
import com.solvezo.wdl.admin.AdminSyncState;
import com.solvezo.wdl.admin.dto.CommonRuntimeSnapshotDto;
import com.solvezo.wdl.admin.dto.CommonSettingsDto;
import com.solvezo.wdl.client.WdlWorkbenchClientPackets;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

public record WorkbenchCommonEditorSnapshot(
        int containerId,
        String baseRevision,
        AdminSyncState syncState,
        AdminMutationState mutationState,
        AdminCommonEditorState editorState,
        CommonSettingsDto settings,
        long legacyFallbackMask,
        long normalizedSourceMask,
        CommonRuntimeSnapshotDto runtime
) {

    public static final int MAX_PAYLOAD_BYTES = 8192;

    /**
     * The starting writer index is recorded so the size check counts only this packet's bytes, not
     * anything already in the buffer; the check runs after every field is written.
     */
    public static void encode(WorkbenchCommonEditorSnapshot packet, FriendlyByteBuf buffer) {
        int start = buffer.writerIndex();
        buffer.m_130130_(packet.containerId);
        // A null revision goes out as an empty string, which decode accepts as the one non-hex
        // value.
        buffer.m_130072_(packet.baseRevision == null ? "" : packet.baseRevision, 64);
        // Each enum id is written as one byte and read back as an unsigned byte, so ids must lie
        // in 0 to 255; an id of 256 would keep only its low 8 bits and decode as 0.
        buffer.writeByte(packet.syncState.networkId());
        buffer.writeByte(packet.mutationState.networkId());
        buffer.writeByte(packet.editorState.networkId());
        CommonSettingsDto.encode(packet.settings, buffer);
        buffer.writeLong(packet.legacyFallbackMask);
        buffer.writeLong(packet.normalizedSourceMask);
        // Runtime data is written last and is decoded last, as the final constructor argument in
        // decode.
        CommonRuntimeSnapshotDto.encode(packet.runtime, buffer);
        if (buffer.writerIndex() - start > MAX_PAYLOAD_BYTES) {
            throw new IllegalArgumentException("Oversized WDL Common editor snapshot");
        }
    }

    public static WorkbenchCommonEditorSnapshot decode(FriendlyByteBuf buffer) {
        // Rejects before reading anything when more than 8192 unread bytes remain.
        if (buffer.readableBytes() > MAX_PAYLOAD_BYTES) {
            throw new IllegalArgumentException("Oversized WDL Common editor snapshot");
        }
        int containerId = buffer.m_130242_();
        String revision = buffer.m_130136_(64);
        // The revision must be empty or exactly 64 lowercase hex characters; 63 characters or any
        // uppercase letter fails.
        if (!revision.isEmpty() && !revision.matches("[0-9a-f]{64}")) {
            throw new IllegalArgumentException("Invalid WDL Common revision");
        }
        // orElseThrow with no supplier throws NoSuchElementException for an unknown id, not the
        // IllegalArgumentException used for the other checks.
        AdminSyncState syncState = AdminSyncState.fromNetworkId(buffer.readUnsignedByte()).orElseThrow();
        AdminMutationState mutationState =
                AdminMutationState.fromNetworkId(buffer.readUnsignedByte()).orElseThrow();
        AdminCommonEditorState editorState =
                AdminCommonEditorState.fromNetworkId(buffer.readUnsignedByte()).orElseThrow();
        CommonSettingsDto settings = CommonSettingsDto.decode(buffer);
        // ALL_MASK is 2^27 - 1, so a mask with 0x8000000 (bit 27) set in either field fails the
        // check below.
        long legacyFallbackMask = buffer.readLong();
        // Both masks are read before the check so they can be ORed together, and a bad bit in
        // either one rejects the whole packet.
        long normalizedSourceMask = buffer.readLong();
        // Only the low 27 field bits are known; anything above is rejected.
        if (((legacyFallbackMask | normalizedSourceMask) & ~AdminCommonField.ALL_MASK) != 0L) {
            throw new IllegalArgumentException("Unknown WDL Common state bits");
        }
        return new WorkbenchCommonEditorSnapshot(containerId, revision, syncState, mutationState, editorState,
                settings, legacyFallbackMask, normalizedSourceMask, CommonRuntimeSnapshotDto.decode(buffer));
    }

    public static void handle(WorkbenchCommonEditorSnapshot packet, Supplier<NetworkEvent.Context> context) {
        NetworkEvent.Context command = context.get();
        // enqueueWork defers the client call to the main thread, and the nested supplier for
        // Dist.CLIENT keeps the client class from being reached on a dedicated server.
        command.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
                () -> () -> WdlWorkbenchClientPackets.handleCommonSnapshot(packet)));
        // Marked handled at once, before the queued work has run.
        command.setPacketHandled(true);
    }
}
