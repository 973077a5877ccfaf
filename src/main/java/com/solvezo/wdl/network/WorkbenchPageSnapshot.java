/*
 * Carries one page of the Workbench's read-only listing from server to client: paging metadata,
 * two revision strings, sync and mutation states, and at most 16 summary rows. The dimensions and
 * gates factories fill the list that matches the section and leave the other empty. encode writes
 * only the list chosen by section: DIMENSIONS selects dimension rows, and any other section
 * selects gate rows. decode branches the same way after reading the row count. Each encode/decode
 * row helper pair must keep the same field order and string limits, and handle defers the result
 * to the main thread on the client dist.
 */
package com.solvezo.wdl.network;

import com.solvezo.wdl.admin.AdminMutationState;
import com.solvezo.wdl.admin.AdminSection;
import com.solvezo.wdl.admin.AdminSyncState;
import com.solvezo.wdl.admin.dto.DimensionSummaryDto;
import com.solvezo.wdl.admin.dto.GateSummaryDto;
import com.solvezo.wdl.client.WdlWorkbenchClientPackets;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/**
 * Server → client copy of one WDL Workbench snapshot page with bounded summary rows.
 */
public record WorkbenchPageSnapshot(
        int containerId,
        AdminSection section,
        int pageIndex,
        int pageCount,
        int totalEntries,
        String loadedRevision,
        String diskRevision,
        AdminSyncState syncState,
        AdminMutationState mutationState,
        List<DimensionSummaryDto> dimensions,
        List<GateSummaryDto> gates
) {
    /**
     * 64 KiB cap, checked after writing in encode and against readable bytes before parsing in
     * decode.
     */
    public static final int MAX_PAYLOAD_BYTES = 65536;
    /**
     * Rows per page, applied to whichever list the section selects.
     */
    private static final int MAX_ENTRIES = 16;

    /**
     * Null row lists become empty, and both lists are stored as unmodifiable copies.
     */
    public WorkbenchPageSnapshot {
        dimensions = List.copyOf(dimensions == null ? List.of() : dimensions);
        gates = List.copyOf(gates == null ? List.of() : gates);
    }

    public static WorkbenchPageSnapshot dimensions(int containerId, int pageIndex, int pageCount, int totalEntries,
            String loadedRevision, String diskRevision, AdminSyncState syncState, AdminMutationState mutationState,
            List<DimensionSummaryDto> rows) {
        // The gates list is left empty because encode never sends it for DIMENSIONS.
        return new WorkbenchPageSnapshot(containerId, AdminSection.DIMENSIONS, pageIndex, pageCount, totalEntries,
                loadedRevision, diskRevision, syncState, mutationState, rows, List.of());
    }

    public static WorkbenchPageSnapshot gates(int containerId, int pageIndex, int pageCount, int totalEntries,
            String loadedRevision, String diskRevision, AdminSyncState syncState, AdminMutationState mutationState,
            List<GateSummaryDto> rows) {
        return new WorkbenchPageSnapshot(containerId, AdminSection.GATES, pageIndex, pageCount, totalEntries,
                loadedRevision, diskRevision, syncState, mutationState, List.of(), rows);
    }

    public static void encode(WorkbenchPageSnapshot message, FriendlyByteBuf buffer) {
        // Starting index so the final size check counts only this message.
        int start = buffer.writerIndex();
        buffer.m_130130_(message.containerId);
        buffer.writeByte(message.section.networkId());
        // The three paging numbers are written unclamped, so a negative value, or a pageIndex at
        // or above pageCount, makes decode throw on the client.
        buffer.m_130130_(message.pageIndex);
        buffer.m_130130_(message.pageCount);
        buffer.m_130130_(message.totalEntries);
        // Both revisions are limited to 64 here, the same limit decode uses.
        buffer.m_130072_(message.loadedRevision, 64);
        buffer.m_130072_(message.diskRevision, 64);
        buffer.writeByte(message.syncState.networkId());
        buffer.writeByte(message.mutationState.networkId());
        // Any section other than DIMENSIONS sends the gates list, so the list not matching the
        // section is never transmitted.
        if (message.section == AdminSection.DIMENSIONS) {
            if (message.dimensions.size() > MAX_ENTRIES) throw new IllegalArgumentException("Too many dimension rows");
            buffer.m_130130_(message.dimensions.size());
            for (DimensionSummaryDto row : message.dimensions) encodeDimension(row, buffer);
        } else {
            if (message.gates.size() > MAX_ENTRIES) throw new IllegalArgumentException("Too many gate rows");
            buffer.m_130130_(message.gates.size());
            for (GateSummaryDto row : message.gates) encodeGate(row, buffer);
        }
        // The row count and string limits do not by themselves fix the total size, so the full
        // length is checked after all rows are written.
        if (buffer.writerIndex() - start > MAX_PAYLOAD_BYTES)
            throw new IllegalArgumentException("WDL Workbench snapshot exceeds 64 KiB payload target");
    }

    public static WorkbenchPageSnapshot decode(FriendlyByteBuf buffer) {
        // Rejects an oversized frame before parsing.
        if (buffer.readableBytes() > MAX_PAYLOAD_BYTES) throw new IllegalArgumentException("Oversized WDL Workbench snapshot payload");
        int containerId = buffer.m_130242_();
        int sectionRaw = buffer.readUnsignedByte();
        AdminSection section = AdminSection.fromNetworkId(sectionRaw)
                .orElseThrow(() -> new IllegalArgumentException("Unknown WDL admin section: " + sectionRaw));
        int pageIndex = buffer.m_130242_();
        int pageCount = buffer.m_130242_();
        int totalEntries = buffer.m_130242_();
        // Valid indexes run from 0 to pageCount - 1; for example, pageIndex 3 with pageCount 3
        // fails the consistency check below.
        if (pageIndex < 0 || pageIndex > 65535) throw new IllegalArgumentException("Invalid page index");
        // pageCount must be at least 1, so even a section with zero entries arrives as one page
        // with index 0.
        if (pageCount < 1 || pageCount > 65536) throw new IllegalArgumentException("Invalid page count");
        // totalEntries is only checked for being non-negative and is not compared with pageCount
        // or with the row count.
        if (pageIndex >= pageCount || totalEntries < 0) throw new IllegalArgumentException("Inconsistent page metadata");
        String loadedRevision = buffer.m_130136_(64);
        String diskRevision = buffer.m_130136_(64);
        int syncRaw = buffer.readUnsignedByte();
        AdminSyncState syncState = AdminSyncState.fromNetworkId(syncRaw).orElseThrow(() -> new IllegalArgumentException("Unknown WDL sync state: " + syncRaw));
        int mutationRaw = buffer.readUnsignedByte();
        AdminMutationState mutationState = AdminMutationState.fromNetworkId(mutationRaw)
                .orElseThrow(() -> new IllegalArgumentException("Unknown WDL mutation state: " + mutationRaw));
        int count = buffer.m_130242_();
        // Validated before the list is allocated; the same count then drives whichever row decoder
        // the section picks.
        if (count < 0 || count > MAX_ENTRIES) throw new IllegalArgumentException("Invalid WDL row count");
        // Mirrors encode's branch: DIMENSIONS reads dimension rows, and every other section reads
        // gate rows.
        if (section == AdminSection.DIMENSIONS) {
            List<DimensionSummaryDto> rows = new ArrayList<>(count);
            for (int i = 0; i < count; i++) rows.add(decodeDimension(buffer));
            return dimensions(containerId, pageIndex, pageCount, totalEntries, loadedRevision, diskRevision, syncState,
                    mutationState, rows);
        }
        List<GateSummaryDto> rows = new ArrayList<>(count);
        for (int i = 0; i < count; i++) rows.add(decodeGate(buffer));
        return gates(containerId, pageIndex, pageCount, totalEntries, loadedRevision, diskRevision, syncState,
                mutationState, rows);
    }

    public static void handle(WorkbenchPageSnapshot message, Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();
        // The client handler is referenced only when running on the client dist.
        context.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
                () -> () -> WdlWorkbenchClientPackets.handleSnapshot(message)));
        context.setPacketHandled(true);
    }

    /**
     * Field order and string limits here must match decodeDimension exactly, or every following
     * row is misread.
     */
    private static void encodeDimension(DimensionSummaryDto row, FriendlyByteBuf buffer) {
        buffer.m_130072_(row.id(), 128);
        buffer.m_130072_(row.displayName(), 256);
        buffer.writeBoolean(row.enabled());
        buffer.m_130072_(row.folder(), 512);
        buffer.m_130072_(row.rarity(), 32);
        buffer.writeByte(row.status().networkId());
        buffer.writeBoolean(row.keepLoaded());
        buffer.writeBoolean(row.resetOnEmpty());
        // A negative delay is sent as 0 because decodeDimension throws on a negative value.
        buffer.m_130130_(Math.max(0, row.resetDelaySeconds()));
    }

    private static DimensionSummaryDto decodeDimension(FriendlyByteBuf buffer) {
        String id = buffer.m_130136_(128);
        String displayName = buffer.m_130136_(256);
        boolean enabled = buffer.readBoolean();
        String folder = buffer.m_130136_(512);
        String rarity = buffer.m_130136_(32);
        // Unlike the other id reads in this file, status comes straight from Status.fromNetworkId,
        // with no orElseThrow here.
        DimensionSummaryDto.Status status = DimensionSummaryDto.Status.fromNetworkId(buffer.readUnsignedByte());
        boolean keepLoaded = buffer.readBoolean();
        boolean resetOnEmpty = buffer.readBoolean();
        int resetDelaySeconds = buffer.m_130242_();
        if (resetDelaySeconds < 0) throw new IllegalArgumentException("Negative reset delay");
        return new DimensionSummaryDto(id, displayName, enabled, folder, rarity, status, keepLoaded, resetOnEmpty,
                resetDelaySeconds);
    }

    /**
     * Field order and string limits here must match decodeGate exactly.
     */
    private static void encodeGate(GateSummaryDto row, FriendlyByteBuf buffer) {
        buffer.m_130072_(row.id(), 128);
        buffer.m_130072_(row.displayName(), 256);
        buffer.writeBoolean(row.enabled());
        buffer.m_130072_(row.frameBlock(), 128);
        buffer.m_130072_(row.cornerBlock(), 128);
        buffer.m_130072_(row.selectionMode(), 32);
        // All four counters are clamped to 0 on write, because decodeGate rejects any negative
        // counter with one combined check.
        buffer.m_130130_(Math.max(0, row.destinationCount()));
        buffer.m_130130_(Math.max(0, row.openTimeSeconds()));
        buffer.m_130130_(Math.max(0, row.reopenCooldownSeconds()));
        buffer.m_130130_(Math.max(0, row.costRuleCount()));
    }

    private static GateSummaryDto decodeGate(FriendlyByteBuf buffer) {
        String id = buffer.m_130136_(128);
        String displayName = buffer.m_130136_(256);
        boolean enabled = buffer.readBoolean();
        String frameBlock = buffer.m_130136_(128);
        String cornerBlock = buffer.m_130136_(128);
        String selectionMode = buffer.m_130136_(32);
        int destinationCount = buffer.m_130242_();
        int openTimeSeconds = buffer.m_130242_();
        int reopenCooldownSeconds = buffer.m_130242_();
        int costRuleCount = buffer.m_130242_();
        // All four counters are read before this single check, so a negative in any of them
        // rejects the whole row.
        if (destinationCount < 0 || openTimeSeconds < 0 || reopenCooldownSeconds < 0 || costRuleCount < 0)
            throw new IllegalArgumentException("Negative WDL gate summary value");
        return new GateSummaryDto(id, displayName, enabled, frameBlock, cornerBlock, selectionMode,
                destinationCount, openTimeSeconds, reopenCooldownSeconds, costRuleCount);
    }
}
