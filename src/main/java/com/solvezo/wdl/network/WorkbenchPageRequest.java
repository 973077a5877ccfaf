/*
 * Lets a client ask for one page of a Workbench section. encode and decode share the field order
 * containerId, section id as one byte, then page index. handle reads the sender on the network
 * thread and defers to handleOnServer, which runs a fixed chain of checks: rate limit,
 * authorization, an open Workbench with the same container id, a known section, page bounds, the
 * menu's m_6875_ check, and WdlAdminSnapshotService.isPageInRange. Each request is answered with
 * either one snapshot or one WorkbenchError.
 */
package com.solvezo.wdl.network;

import com.solvezo.wdl.SolveZo;
import com.solvezo.wdl.admin.AdminErrorCode;
import com.solvezo.wdl.admin.AdminSection;
import com.solvezo.wdl.admin.WdlAdminAuthorization;
import com.solvezo.wdl.admin.WdlAdminRequestLimiter;
import com.solvezo.wdl.admin.WdlAdminSnapshotService;
import com.solvezo.wdl.menu.WdlWorkbenchMenu;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

/**
 * Client → server request for one server-owned Workbench page.
 */
public record WorkbenchPageRequest(int containerId, int sectionId, int pageIndex) {

    public static void encode(WorkbenchPageRequest message, FriendlyByteBuf buffer) {
        buffer.m_130130_(message.containerId);
        // sectionId is written as a single byte and read back unsigned, so only values 0 to 255
        // survive the round trip.
        buffer.writeByte(message.sectionId);
        buffer.m_130130_(message.pageIndex);
    }

    public static WorkbenchPageRequest decode(FriendlyByteBuf buffer) {
        return new WorkbenchPageRequest(buffer.m_130242_(), buffer.readUnsignedByte(), buffer.m_130242_());
    }

    public static void handle(WorkbenchPageRequest message, Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();
        // The sender is read here, before the work is queued, and the queued lambda captures it.
        ServerPlayer sender = context.getSender();
        context.enqueueWork(() -> handleOnServer(message, sender));
        context.setPacketHandled(true);
    }

    private static void handleOnServer(WorkbenchPageRequest message, ServerPlayer sender) {
        if (sender == null) {
            return;
        }
        // The limiter runs before every other check, so a request later refused for authorization
        // or menu reasons has still gone through tryAcquire.
        if (!WdlAdminRequestLimiter.tryAcquire(sender)) {
            sendError(sender, message.containerId, AdminErrorCode.RATE_LIMITED);
            return;
        }
        if (!WdlAdminAuthorization.canUse(sender)) {
            sendError(sender, message.containerId, AdminErrorCode.UNAUTHORIZED);
            // m_6915_ is called on an unauthorized sender only when their current menu is a
            // Workbench.
            if (sender.f_36096_ instanceof WdlWorkbenchMenu) {
                sender.m_6915_();
            }
            return;
        }
        if (!(sender.f_36096_ instanceof WdlWorkbenchMenu menu)) {
            sendError(sender, message.containerId, AdminErrorCode.MENU_NOT_OPEN);
            return;
        }
        // A request naming a container id other than the open Workbench's f_38840_ is answered as
        // MENU_NOT_OPEN.
        if (menu.f_38840_ != message.containerId) {
            sendError(sender, message.containerId, AdminErrorCode.MENU_NOT_OPEN);
            return;
        }
        AdminSection section = AdminSection.fromNetworkId(message.sectionId).orElse(null);
        if (section == null) {
            sendError(sender, message.containerId, AdminErrorCode.INVALID_SECTION);
            return;
        }
        // 0 to 65535 matches the page index range that WorkbenchPageSnapshot.decode accepts.
        if (message.pageIndex < 0 || message.pageIndex > 65535) {
            sendError(sender, message.containerId, AdminErrorCode.INVALID_PAGE);
            return;
        }
        // Unlike the earlier menu checks, failing this one both sends the error and calls m_6915_
        // on the sender.
        if (!menu.m_6875_(sender)) {
            sendError(sender, message.containerId, AdminErrorCode.MENU_NOT_OPEN);
            sender.m_6915_();
            return;
        }
        // The bounds above only cover the wire format; this asks the snapshot service whether the
        // page exists for this section.
        if (!WdlAdminSnapshotService.isPageInRange(section, message.pageIndex)) {
            sendError(sender, message.containerId, AdminErrorCode.PAGE_OUT_OF_RANGE);
            return;
        }
        // Any RuntimeException while building or sending the snapshot is logged with the player
        // name, section and page, then reported as INTERNAL_ERROR.
        try {
            WdlNetwork.sendToPlayer(sender, WdlAdminSnapshotService.buildSnapshot(sender.m_284548_().m_7654_(), message.containerId, section,
                    message.pageIndex));
        } catch (RuntimeException ex) {
            SolveZo.LOGGER.error("Failed to build read-only WDL Workbench snapshot for {} section={} page={}",
                    sender.m_36316_().getName(), section, message.pageIndex, ex);
            sendError(sender, message.containerId, AdminErrorCode.INTERNAL_ERROR);
        }
    }

    private static void sendError(ServerPlayer player, int containerId, AdminErrorCode code) {
        WdlNetwork.sendToPlayer(player, new WorkbenchError(containerId, code));
    }
}
