/*
 * Defines int flags for the effects of a common settings change; each is a distinct bit from 1 to
 * 128, so results can be ORed together and tested with AND.
 */
package com.solvezo.wdl.admin;

public final class AdminCommonImpact {
    public static final int LIVE_CHANGE_APPLIED = 1;
    public static final int RESTART_REQUIRED = 1 << 1;
    public static final int NEXT_STARTUP_ACTION = 1 << 2;
    public static final int GATE_DEFAULTS_CHANGED = 1 << 3;
    public static final int RETURN_SCROLL_DEFAULT_CHANGED = 1 << 4;
    public static final int ROOT_REPOINTED = 1 << 5;
    public static final int LEGACY_FALLBACK_REACTIVATED = 1 << 6;
    public static final int HISTORY_TRIM_POSSIBLE = 1 << 7;

    private AdminCommonImpact() {
    }
}
