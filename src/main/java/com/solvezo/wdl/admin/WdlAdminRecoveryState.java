/*
 * Holds the process-wide admin mutation state, either AVAILABLE or RECOVERY_REQUIRED. enter
 * switches to RECOVERY_REQUIRED and logs the failed operation's revisions and phase.
 * clearIfConverged switches back only when the loaded revision is a valid hash equal to the disk
 * revision. clear resets the state unconditionally.
 */
package com.solvezo.wdl.admin;

import com.solvezo.wdl.SolveZo;

public final class WdlAdminRecoveryState {
	/**
	 * volatile lets state() and isRecoveryRequired read without the lock and still see the latest
	 * write.
	 */
	private static volatile AdminMutationState state = AdminMutationState.AVAILABLE;

	private WdlAdminRecoveryState() { }

	public static AdminMutationState state() {
		return state;
	}

	public static boolean isRecoveryRequired() {
		return state == AdminMutationState.RECOVERY_REQUIRED;
	}

	public static synchronized void enter(
			AdminMutationOperation operation,
			String targetId,
			String baseRevision,
			String expectedRevision,
			String observedRevision,
			String failurePhase) {
		state = AdminMutationState.RECOVERY_REQUIRED;

		SolveZo.LOGGER.error(
				"WDL ADMIN RECOVERY_REQUIRED operation={} target={} base_revision={} expected_revision={} observed_revision={} phase={}",
				operation == null ? "UNKNOWN" : operation.name(),
				safe(targetId),
				safe(baseRevision),
				safe(expectedRevision),
				safe(observedRevision),
				safe(failurePhase));
	}

	/**
	 * Returns true whenever the revisions converge, even if the state was already AVAILABLE. The
	 * warning is only logged on a real transition out of recovery.
	 */
	public static synchronized boolean clearIfConverged(String loadedRevision, String diskRevision, String source) {
		if (!isValidRevision(loadedRevision) || !loadedRevision.equals(diskRevision)) {
			return false;
		}

		if (state == AdminMutationState.RECOVERY_REQUIRED) {
			SolveZo.LOGGER.warn(
					"WDL ADMIN recovery state cleared after verified reload convergence revision={} reason={}",
					loadedRevision, safe(source));
		}

		state = AdminMutationState.AVAILABLE;
		return true;
	}

	public static synchronized void clear() {
		state = AdminMutationState.AVAILABLE;
	}

	private static boolean isValidRevision(String value) {
		// Exactly 64 lowercase hex characters. Uppercase or shorter strings fail.
		return value != null && value.matches("[0-9a-f]{64}");
	}

	private static String safe(String value) {
		return value == null ? "" : value;
	}
}
