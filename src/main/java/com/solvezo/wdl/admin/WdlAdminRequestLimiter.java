/*
 * Rate-limits general admin requests per player with a sliding window of recorded ticks. A player
 * may have at most 8 accepted requests within any 20 ticks. All methods are synchronized over one
 * shared static map keyed by player UUID.
 */
package com.solvezo.wdl.admin;

import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;

public final class WdlAdminRequestLimiter {
	public static final int MAX_ACCEPTED_REQUESTS = 8;
	public static final int WINDOW_TICKS = 20;

	private static final Map<UUID, ArrayDeque<Integer>> REQUEST_TICKS = new HashMap<>();

	private WdlAdminRequestLimiter() { }

	public static synchronized boolean tryAcquire(ServerPlayer player) {
		int now = player.m_284548_().m_7654_().m_129921_();
		ArrayDeque<Integer> queue = REQUEST_TICKS.computeIfAbsent(player.m_20148_(), ignored -> new ArrayDeque<>());
		// With now = 100 this is 81, so ticks 81 through 100 are kept, which is 20 ticks in total.
		int oldestAllowed = now - WINDOW_TICKS + 1;

		// Drop request ticks that fell out of the sliding window.
		while (!queue.isEmpty() && queue.peekFirst() < oldestAllowed) {
			queue.removeFirst();
		}

		// A rejected request is not recorded, so rejections never extend how long the player stays
		// blocked.
		if (queue.size() >= MAX_ACCEPTED_REQUESTS) {
			return false;
		}

		queue.addLast(now);
		return true;
	}

	/**
	 * Without clear, an entry stays in the map for every player who has ever called.
	 */
	public static synchronized void clear(UUID playerUuid) {
		if (playerUuid != null) {
			REQUEST_TICKS.remove(playerUuid);
		}
	}

	public static synchronized void clearAll() {
		REQUEST_TICKS.clear();
	}
}
