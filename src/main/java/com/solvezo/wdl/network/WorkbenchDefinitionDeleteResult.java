/*
 * Carries the server's answer to a definition delete request: result code, target id, new
 * revision, target page, confirmation token with expiry in ticks, and up to 64 blockers with a
 * truncation flag. The constructor requires section and result code, turns null strings and a null
 * list into empties, and clamps the page to at least 0 and the expiry to 0..600. decode checks
 * those ranges and then, for each result code, which fields must be present or empty. handle
 * passes the packet to WdlWorkbenchClientPackets.handleDefinitionDeleteResult on the client.
 */
package com.solvezo.wdl.network;

import com.solvezo.wdl.admin.AdminDefinitionDeleteResultCode;
import com.solvezo.wdl.admin.AdminSection;
import com.solvezo.wdl.admin.dto.AdminDeleteBlockerDto;
import com.solvezo.wdl.client.WdlWorkbenchClientPackets;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

public record WorkbenchDefinitionDeleteResult(
        int containerId,
        AdminSection section,
        AdminDefinitionDeleteResultCode resultCode,
        String targetId,
        String newRevision,
        int targetPageIndex,
        String confirmationToken,
        int confirmationExpiresInTicks,
        boolean blockersTruncated,
        List<AdminDeleteBlockerDto> blockers
) {

    public static final int MAX_PAYLOAD_BYTES = 32768;
    public static final int MAX_BLOCKERS = 64;

    /**
     * Runs for both locally built and decoded results, so every instance has non-null strings and
     * an unmodifiable blocker list.
     */
    public WorkbenchDefinitionDeleteResult {
        if (section == null || resultCode == null) {
            throw new IllegalArgumentException("Missing WDL delete result fields");
        }
        targetId = targetId == null ? "" : targetId;
        newRevision = newRevision == null ? "" : newRevision;
        confirmationToken = confirmationToken == null ? "" : confirmationToken;
        blockers = List.copyOf(blockers == null ? List.of() : blockers);
        targetPageIndex = Math.max(0, targetPageIndex);
        // Clamps the expiry into 0..600: 900 becomes 600 and -5 becomes 0.
        confirmationExpiresInTicks = Math.max(0, Math.min(600, confirmationExpiresInTicks));
    }

    public static void encode(WorkbenchDefinitionDeleteResult packet, FriendlyByteBuf buffer) {
        int start = buffer.writerIndex();
        buffer.m_130130_(packet.containerId);
        buffer.writeByte(packet.section.networkId());
        buffer.writeByte(packet.resultCode.networkId());
        buffer.m_130072_(packet.targetId, 128);
        buffer.m_130072_(packet.newRevision, 64);
        buffer.m_130130_(packet.targetPageIndex);
        buffer.m_130072_(packet.confirmationToken, 36);
        buffer.m_130130_(packet.confirmationExpiresInTicks);
        buffer.writeBoolean(packet.blockersTruncated);
        // Checked before the count is written; the fields before it are already in the buffer when
        // this throws.
        if (packet.blockers.size() > MAX_BLOCKERS) {
            throw new IllegalArgumentException("Too many WDL delete blockers");
        }
        buffer.m_130130_(packet.blockers.size());
        for (AdminDeleteBlockerDto blocker : packet.blockers) {
            // Each blocker writes itself, and decode reads it back with
            // AdminDeleteBlockerDto.decode in the same order.
            blocker.encode(buffer);
        }
        if (buffer.writerIndex() - start > MAX_PAYLOAD_BYTES) {
            throw new IllegalArgumentException("Oversized WDL delete result");
        }
    }

    public static WorkbenchDefinitionDeleteResult decode(FriendlyByteBuf buffer) {
        if (buffer.readableBytes() > MAX_PAYLOAD_BYTES) {
            throw new IllegalArgumentException("Oversized WDL delete result");
        }
        int containerId = buffer.m_130242_();
        if (containerId < 0) {
            throw new IllegalArgumentException("Negative WDL container");
        }
        AdminSection section = AdminSection.fromNetworkId(buffer.readUnsignedByte())
                .orElseThrow(() -> new IllegalArgumentException("Unknown WDL delete section"));
        AdminDefinitionDeleteResultCode resultCode = AdminDefinitionDeleteResultCode.fromNetworkId(
                        buffer.readUnsignedByte())
                .orElseThrow(() -> new IllegalArgumentException("Unknown WDL delete result"));
        String targetId = buffer.m_130136_(128);
        String newRevision = buffer.m_130136_(64);
        int targetPageIndex = buffer.m_130242_();
        // decode rejects a negative page rather than clamping it as the constructor does.
        if (targetPageIndex < 0) {
            throw new IllegalArgumentException("Negative WDL target page");
        }
        String confirmationToken = buffer.m_130136_(36);
        int expiresInTicks = buffer.m_130242_();
        // These are the same bounds the constructor clamps to, so any expiry a built packet can
        // hold passes here.
        if (expiresInTicks < 0 || expiresInTicks > 600) {
            throw new IllegalArgumentException("Invalid WDL delete expiry");
        }
        boolean truncated = buffer.readBoolean();
        int blockerCount = buffer.m_130242_();
        if (blockerCount < 0 || blockerCount > MAX_BLOCKERS) {
            throw new IllegalArgumentException("Invalid WDL blocker count");
        }
        List<AdminDeleteBlockerDto> blockers = new ArrayList<>(blockerCount);
        for (int index = 0; index < blockerCount; index++) {
            // Blockers are decoded before the per-code checks so those checks can test whether the
            // list is empty.
            blockers.add(AdminDeleteBlockerDto.decode(buffer));
        }
        // SUCCESS needs a 64-character hex revision, no token, zero expiry and no blockers; the
        // truncation flag is not checked for this code.
        if (resultCode == AdminDefinitionDeleteResultCode.SUCCESS) {
            if (!newRevision.matches("[0-9a-f]{64}") || !confirmationToken.isEmpty()
                    || expiresInTicks != 0 || !blockers.isEmpty()) {
                throw new IllegalArgumentException("Invalid WDL delete success result");
            }
        } else if (resultCode == AdminDefinitionDeleteResultCode.CONFIRMATION_REQUIRED) {
            // CONFIRMATION_REQUIRED needs an empty revision, a 36-character token, an expiry of 1
            // to 600 and no truncation, but it may carry blockers; an expiry of 0, which the
            // constructor allows, fails here.
            if (!newRevision.isEmpty() || confirmationToken.length() != 36
                    || expiresInTicks < 1 || expiresInTicks > 600 || truncated) {
                throw new IllegalArgumentException("Invalid WDL delete confirmation result");
            }
            try {
                // The length test above runs first because UUID.fromString would also accept
                // shortened forms.
                UUID.fromString(confirmationToken);
            } catch (IllegalArgumentException exception) {
                throw new IllegalArgumentException("Invalid WDL delete confirmation token", exception);
            }
        } else if (resultCode == AdminDefinitionDeleteResultCode.DEFERRED_SCHEDULED) {
            // A deferred delete must carry nothing beyond its target and page: no revision, token,
            // expiry, truncation or blockers.
            if (!newRevision.isEmpty() || !confirmationToken.isEmpty() || expiresInTicks != 0
                    || truncated || !blockers.isEmpty()) {
                throw new IllegalArgumentException("Invalid WDL deferred delete result");
            }
        } else if (!newRevision.isEmpty() || !confirmationToken.isEmpty() || expiresInTicks != 0) {
            // Any other code may report blockers and truncation, but it must not carry a revision,
            // token or expiry.
            throw new IllegalArgumentException("Invalid WDL delete failure result");
        }
        return new WorkbenchDefinitionDeleteResult(
                containerId, section, resultCode, targetId, newRevision, targetPageIndex,
                confirmationToken, expiresInTicks, truncated, blockers);
    }

    public static void handle(WorkbenchDefinitionDeleteResult packet, Supplier<NetworkEvent.Context> context) {
        NetworkEvent.Context networkContext = context.get();
        networkContext.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
                () -> () -> WdlWorkbenchClientPackets.handleDefinitionDeleteResult(packet)));
        // Marked handled at once, while the client call still waits in the queue.
        networkContext.setPacketHandled(true);
    }
}
