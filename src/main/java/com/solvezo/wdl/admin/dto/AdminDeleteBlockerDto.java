/*
 * A reason that blocks a delete, sent over the network as a code byte, a related id limited to 128
 * chars and a count of 1..65535. The constructor repairs bad input, while decode rejects it.
 */
package com.solvezo.wdl.admin.dto;

import com.solvezo.wdl.admin.AdminDeleteBlockerCode;

import net.minecraft.network.FriendlyByteBuf;

public record AdminDeleteBlockerDto(
        AdminDeleteBlockerCode code,
        String relatedId,
        int count
) {
    public AdminDeleteBlockerDto {
        if (code == null) {
            throw new IllegalArgumentException("Missing delete blocker code");
        }
        relatedId = relatedId == null ? "" : relatedId;
        if (relatedId.length() > 128) {
            // An overlong related id is cut to 128 chars rather than rejected, which matches the
            // limit used on both encode and decode.
            relatedId = relatedId.substring(0, 128);
        }
        // The count is floored at 1, so 0 becomes 1 and 100000 becomes 65535.
        count = Math.max(1, Math.min(65535, count));
    }

    public void encode(FriendlyByteBuf buffer) {
        buffer.writeByte(code.networkId());
        buffer.m_130072_(relatedId, 128);
        buffer.m_130130_(count);
    }

    public static AdminDeleteBlockerDto decode(FriendlyByteBuf buffer) {
        final AdminDeleteBlockerCode code = AdminDeleteBlockerCode.fromNetworkId(buffer.readUnsignedByte())
                .orElseThrow(() -> new IllegalArgumentException("Unknown WDL delete blocker"));
        final String relatedId = buffer.m_130136_(128);
        final int count = buffer.m_130242_();
        // A zero here throws even though the constructor would clamp it, so bad input on the wire
        // fails instead of being changed to 1.
        if (count < 1 || count > 65535) {
            throw new IllegalArgumentException("Invalid WDL delete blocker count");
        }
        return new AdminDeleteBlockerDto(code, relatedId, count);
    }
}
