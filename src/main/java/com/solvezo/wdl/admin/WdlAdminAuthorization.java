/*
 * canUse passes only for a non-null player for whom m_7500_() holds and m_20310_ accepts level 2.
 */
package com.solvezo.wdl.admin;

import net.minecraft.server.level.ServerPlayer;

public final class WdlAdminAuthorization {
	public static final int REQUIRED_PERMISSION_LEVEL = 2;

	private WdlAdminAuthorization() {
	}

	public static boolean canUse(ServerPlayer player) {
		return player != null && player.m_7500_()
				&& player.m_20310_(REQUIRED_PERMISSION_LEVEL);
	}
}
