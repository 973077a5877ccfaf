/*
 * Carries a player's request to delete a definition in an admin section, or to cancel a pending
 * delete, identified by base revision, target id and an optional confirmation token. The
 * constructor replaces a null action with DELETE and null strings with "", so encode can write
 * every string as it is. encode checks containerId and section before writing anything, in the
 * order decode reads back. decode rejects negative containers, unknown section or action ids, and
 * any non-empty token that is not a 36-character UUID. handle runs
 * WdlAdminDefinitionDeleteService.delete for the sending player on the work queue and sends the
 * result to that player.
 */
package com.solvezo.wdl.network;

import com.solvezo.wdl.admin.AdminSection;
import com.solvezo.wdl.admin.WdlAdminDefinitionDeleteService;

import java.util.Optional;
import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

public record WorkbenchDefinitionDeleteRequest(
        int containerId,
        AdminSection section,
        Action action,
        String baseRevision,
        String targetId,
        String confirmationToken
) {

    public static final int MAX_PAYLOAD_BYTES = 4096;

    /**
     * Wire values come from explicit ids rather than ordinals, so reordering the constants does
     * not change what is sent.
     */
    public enum Action {
        DELETE(0),
        CANCEL_PENDING(1);

        private final int networkId;

        Action(int networkId) {
            this.networkId = networkId;
        }

        public int networkId() {
            return networkId;
        }

        /**
         * Linear scan over the constants; an unknown id such as 2 returns empty, and decode turns
         * that into an exception.
         */
        public static Optional<Action> fromNetworkId(int networkId) {
            for (Action action : values()) {
                if (action.networkId == networkId) {
                    return Optional.of(action);
                }
            }
            return Optional.empty();
        }
    }

    public WorkbenchDefinitionDeleteRequest {
        action = action == null ? Action.DELETE : action;
        baseRevision = baseRevision == null ? "" : baseRevision;
        targetId = targetId == null ? "" : targetId;
        confirmationToken = confirmationToken == null ? "" : confirmationToken;
    }

    public static void encode(WorkbenchDefinitionDeleteRequest packet, FriendlyByteBuf buffer) {
        int start = buffer.writerIndex();
        // Validation comes before any write, so a rejected request adds nothing to the buffer.
        if (packet.containerId < 0 || packet.section == null || packet.action == null) {
            throw new IllegalArgumentException("Invalid WDL delete request");
        }
        buffer.m_130130_(packet.containerId);
        buffer.writeByte(packet.section.networkId());
        buffer.writeByte(packet.action.networkId());
        buffer.m_130072_(packet.baseRevision, 64);
        buffer.m_130072_(packet.targetId, 128);
        // The token is sent with 36, the length of a UUID in its standard string form.
        buffer.m_130072_(packet.confirmationToken, 36);
        if (buffer.writerIndex() - start > MAX_PAYLOAD_BYTES) {
            throw new IllegalArgumentException("Oversized WDL delete request");
        }
    }

    public static WorkbenchDefinitionDeleteRequest decode(FriendlyByteBuf buffer) {
        if (buffer.readableBytes() > MAX_PAYLOAD_BYTES) {
            throw new IllegalArgumentException("Oversized WDL delete request");
        }
        int containerId = buffer.m_130242_();
        // A negative container id is rejected right after it is read, matching the check in
        // encode.
        if (containerId < 0) {
            throw new IllegalArgumentException("Negative WDL container");
        }
        AdminSection section = AdminSection.fromNetworkId(buffer.readUnsignedByte())
                .orElseThrow(() -> new IllegalArgumentException("Unknown WDL delete section"));
        Action action = Action.fromNetworkId(buffer.readUnsignedByte())
                .orElseThrow(() -> new IllegalArgumentException("Unknown WDL delete action"));
        String baseRevision = buffer.m_130136_(64);
        String targetId = buffer.m_130136_(128);
        String confirmation = buffer.m_130136_(36);
        if (!confirmation.isEmpty()) {
            // UUID.fromString also accepts shortened forms such as 1-2-3-4-5, so the length test
            // limits tokens to the full 36-character form.
            if (confirmation.length() != 36) {
                throw new IllegalArgumentException("Invalid WDL confirmation token");
            }
            try {
                UUID.fromString(confirmation);
            } catch (IllegalArgumentException exception) {
                // The parse failure is rethrown with the same message as the length failure, with
                // the original kept as the cause.
                throw new IllegalArgumentException("Invalid WDL confirmation token", exception);
            }
        }
        return new WorkbenchDefinitionDeleteRequest(
                containerId, section, action, baseRevision, targetId, confirmation);
    }

    public static void handle(WorkbenchDefinitionDeleteRequest packet, Supplier<NetworkEvent.Context> context) {
        NetworkEvent.Context networkContext = context.get();
        ServerPlayer player = networkContext.getSender();
        networkContext.enqueueWork(() -> {
            if (player != null) {
                WdlNetwork.sendToPlayer(player, WdlAdminDefinitionDeleteService.delete(player, packet));
            }
        });
        networkContext.setPacketHandled(true);
    }
}
