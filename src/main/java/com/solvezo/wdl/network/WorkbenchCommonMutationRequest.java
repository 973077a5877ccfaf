/*
 * Carries a player's request to change one section of the Common settings, with a base revision, a
 * mask of changed fields, the requested settings and a risk acknowledgement. encode and decode
 * share one fixed field order. decode rejects oversized buffers, unknown section ids, and a
 * changed mask that has bits outside ALL_MASK or that the section does not accept. handle takes
 * the sending player and, on the work queue, passes player and packet to
 * WdlAdminCommonMutationService.mutate, then sends its return value back to that player.
 */
package com.solvezo.wdl.network;

import com.solvezo.wdl.admin.AdminCommonField;
import com.solvezo.wdl.admin.AdminCommonSection;
import com.solvezo.wdl.admin.WdlAdminCommonMutationService;
import com.solvezo.wdl.admin.dto.CommonSettingsDto;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

public record WorkbenchCommonMutationRequest(
        int containerId,
        AdminCommonSection section,
        String baseRevision,
        long changedMask,
        CommonSettingsDto requested,
        boolean riskAcknowledged
) {

    public static final int MAX_PAYLOAD_BYTES = 8192;

    public static void encode(WorkbenchCommonMutationRequest request, FriendlyByteBuf buffer) {
        int start = buffer.writerIndex();
        buffer.m_130130_(request.containerId);
        // Here the section byte comes before the revision, unlike the snapshot's layout, and
        // decode must keep this order.
        buffer.writeByte(request.section.networkId());
        buffer.m_130072_(request.baseRevision == null ? "" : request.baseRevision, 64);
        buffer.writeLong(request.changedMask);
        CommonSettingsDto.encode(request.requested, buffer);
        buffer.writeBoolean(request.riskAcknowledged);
        if (buffer.writerIndex() - start > MAX_PAYLOAD_BYTES) {
            throw new IllegalArgumentException("Oversized WDL Common mutation request");
        }
    }

    public static WorkbenchCommonMutationRequest decode(FriendlyByteBuf buffer) {
        if (buffer.readableBytes() > MAX_PAYLOAD_BYTES) {
            throw new IllegalArgumentException("Oversized WDL Common mutation request");
        }
        int containerId = buffer.m_130242_();
        // An unknown section id fails with its own message instead of a bare
        // NoSuchElementException.
        AdminCommonSection section = AdminCommonSection.fromNetworkId(buffer.readUnsignedByte())
                .orElseThrow(() -> new IllegalArgumentException("Unknown WDL Common section"));
        String revision = buffer.m_130136_(64);
        long changedMask = buffer.readLong();
        // Because of short-circuit evaluation, section.accepts is only asked about masks that
        // already fit inside ALL_MASK.
        if ((changedMask & ~AdminCommonField.ALL_MASK) != 0L || !section.accepts(changedMask)) {
            throw new IllegalArgumentException("Invalid WDL Common changed mask");
        }
        CommonSettingsDto requested = CommonSettingsDto.decode(buffer);
        // readBoolean is evaluated as the last argument, matching riskAcknowledged being written
        // last.
        return new WorkbenchCommonMutationRequest(containerId, section, revision, changedMask, requested,
                buffer.readBoolean());
    }

    public static void handle(WorkbenchCommonMutationRequest packet, Supplier<NetworkEvent.Context> context) {
        NetworkEvent.Context command = context.get();
        // The sender is read before the work is queued and captured by the lambda; when it is
        // null, nothing is mutated and no reply is sent.
        ServerPlayer player = command.getSender();
        command.enqueueWork(() -> {
            if (player != null) {
                WdlNetwork.sendToPlayer(
                        player,
                        WdlAdminCommonMutationService.mutate(player, packet)
                );
            }
        });
        command.setPacketHandled(true);
    }
}
