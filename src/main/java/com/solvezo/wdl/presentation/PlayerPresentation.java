/*
 * Sends feedback to players in three ways: a send call with the flag true for the action-bar
 * methods, the same call with false for chat, and title packets with fixed fade timings.
 * actionBarLong sends a message once and stores a pending entry, keyed by player UUID, in a shared
 * map. tick, called with the running server, resends that message once its time is reached and
 * removes the entry. actionBarShort and title remove any pending entry so a stale resend cannot
 * cover them. The named event methods wrap title with translation keys, and clearRuntime empties
 * the map.
 */
package com.solvezo.wdl.presentation;

import com.solvezo.wdl.timedsession.TimedDimensionSession;

import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundSetSubtitleTextPacket;
import net.minecraft.network.protocol.game.ClientboundSetTitleTextPacket;
import net.minecraft.network.protocol.game.ClientboundSetTitlesAnimationPacket;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

public final class PlayerPresentation {


    /**
     * Equals 40 ticks, added to the current level time in actionBarLong to get the resend time.
     */
    private static final long LONG_ACTIONBAR_RESEND_TICKS = 20L * 2L;

    /**
     * Tick counts per title kind, in the order fadeIn, stay, fadeOut, passed unchanged into the
     * animation packet; the kinds differ only in stay time (80, 90, 70).
     */
    public enum TitleTiming {
        MAJOR(10, 80, 10),
        CRITICAL(10, 90, 10),
        RETURN(10, 70, 10);

        private final int fadeIn;
        private final int stay;
        private final int fadeOut;

        TitleTiming(int fadeIn, int stay, int fadeOut) {
            this.fadeIn = fadeIn;
            this.stay = stay;
            this.fadeOut = fadeOut;
        }
    }
    /**
     * Holds at most one pending resend per player, because put replaces any older entry; tick
     * loops over a copy, so entries can change while it runs.
     */
    private static final Map<UUID, PendingActionBar> PENDING_ACTIONBAR = new ConcurrentHashMap<>();

    private PlayerPresentation() {
    }

    /**
     * The pending entry is removed first, otherwise a later tick would resend an older long
     * message over this one.
     */
    public static void actionBarShort(ServerPlayer player, Component message) {
        if (player == null || message == null) {
            return;
        }
        PENDING_ACTIONBAR.remove(player.m_20148_());
        player.m_5661_(message, true);
    }

    /**
     * Sends now and schedules one resend; a second call before the resend replaces the entry, so
     * only the latest message is repeated, and without a server the message is sent once with no
     * resend.
     */
    public static void actionBarLong(ServerPlayer player, Component message) {
        if (player == null || message == null) {
            return;
        }
        player.m_5661_(message, true);

        MinecraftServer server = player.m_20194_();
        if (server == null) {
            return;
        }

        // For example, a level time of 1000 gives resendAt 1040, so the first tick at or after
        // 1040 resends the message.
        long resendAt = server.m_129783_().m_46467_() + LONG_ACTIONBAR_RESEND_TICKS;
        PENDING_ACTIONBAR.put(player.m_20148_(), new PendingActionBar(server, message, resendAt));
    }

    public static void chat(ServerPlayer player, Component message) {
        if (player == null || message == null) {
            return;
        }
        player.m_5661_(message, false);
    }

    /**
     * Title is required and a null subtitle is simply not sent; the timing packet goes first, then
     * the subtitle, then the title text, and any pending action-bar resend is cancelled.
     */
    public static void title(ServerPlayer player, TitleTiming timing, Component title, Component subtitle) {
        if (player == null || timing == null || title == null) {
            return;
        }
        PENDING_ACTIONBAR.remove(player.m_20148_());
        try {
            player.f_8906_.m_9829_(new ClientboundSetTitlesAnimationPacket(
                    timing.fadeIn,
                    timing.stay,
                    timing.fadeOut
            ));
            if (subtitle != null) {
                player.f_8906_.m_9829_(new ClientboundSetSubtitleTextPacket(subtitle));
            }
            player.f_8906_.m_9829_(new ClientboundSetTitleTextPacket(title));
        } catch (Throwable ignored) {
            // Title presentation is best-effort; failures are ignored.
        }
    }

    /**
     * displayName is passed as the argument of the subtitle translation.
     */
    public static void gateOpened(ServerPlayer player, String displayName) {
        title(
                player,
                TitleTiming.MAJOR,
                Component.m_237115_("message.solvezo.gate.opened.title"),
                Component.m_237110_("message.solvezo.gate.opened.subtitle", displayName)
        );
    }

    /**
     * Both wall-clock milliseconds and level time are read now and passed on, so the session can
     * use whichever clock it runs on.
     */
    public static void timedSessionEntered(ServerPlayer player, TimedDimensionSession session) {
        if (player == null || session == null) {
            return;
        }
        MinecraftServer server = player.m_20194_();
        if (server == null) {
            return;
        }

        Component remaining = formatRemaining(
                session,
                System.currentTimeMillis(),
                server.m_129783_().m_46467_()
        );
        title(
                player,
                TitleTiming.MAJOR,
                Component.m_237115_("message.solvezo.session.entered.title"),
                Component.m_237110_("message.solvezo.session.entered.subtitle", remaining)
        );
    }

