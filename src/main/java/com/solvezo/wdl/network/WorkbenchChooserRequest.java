/*
 * Carries a client's request for one page of an admin chooser list and answers it on the server
 * with either a page snapshot or an error. handle runs on the network thread and defers
 * handleOnServer to the main server thread. There the checks run in a fixed order: sender present,
 * rate limit, authorization, matching open workbench menu, known chooser kind, page bounds. Only
 * then is the full list built by WdlAdminChooserService and sliced into the page the snapshot
 * carries.
 */
package com.solvezo.wdl.network;

import com.solvezo.wdl.SolveZo;
import com.solvezo.wdl.admin.AdminChooserKind;
import com.solvezo.wdl.admin.AdminErrorCode;
import com.solvezo.wdl.admin.WdlAdminAuthorization;
import com.solvezo.wdl.admin.WdlAdminChooserService;
import com.solvezo.wdl.admin.WdlAdminRequestLimiter;
import com.solvezo.wdl.admin.dto.AdminChooserEntryDto;
import com.solvezo.wdl.menu.WdlWorkbenchMenu;

import java.util.List;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

public record WorkbenchChooserRequest(int containerId, int requestId, int chooserKindId, int pageIndex) {
    /**
     * Limit that both encode and decode enforce on this message's bytes; the four small fields sit
     * far below it.
     */
    public static final int MAX_PAYLOAD_BYTES = 4096;
    /**
     * With at most 512 entries at 8 per page, only 64 pages exist, so indices 64 to 127 pass this
     * check and are then clamped to the last page.
     */
    public static final int MAX_PAGE_INDEX = 127;

    public static void encode(WorkbenchChooserRequest message, FriendlyByteBuf buffer) {
        int start = buffer.writerIndex();
        buffer.m_130130_(message.containerId);
        buffer.m_130130_(message.requestId);
        // Written as a single byte, so kind ids fit only in 0 to 255; decode reads it back
        // unsigned.
        buffer.writeByte(message.chooserKindId);
        buffer.m_130130_(message.pageIndex);
        if (buffer.writerIndex() - start > MAX_PAYLOAD_BYTES) {
            throw new IllegalArgumentException("Oversized WDL chooser request");
        }
    }

    public static WorkbenchChooserRequest decode(FriendlyByteBuf buffer) {
        if (buffer.readableBytes() > MAX_PAYLOAD_BYTES) {
            throw new IllegalArgumentException("Oversized WDL chooser request");
        }
        return new WorkbenchChooserRequest(
                buffer.m_130242_(),
                buffer.m_130242_(),
                buffer.readUnsignedByte(),
                buffer.m_130242_()
        );
    }

    public static void handle(WorkbenchChooserRequest message, Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();
        ServerPlayer sender = context.getSender();
        // The sender is captured here on the network thread, and the checks run later on the main
        // thread, where server state may be touched.
        context.enqueueWork(() -> handleOnServer(message, sender));
        context.setPacketHandled(true);
    }

    private static void handleOnServer(WorkbenchChooserRequest message, ServerPlayer sender) {
        if (sender == null) {
            return;
        }
        // The limiter is consulted before authorization, so even refused requests use up the
        // sender's budget.
        if (!WdlAdminRequestLimiter.tryAcquire(sender)) {
            sendError(sender, message.containerId, AdminErrorCode.RATE_LIMITED);
            return;
        }
        if (!WdlAdminAuthorization.canUse(sender)) {
            sendError(sender, message.containerId, AdminErrorCode.UNAUTHORIZED);
            // The screen is closed only when a workbench menu is what the player has open; other
            // menus are left alone.
            if (sender.f_36096_ instanceof WdlWorkbenchMenu) {
                sender.m_6915_();
            }
            return;
        }
        // The open menu's f_38840_ must equal the id in the message, so a request aimed at an
        // older or different container is refused.
        if (!(sender.f_36096_ instanceof WdlWorkbenchMenu menu)
                || menu.f_38840_ != message.containerId
                || !menu.m_6875_(sender)) {
            sendError(sender, message.containerId, AdminErrorCode.MENU_NOT_OPEN);
            if (sender.f_36096_ instanceof WdlWorkbenchMenu) {
                sender.m_6915_();
            }
            return;
        }
        AdminChooserKind kind = AdminChooserKind.fromNetworkId(message.chooserKindId).orElse(null);
        if (kind == null) {
            sendError(sender, message.containerId, AdminErrorCode.INVALID_SECTION);
            return;
        }
        if (message.requestId < 0
                || message.pageIndex < 0
                || message.pageIndex > MAX_PAGE_INDEX) {
            sendError(sender, message.containerId, AdminErrorCode.INVALID_PAGE);
            return;
        }
        try {
            WdlAdminChooserService.Result result = WdlAdminChooserService.build(kind);
            // At most 512 entries are paged, 8 per page.
            int totalEntries = Math.min(512, result.entries().size());
            // Ceiling division: 20 entries give (20 + 7) / 8 = 3 pages, and zero entries still
            // give one empty page, which the snapshot's pageCount rule requires.
            int pageCount = Math.max(1, (totalEntries + 8 - 1) / 8);
            // A page past the end is pulled back to the last one. Asking for page 5 of 3 serves
            // page 2, with from 16 and to 20, four entries, and the snapshot reports 2.
            int pageIndex = Math.max(0, Math.min(message.pageIndex, pageCount - 1));
            int from = Math.min(totalEntries, pageIndex * 8);
            int to = Math.min(totalEntries, from + 8);
            // A subList view over the built list; the snapshot constructor copies it.
            List<AdminChooserEntryDto> page = result.entries().subList(from, to);
            WdlNetwork.sendToPlayer(sender, new WorkbenchChooserSnapshot(
                    message.containerId(),
                    message.requestId(),
                    kind,
                    result.state(),
                    pageIndex,
                    pageCount,
                    totalEntries,
                    result.truncated(),
                    page
            ));
        } catch (RuntimeException exception) {
            // Any runtime failure in building, slicing or constructing the snapshot is logged here
            // and reaches the client only as INTERNAL_ERROR.
            SolveZo.LOGGER.error("Failed to build WDL chooser snapshot kind={} page={}",
                    kind, message.pageIndex, exception);
            sendError(sender, message.containerId, AdminErrorCode.INTERNAL_ERROR);
        }
    }

    private static void sendError(ServerPlayer player, int containerId, AdminErrorCode code) {
        WdlNetwork.sendToPlayer(player, new WorkbenchError(containerId, code));
    }
}
