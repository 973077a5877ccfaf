/*
 * Builds one page of the workbench list for either dimensions or gates from the loaded config.
 * Entries are sorted by lowercased id, cut into pages of 16, and every string is clipped to a
 * fixed length. Each page also carries a sync state from comparing the loaded and disk revisions,
 * plus the recovery state. The pageIndexFor methods repeat the same sort, so the index they return
 * points at the page holding that entry.
 */
package com.solvezo.wdl.admin;

import com.solvezo.wdl.admin.dto.DimensionSummaryDto;
import com.solvezo.wdl.admin.dto.GateSummaryDto;
import com.solvezo.wdl.config.DimensionDefinition;
import com.solvezo.wdl.config.GateDefinition;
import com.solvezo.wdl.config.WdlConfigManager;
import com.solvezo.wdl.network.WorkbenchPageSnapshot;
import com.solvezo.wdl.world.DimensionCatalog;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import net.minecraft.server.MinecraftServer;

public final class WdlAdminSnapshotService {
	public static final int PAGE_SIZE = 16;
	public static final int MAX_PAGE_INDEX = 65535;
	public static final int MAX_ID_LENGTH = 128;
	public static final int MAX_DISPLAY_NAME_LENGTH = 256;
	public static final int MAX_FOLDER_LENGTH = 512;
	public static final int MAX_BLOCK_ID_LENGTH = 128;
	public static final int MAX_SELECTION_MODE_LENGTH = 32;
	/**
	 * 64 is also the exact length buildSnapshot requires of both revisions before it compares
	 * them.
	 */
	public static final int MAX_REVISION_LENGTH = 64;

	private WdlAdminSnapshotService() { }

	/**
	 * Rejects negative pages and pages above 65535 before counting entries. An empty section still
	 * has page 0 in range, because pageCountForTotal never returns less than 1.
	 */
	public static boolean isPageInRange(AdminSection section, int requestedPage) {
		if (requestedPage < 0 || requestedPage > MAX_PAGE_INDEX) {
			return false;
		}
		return requestedPage < pageCount(section);
	}

	public static int pageCount(AdminSection section) {
		int total = switch (section) {
			case DIMENSIONS -> WdlConfigManager.getDimensions().size();
			case GATES -> WdlConfigManager.getGates().size();
		};

		return pageCountForTotal(total);
	}

