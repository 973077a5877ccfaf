/*
 * Carries one page of chooser entries from server to client, with paging metadata, the chooser
 * kind and state, and whether the list was truncated. The compact constructor and decode enforce
 * the same limits: at most 512 total entries, at most 8 on a page, and a page index below the page
 * count. A snapshot breaking them can neither be built on the server nor be accepted from the
 * wire. handle passes a decoded snapshot to WdlWorkbenchClientPackets on the client's main thread.
 */
package com.solvezo.wdl.network;

import com.solvezo.wdl.admin.AdminChooserKind;
import com.solvezo.wdl.admin.AdminChooserState;
import com.solvezo.wdl.admin.dto.AdminChooserEntryDto;
import com.solvezo.wdl.client.WdlWorkbenchClientPackets;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

public record WorkbenchChooserSnapshot(
        int containerId,
        int requestId,
        AdminChooserKind kind,
        AdminChooserState state,
        int pageIndex,
        int pageCount,
        int totalEntries,
        boolean truncated,
        List<AdminChooserEntryDto> entries
) {
    /**
     * Cap on this message's encoded bytes, checked after writing and before reading; a full page
     * of eight entries must fit inside it.
     */
    public static final int MAX_PAYLOAD_BYTES = 24576;

    public WorkbenchChooserSnapshot {
        // A null list becomes empty and any list is copied into an immutable one, so later changes
        // to the caller's list, such as the subList view the request passes, do not reach the
        // record.
        entries = entries == null ? List.of() : List.copyOf(entries);
        if (requestId < 0) {
            throw new IllegalArgumentException("Invalid WDL chooser request id");
        }
        if (kind == null || state == null) {
            throw new IllegalArgumentException("Invalid WDL chooser snapshot enum");
        }
        // With pageCount 3, only indices 0 to 2 pass; pageCount 0 never passes, because even an
        // empty list has one page.
        if (pageCount < 1 || pageIndex < 0 || pageIndex >= pageCount) {
            throw new IllegalArgumentException("Invalid WDL chooser page metadata");
        }
        if (totalEntries < 0 || totalEntries > 512) {
            throw new IllegalArgumentException("Invalid WDL chooser total count");
        }
        if (entries.size() > 8) {
            throw new IllegalArgumentException("Too many WDL chooser page entries");
        }
    }

    public static void encode(WorkbenchChooserSnapshot message, FriendlyByteBuf buffer) {
        int start = buffer.writerIndex();
        buffer.m_130130_(message.containerId);
        buffer.m_130130_(message.requestId);
        // Kind and state travel as single bytes through their network ids and are read back
        // unsigned; the field order here must match decode exactly.
        buffer.writeByte(message.kind.networkId());
        buffer.writeByte(message.state.networkId());
        buffer.m_130130_(message.pageIndex);
        buffer.m_130130_(message.pageCount);
        buffer.m_130130_(message.totalEntries);
        buffer.writeBoolean(message.truncated);
        // The entry count goes ahead of the entries so decode knows how many to read.
        buffer.m_130130_(message.entries.size());
        for (AdminChooserEntryDto entry : message.entries) {
            entry.encode(buffer);
        }
        // Checked after writing, so an oversized message throws instead of being sent.
        if (buffer.writerIndex() - start > MAX_PAYLOAD_BYTES) {
            throw new IllegalArgumentException("Oversized WDL chooser snapshot");
        }
    }

    public static WorkbenchChooserSnapshot decode(FriendlyByteBuf buffer) {
        if (buffer.readableBytes() > MAX_PAYLOAD_BYTES) {
            throw new IllegalArgumentException("Oversized WDL chooser snapshot");
        }
        int containerId = buffer.m_130242_();
        int requestId = buffer.m_130242_();
        AdminChooserKind kind = AdminChooserKind.fromNetworkId(buffer.readUnsignedByte())
                .orElseThrow(() -> new IllegalArgumentException("Unknown WDL chooser kind"));
        AdminChooserState state = AdminChooserState.fromNetworkId(buffer.readUnsignedByte())
                .orElseThrow(() -> new IllegalArgumentException("Unknown WDL chooser state"));
        int pageIndex = buffer.m_130242_();
        int pageCount = buffer.m_130242_();
        int totalEntries = buffer.m_130242_();
        boolean truncated = buffer.readBoolean();
        int size = buffer.m_130242_();
        // Metadata is checked before the list is allocated, so a bad size value cannot force a
        // large allocation; any size above 8 fails here.
        if (requestId < 0 || pageCount < 1 || pageIndex < 0 || pageIndex >= pageCount
                || totalEntries < 0 || totalEntries > 512
                || size < 0 || size > 8) {
            throw new IllegalArgumentException("Invalid WDL chooser snapshot metadata");
        }
        List<AdminChooserEntryDto> entries = new ArrayList<>(size);
        for (int i = 0; i < size; i++) {
            entries.add(AdminChooserEntryDto.decode(buffer));
        }
        // The constructor runs its checks again and makes an immutable copy of the decoded list.
        return new WorkbenchChooserSnapshot(
                containerId,
                requestId,
                kind,
                state,
                pageIndex,
                pageCount,
                totalEntries,
                truncated,
                entries
        );
    }

    public static void handle(WorkbenchChooserSnapshot message, Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();
        // DistExecutor runs the inner lambda only on the client, and the outer supplier delays it
        // until that check passes, so a dedicated server never loads the client handler class.
        context.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(
                Dist.CLIENT,
                () -> () -> WdlWorkbenchClientPackets.handleChooserSnapshot(message)
        ));
        context.setPacketHandled(true);
    }
}