    /**
     * The overworld flag only chooses between the two subtitle keys; the title key stays the same.
     */
    public static void forcedExit(ServerPlayer player, boolean overworld) {
        title(
                player,
                TitleTiming.CRITICAL,
                Component.m_237115_("message.solvezo.session.forced_exit.title"),
                overworld
                        ? Component.m_237115_("message.solvezo.session.forced_exit_overworld.subtitle")
                        : Component.m_237115_("message.solvezo.session.forced_exit_previous.subtitle")
        );
    }

    public static void returned(ServerPlayer player) {
        title(
                player,
                TitleTiming.RETURN,
                Component.m_237115_("message.solvezo.returned.title"),
                Component.m_237115_("message.solvezo.returned.subtitle")
        );
    }

    public static void sessionRestored(ServerPlayer player) {
        title(
                player,
                TitleTiming.MAJOR,
                Component.m_237115_("message.solvezo.session.restored.title"),
                Component.m_237115_("message.solvezo.session.restored.subtitle")
        );
    }

    public static void sessionResumeBlocked(ServerPlayer player) {
        title(
                player,
                TitleTiming.CRITICAL,
                Component.m_237115_("message.solvezo.session.resume_blocked.title"),
                Component.m_237115_("message.solvezo.session.resume_blocked.subtitle")
        );
    }

    public static void sessionRestoreFailed(ServerPlayer player) {
        title(
                player,
                TitleTiming.CRITICAL,
                Component.m_237115_("message.solvezo.session.restore_failed.title"),
                Component.m_237115_("message.solvezo.session.restore_failed.subtitle")
        );
    }

    /**
     * Entries stored with a different server object are dropped, not sent; each due entry is sent
     * at most once and then removed.
     */
    public static void tick(MinecraftServer server) {
        if (server == null) {
            return;
        }
        long now = server.m_129783_().m_46467_();

        for (var entry : List.copyOf(PENDING_ACTIONBAR.entrySet())) {
            UUID playerId = entry.getKey();
            PendingActionBar pending = entry.getValue();
            if (pending == null || pending.server() != server) {
                // Drop entries that are empty or belong to another server instance.
                PENDING_ACTIONBAR.remove(playerId, pending);
                continue;
            }
            if (now < pending.resendAtGameTime()) {
                continue;
            }
            // The two-argument remove succeeds only if the map still holds this exact entry; if
            // actionBarLong replaced it or another call removed it, the stale message is skipped.
            if (!PENDING_ACTIONBAR.remove(playerId, pending)) {
                continue;
            }

            // The entry is already removed at this point, so a player who is no longer online gets
            // no resend and nothing is retried.
            ServerPlayer player = server.m_6846_().m_11259_(playerId);
            if (player != null && player.m_20194_() == server) {
                player.m_5661_(pending.message(), true);
            }
        }
    }

    public static void clearRuntime() {
        PENDING_ACTIONBAR.clear();
    }

    /**
     * Builds a translated duration: game-time sessions in days, other sessions as seconds, minutes
     * and seconds, or hours and minutes.
     */
    private static Component formatRemaining(TimedDimensionSession session, long nowEpochMillis, long nowGameTime) {
        long remaining = session.remaining(nowEpochMillis, nowGameTime);

        if (session.clock() == TimedDimensionSession.Clock.GAME_TIME) {
            // Uses 24000 ticks per day; 36000 ticks gives "1.5", while 48000 gives 2.0, which the
            // near-integer check prints as "2".
            double days = remaining / 24000.0;
            String value = Math.abs(days - Math.rint(days)) < 1.0E-9
                    ? Long.toString(Math.round(days))
                    : String.format(Locale.ROOT, "%.1f", days);
            return Component.m_237110_("message.solvezo.duration.minecraft_days", value);
        }

        // Rounds milliseconds up to whole seconds and clamps at zero: 1 ms gives 1, 61000 gives
        // 61, and a negative value gives 0.
        long seconds = Math.max(0L, (remaining + 999L) / 1000L);

        if (seconds < 60L) {
            return Component.m_237110_("message.solvezo.duration.seconds", seconds);
        }

        long minutes = seconds / 60L;
        long remainderSeconds = seconds % 60L;
        // For example, 61 seconds gives 1 and "01"; the seconds are zero-padded to two digits.
        if (minutes < 60L) {
            return Component.m_237110_(
                    "message.solvezo.duration.minutes_seconds",
                    minutes,
                    String.format(Locale.ROOT, "%02d", remainderSeconds)
            );
        }

        // For example, 3725 seconds is 62 minutes, giving 1 and "02"; leftover seconds are dropped
        // at this size.
        long hours = minutes / 60L;
        long remainderMinutes = minutes % 60L;
        return Component.m_237110_(
                "message.solvezo.duration.hours_minutes",
                hours,
                String.format(Locale.ROOT, "%02d", remainderMinutes)
        );
    }

    /**
     * The server is stored so tick can tell entries of its own server instance from those of
     * another one.
     */
    private record PendingActionBar(
            MinecraftServer server,
            Component message,
            long resendAtGameTime
    ) {
    }
}
