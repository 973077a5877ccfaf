/*
 * Describes the four policy rules by wire id, family, direction, list key and default mode.
 * Inventory rules list items and default to BLACKLIST, while travel rules list dimensions and
 * default to ALLOW_ALL.
 */
package com.solvezo.wdl.admin;

import java.util.Optional;

public enum AdminPolicyRule {
    INVENTORY_IMPORT(0, "inventory", "import", "items", "BLACKLIST"),
    INVENTORY_EXPORT(1, "inventory", "export", "items", "BLACKLIST"),
    TRAVEL_IMPORT(2, "travel", "import", "dimensions", "ALLOW_ALL"),
    TRAVEL_EXPORT(3, "travel", "export", "dimensions", "ALLOW_ALL");

    private final int networkId;
    private final String familyKey;
    private final String directionKey;
    private final String listKey;
    private final String defaultMode;

    AdminPolicyRule(int networkId, String familyKey, String directionKey, String listKey, String defaultMode) {
        this.networkId = networkId;
        this.familyKey = familyKey;
        this.directionKey = directionKey;
        this.listKey = listKey;
        this.defaultMode = defaultMode;
    }

    public int networkId() {
        return networkId;
    }

    public String familyKey() {
        return familyKey;
    }

    public String directionKey() {
        return directionKey;
    }

    public String listKey() {
        return listKey;
    }

    public String defaultMode() {
        return defaultMode;
    }

    /**
     * Compares the family key exactly and case-sensitively, so only the two inventory rules return
     * true, as travel() does for the two travel rules.
     */
    public boolean inventory() {
        return familyKey.equals("inventory");
    }

    public boolean travel() {
        return familyKey.equals("travel");
    }

    /**
     * Returns empty for ids outside 0 to 3.
     */
    public static Optional<AdminPolicyRule> fromNetworkId(int id) {
        for (AdminPolicyRule value : values()) if (value.networkId == id) return Optional.of(value);
        return Optional.empty();
    }
}
