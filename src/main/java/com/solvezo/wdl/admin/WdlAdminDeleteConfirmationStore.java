/*
 * Issues and checks single-use delete confirmation tokens, keeping at most one pending token per
 * player in a shared static map guarded by class-level locking. `issue` freezes the delete plan
 * together with the request context (container, section, normalized target, base revision) and
 * stores it with an expiry tick. `consume` must follow with the same context and token. It removes
 * the entry before checking anything, so any attempt spends the token. Callers get back a result
 * that carries the frozen plan only when every field matches.
 */
package com.solvezo.wdl.admin;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;

/** Single-use, in-memory confirmation tokens. Tokens expire after 600 ticks and cannot be restored. */
public final class WdlAdminDeleteConfirmationStore {
  /**
   * Lifetime added to the tick value read at issue time; with a read of 1000, the token expires at
   * 1600.
   */
  public static final int TTL_TICKS = 600;

  /**
   * Keyed by player UUID, so issuing again for the same player replaces the earlier token. Every
   * access goes through the synchronized static methods.
   */
  private static final Map<UUID, Entry> TOKENS = new HashMap<>();

  private WdlAdminDeleteConfirmationStore() {}

  public enum ExecutionMode { IMMEDIATE, DEFERRED_RESTART }

  /**
   * Frozen delete authority issued with a confirmation token. Cascade Gate IDs are trimmed,
   * unique ignoring case and deterministically sorted; a missing blocker fingerprint becomes empty.
   */
  public record FrozenPlan(
      ExecutionMode mode,
      List<String> cascadeGateIds,
      String confirmationBlockerFingerprint) {
    public FrozenPlan {
      if (mode == null) {
        throw new IllegalArgumentException("Missing WDL delete execution mode");
      }
      // Canonicalizing here means every plan holds an immutable, sorted list. Blank or duplicate
      // IDs make construction, and so `issue`, throw `IllegalArgumentException`.
      cascadeGateIds = canonicalGateIds(cascadeGateIds);
      confirmationBlockerFingerprint = safe(confirmationBlockerFingerprint);
    }
  }

  /**
   * The plan is non-null only when `valid` is true, and `expired` is true only when the token
   * timed out.
   */
  public record IssueResult(boolean valid, boolean expired, FrozenPlan plan) {
    static IssueResult invalid(boolean expired) {
      return new IssueResult(false, expired, null);
    }

    static IssueResult valid(FrozenPlan plan) {
      return new IssueResult(true, false, plan);
    }
  }

  private record Entry(
      String token,
      UUID playerId,
      int containerId,
      AdminSection section,
      String targetId,
      String baseRevision,
      FrozenPlan plan,
      int expiresAtTick) {}

  /**
   * Returns the new token string, which the client must send back unchanged to `consume`.
   */
  public static synchronized String issue(
      ServerPlayer player,
      int containerId,
      AdminSection section,
      String targetId,
      String baseRevision,
      ExecutionMode mode,
      List<String> cascadeGateIds,
      String confirmationBlockerFingerprint) {
    if (player == null || section == null || mode == null) {
      throw new IllegalArgumentException("Missing WDL delete confirmation authority");
    }

    var token = UUID.randomUUID().toString();
    // Expiry is the tick value from this call chain plus `TTL_TICKS`; `consume` reads the same
    // chain to compare.
    int expires = player.m_284548_().m_7654_().m_129921_() + TTL_TICKS;
    var plan = new FrozenPlan(mode, cascadeGateIds, confirmationBlockerFingerprint);

    TOKENS.put(
        player.m_20148_(),
        new Entry(
            token,
            player.m_20148_(),
            containerId,
            section,
            normalize(targetId),
            safe(baseRevision),
            plan,
            expires));
    return token;
  }

  public static synchronized IssueResult consume(
      ServerPlayer player,
      int containerId,
      AdminSection section,
      String targetId,
      String baseRevision,
      String token) {
    if (player == null) {
      return IssueResult.invalid(false);
    }

    // Removal happens before validation, so a wrong token, mismatched target or expired entry
    // still leaves no token to retry with.
    var entry = TOKENS.remove(player.m_20148_());
    if (entry == null) {
      return IssueResult.invalid(false);
    }
    int now = player.m_284548_().m_7654_().m_129921_();
    // The comparison uses `>=`, so at exactly the expiry tick the token is already rejected as
    // expired.
    if (now >= entry.expiresAtTick()) {
      return IssueResult.invalid(true);
    }

    // The target is compared after trim and lowercasing, so " Foo" matches "foo". The base
    // revision and token must match exactly, with null treated as empty.
    boolean valid = entry.token().equals(token)
        && entry.playerId().equals(player.m_20148_())
        && entry.containerId() == containerId
        && entry.section() == section
        && entry.targetId().equals(normalize(targetId))
        && entry.baseRevision().equals(safe(baseRevision));
    return valid ? IssueResult.valid(entry.plan()) : IssueResult.invalid(false);
  }

  public static synchronized void clear(UUID playerId) {
    if (playerId != null) {
      TOKENS.remove(playerId);
    }
  }

  public static synchronized void clearAll() {
    TOKENS.clear();
  }

  /** Trims Gate IDs, rejects blank or case-insensitive duplicate ones, and sorts the rest. */
  private static List<String> canonicalGateIds(List<String> gateIds) {
    // Null or empty input yields an empty list. Each value is trimmed and then checked against the
    // accepted ones without regard to case: [" b", "A"] becomes ["A", "b"], while ["a", " A "]
    // throws.
    if (gateIds == null || gateIds.isEmpty()) {
      return List.of();
    }
    List<String> sorted = new ArrayList<>();
    for (String gateId : gateIds) {
      String value = safe(gateId).trim();
      if (value.isEmpty()) {
        throw new IllegalArgumentException("Blank WDL cascade Gate ID");
      }
      for (String existing : sorted) {
        if (existing.equalsIgnoreCase(value)) {
          throw new IllegalArgumentException("Duplicate WDL cascade Gate ID");
        }
      }
      sorted.add(value);
    }
    // The case-sensitive comparison only orders values that the case-insensitive order ranks
    // equal, so the result does not depend on input order.
    sorted.sort(String.CASE_INSENSITIVE_ORDER.thenComparing(String::compareTo));
    return List.copyOf(sorted);
  }

  /**
   * Used only for the target ID, so matching in `consume` ignores case and surrounding whitespace.
   */
  private static String normalize(String s) {
    return safe(s).trim().toLowerCase(Locale.ROOT);
  }

  private static String safe(String s) {
    return s == null ? "" : s;
  }
}
