/*
 * The mode and string entries of one inventory or travel rule, sent over the network. The
 * constructor replaces null with an empty mode or an empty list and stores an immutable copy.
 * encode and decode both enforce a limit of 128 entries of 128 chars each, and the count precedes
 * the entries on the wire.
 */
package com.solvezo.wdl.admin.dto;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.FriendlyByteBuf;

/** Mode and entries of an inventory or travel TOML rule. */
public record DimensionPolicyRuleEditableDto(String mode, List<String> entries) {
    public static final int MAX_ENTRIES = 128;
    public static final int MAX_ENTRY_LENGTH = 128;
    public static final int MAX_MODE_LENGTH = 16;

    public DimensionPolicyRuleEditableDto {
        mode = mode == null ? "" : mode;
        // List.copyOf takes an immutable snapshot, so later changes to the caller's list do not
        // reach the record, and it throws if any element is null.
        entries = List.copyOf(entries == null ? List.of() : entries);
    }

    public void encode(FriendlyByteBuf buffer) {
        buffer.m_130072_(mode, MAX_MODE_LENGTH);
        // Checked on the sending side as well, so a list of 129 entries throws here instead of
        // producing a packet that decode would reject.
        if (entries.size() > MAX_ENTRIES) {
            throw new IllegalArgumentException("Too many WDL policy entries");
        }
        buffer.m_130130_(entries.size());
        for (String entry : entries) {
            buffer.m_130072_(entry == null ? "" : entry, MAX_ENTRY_LENGTH);
        }
    }

    public static DimensionPolicyRuleEditableDto decode(FriendlyByteBuf buffer) {
        final String mode = buffer.m_130136_(MAX_MODE_LENGTH);
        final int count = buffer.m_130242_();
        // The count is validated before the list is allocated, so an oversized count cannot
        // trigger a large ArrayList.
        if (count < 0 || count > MAX_ENTRIES) {
            throw new IllegalArgumentException("Invalid WDL policy entry count");
        }
        List<String> entries = new ArrayList<>(count);
        for (int i = 0; i < count; i++) {
            entries.add(buffer.m_130136_(MAX_ENTRY_LENGTH));
        }
        return new DimensionPolicyRuleEditableDto(mode, entries);
    }
}
