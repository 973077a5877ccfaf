/*
 * One chooser row sent over the network. The constructor turns null strings into empty strings,
 * rejects a missing status and oversized strings, and clamps referenceCount to 0..65535. encode
 * writes the value, display name, status byte and count, and decode reads them back in the same
 * order, throwing on an unknown status id or an out-of-range count.
 */
package com.solvezo.wdl.admin.dto;

import com.solvezo.wdl.admin.AdminChooserEntryStatus;

import net.minecraft.network.FriendlyByteBuf;

public record AdminChooserEntryDto(
        String value,
        String displayName,
        AdminChooserEntryStatus status,
        int referenceCount
) {
    public static final int MAX_VALUE_LENGTH = 512;
    public static final int MAX_DISPLAY_NAME_LENGTH = 256;

    public AdminChooserEntryDto {
        value = value == null ? "" : value;
        displayName = displayName == null ? "" : displayName;
        if (status == null) {
            throw new IllegalArgumentException("WDL chooser row status is required");
        }
        if (value.length() > MAX_VALUE_LENGTH) {
            throw new IllegalArgumentException("WDL chooser row value too long");
        }
        if (displayName.length() > MAX_DISPLAY_NAME_LENGTH) {
            throw new IllegalArgumentException("WDL chooser display name too long");
        }
        // Clamping on construction, for example -3 to 0 and 70000 to 65535, ensures that a row
        // written by encode always passes decode's range check.
        referenceCount = Math.max(0, Math.min(65535, referenceCount));
    }

    public void encode(FriendlyByteBuf buffer) {
        buffer.m_130072_(value, MAX_VALUE_LENGTH);
        buffer.m_130072_(displayName, MAX_DISPLAY_NAME_LENGTH);
        // The status travels as a single byte, and decode reads it unsigned as 0..255 before
        // looking up the enum constant.
        buffer.writeByte(status.networkId());
        buffer.m_130130_(referenceCount);
    }

    public static AdminChooserEntryDto decode(FriendlyByteBuf buffer) {
        final String value = buffer.m_130136_(MAX_VALUE_LENGTH);
        final String displayName = buffer.m_130136_(MAX_DISPLAY_NAME_LENGTH);
        final AdminChooserEntryStatus status = AdminChooserEntryStatus.fromNetworkId(
                buffer.readUnsignedByte()).orElseThrow(() ->
                new IllegalArgumentException("Unknown WDL chooser entry status"));
        final int referenceCount = buffer.m_130242_();
        // A count outside the range throws instead of being clamped, so malformed input is
        // rejected rather than repaired.
        if (referenceCount < 0 || referenceCount > 65535) {
            throw new IllegalArgumentException("Invalid WDL chooser reference count");
        }
        return new AdminChooserEntryDto(value, displayName, status, referenceCount);
    }
}