	public static WorkbenchPageSnapshot buildSnapshot(MinecraftServer server, int screenId, AdminSection section, int pageIndex) {
		if (!isPageInRange(section, pageIndex)) {
			// Callers are expected to check isPageInRange first, since an out-of-range page throws
			// instead of returning an empty page.
			throw new IllegalArgumentException("Page out of range: " + pageIndex);
		}

		String loadedRevision = clip(WdlConfigManager.getLoadedConfigRevision(), MAX_REVISION_LENGTH);
		String diskRevision = WdlConfigRevision.computeCurrent().orElse("");
		AdminSyncState syncState;
		// Only the length is checked here. Any two 64-character strings are compared for equality
		// whatever characters they hold.
		if (loadedRevision.length() != MAX_REVISION_LENGTH || diskRevision.length() != MAX_REVISION_LENGTH) {
			syncState = AdminSyncState.REVISION_UNAVAILABLE;
		} else if (loadedRevision.equals(diskRevision)) {
			syncState = AdminSyncState.IN_SYNC;
		} else {
			syncState = AdminSyncState.DISK_CHANGED;
		}

		if (section == AdminSection.DIMENSIONS) {
			List<DimensionDefinition> ordered = new ArrayList<>(WdlConfigManager.getDimensions());
			// Null ids sort as empty strings. List.sort is stable, so ids differing only in case
			// keep their config order.
			ordered.sort(Comparator.comparing(d -> safe(d.id()).toLowerCase(Locale.ROOT)));

			int total = ordered.size();
			int pageCount = pageCountForTotal(total);
			// Page 2 starts at index 32. Both bounds are capped at total, so the slice stays
			// within the list.
			int start = Math.min(total, pageIndex * PAGE_SIZE);
			int end = Math.min(total, start + PAGE_SIZE);

			List<DimensionSummaryDto> entries = new ArrayList<>(end - start);
			// The pending delete plan is only read when a server is given. A plan whose target
			// matches the id ignoring case overrides the catalog status.
			WdlPendingDimensionDeleteStore.PendingPlan pendingPlan = server == null ? null : WdlPendingDimensionDeleteStore.read(server);
			for (int i = start; i < end; i++) {
				DimensionDefinition dimension = ordered.get(i);
				DimensionSummaryDto.Status status;
				if (pendingPlan != null && pendingPlan.targetDimensionId().equalsIgnoreCase(dimension.id())) {
					status = pendingPlan.status() == WdlPendingDimensionDeleteStore.Status.BLOCKED
							? DimensionSummaryDto.Status.PENDING_DELETE_BLOCKED
							: DimensionSummaryDto.Status.PENDING_DELETE;
				} else {
					// Without a pending delete, the status comes from the dimension catalog, or
					// UNKNOWN when the catalog has no entry.
					status = DimensionCatalog.get(dimension.id())
							.map(info -> DimensionSummaryDto.Status.fromImported(info.status()))
							.orElse(DimensionSummaryDto.Status.UNKNOWN);
				}

				// A null runtime section gives false, false and 0. A negative reset delay is
				// clamped to 0.
				boolean keepLoaded = dimension.runtime() != null && dimension.runtime().keepLoaded();
				boolean resetOnEmptyEnabled = dimension.runtime() != null && dimension.runtime().resetOnEmpty();
				int resetOnEmptyDelaySeconds = dimension.runtime() == null ? 0 : Math.max(0, dimension.runtime().resetDelaySeconds());
				entries.add(new DimensionSummaryDto(
						clip(dimension.id(), MAX_ID_LENGTH),
						clip(dimension.displayName(), MAX_DISPLAY_NAME_LENGTH),
						dimension.enabled(),
						clip(dimension.folder(), MAX_FOLDER_LENGTH),
						clip(dimension.rarity(), MAX_SELECTION_MODE_LENGTH),
						status,
						keepLoaded,
						resetOnEmptyEnabled,
						resetOnEmptyDelaySeconds));
			}

			return WorkbenchPageSnapshot.dimensions(screenId, pageIndex, pageCount, total, loadedRevision, diskRevision, syncState, WdlAdminRecoveryState.state(), entries);
		}

		List<GateDefinition> ordered = new ArrayList<>(WdlConfigManager.getGates());
		ordered.sort(Comparator.comparing(g -> safe(g.id()).toLowerCase(Locale.ROOT)));

		int total = ordered.size();
		int pageCount = pageCountForTotal(total);
		int start = Math.min(total, pageIndex * PAGE_SIZE);
		int end = Math.min(total, start + PAGE_SIZE);

		List<GateSummaryDto> entries = new ArrayList<>(end - start);
		for (int i = start; i < end; i++) {
			GateDefinition gate = ordered.get(i);
			// Null dimension and cost lists count as 0. Cooldown is clamped at 0, while
			// openTimeSeconds is passed through as stored.
			entries.add(new GateSummaryDto(
					clip(gate.id(), MAX_ID_LENGTH),
					clip(gate.displayName(), MAX_DISPLAY_NAME_LENGTH),
					gate.enabled(),
					clip(gate.frameBlock(), MAX_BLOCK_ID_LENGTH),
					clip(gate.cornerBlock(), MAX_BLOCK_ID_LENGTH),
					clip(gate.selectionMode(), MAX_SELECTION_MODE_LENGTH),
					gate.dimensions() == null ? 0 : Math.max(0, gate.dimensions().size()),
					gate.openTimeSeconds(),
					Math.max(0, gate.reopenCooldownSeconds()),
					gate.costs() == null ? 0 : Math.max(0, gate.costs().size())));
		}

		return WorkbenchPageSnapshot.gates(screenId, pageIndex, pageCount, total, loadedRevision, diskRevision, syncState, WdlAdminRecoveryState.state(), entries);
	}

	/**
	 * The position comes from the lowercase sort, but the id must match exactly, including case.
	 * Index 35 gives page 2. Blank or unknown ids fall back to page 0.
	 */
	public static int pageIndexForDimension(String dimensionId) {
		if (dimensionId == null || dimensionId.isBlank()) {
			return 0;
		}

		List<DimensionDefinition> ordered = new ArrayList<>(WdlConfigManager.getDimensions());
		ordered.sort(Comparator.comparing(d -> safe(d.id()).toLowerCase(Locale.ROOT)));
		for (int index = 0; index < ordered.size(); index++) {
			if (dimensionId.equals(ordered.get(index).id())) {
				return index / PAGE_SIZE;
			}
		}
		return 0;
	}

	public static int pageIndexForGate(String gateId) {
		if (gateId == null || gateId.isBlank()) {
			return 0;
		}

		List<GateDefinition> ordered = new ArrayList<>(WdlConfigManager.getGates());
		ordered.sort(Comparator.comparing(g -> safe(g.id()).toLowerCase(Locale.ROOT)));
		for (int index = 0; index < ordered.size(); index++) {
			if (gateId.equals(ordered.get(index).id())) {
				return index / PAGE_SIZE;
			}
		}
		return 0;
	}

	/**
	 * Ceiling division done in long, then kept between 1 and 65536. A total of 33 gives (33 + 15)
	 * / 16 = 3, and a total of 0 gives 1.
	 */
	private static int pageCountForTotal(int total) {
		long count = Math.max(1L, ((long) Math.max(0, total) + PAGE_SIZE - 1L) / PAGE_SIZE);
		return (int) Math.min(MAX_PAGE_INDEX + 1L, count);
	}

	/**
	 * Null becomes empty, and longer values are cut to their first maxLength chars.
	 */
	private static String clip(String value, int maxLength) {
		String safe = safe(value);
		return safe.length() <= maxLength ? safe : safe.substring(0, maxLength);
	}

	private static String safe(String value) {
		return value == null ? "" : value;
	}
}
