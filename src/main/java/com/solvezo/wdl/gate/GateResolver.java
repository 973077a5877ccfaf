/*
 * Finds which configured gate a clicked block belongs to and reports none, one, or an ambiguous
 * set of gate ids. Normal igniters test only enabled gates whose igniter rules allow them. The
 * creative igniter tests every enabled gate and, when several physical frames match, narrows the
 * set to the gates that list it. Both paths end in finish, which turns the match list into a
 * Resolution.
 */
package com.solvezo.wdl.gate;

import com.solvezo.wdl.config.GateDefinition;
import com.solvezo.wdl.config.WdlConfigManager;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;

public final class GateResolver {
  public static final String CREATIVE_IGNITER =
      "solvezo:creative_dimension_igniter";

  public enum Status { NONE, UNIQUE, AMBIGUOUS }

  public record Match(GateDefinition definition, GateFrame frame) {}

  /**
   * Only UNIQUE carries a match and only AMBIGUOUS carries ids; the ids are copied into an
   * immutable list.
   */
  public record Resolution(
      Status status, Match match, List<String> conflictingGateIds) {
    public static Resolution none() {
      return new Resolution(Status.NONE, null, List.of());
    }

    public static Resolution unique(Match match) {
      return new Resolution(Status.UNIQUE, match, List.of());
    }

    public static Resolution ambiguous(List<String> ids) {
      return new Resolution(Status.AMBIGUOUS, null, List.copyOf(ids));
    }
  }

  private GateResolver() {}

  /**
   * If the creative igniter finds several physical gates, only gates that
   * explicitly list it act as a tie-breaker; otherwise the same ambiguity
   * policy as the normal igniter applies.
   */
  public static boolean isCreativeMaster(ResourceLocation igniterId) {
    return igniterId != null && CREATIVE_IGNITER.equals(igniterId.toString());
  }

  /**
   * Each enabled, allowed definition is handed to GateDetector with the clicked position. A
   * non-null frame counts as a match, so one click may match several definitions.
   */
  public static Resolution resolve(
      ServerLevel level, BlockPos clicked, ResourceLocation igniterId) {
    String usedIgniter = igniterId.toString();
    if (isCreativeMaster(igniterId)) return resolveCreative(level, clicked);

    List<Match> matches = new ArrayList<>();
    for (GateDefinition def : WdlConfigManager.getGates()) {
      if (!def.enabled() || !GateIgniterRules.allowsNormal(def, usedIgniter)) continue;
      GateFrame frame = GateDetector.find(level, clicked, def);
      if (frame != null) matches.add(new Match(def, frame));
    }
    return finish(matches);
  }

  private static Resolution resolveCreative(ServerLevel level, BlockPos clicked) {
    List<Match> physicalMatches = new ArrayList<>();
    for (GateDefinition def : WdlConfigManager.getGates()) {
      if (!def.enabled()) continue;
      GateFrame frame = GateDetector.find(level, clicked, def);
      if (frame != null) {
        physicalMatches.add(new Match(def, frame));
      }
    }

    // Zero or one physical match needs no tie-break and goes straight to finish.
    if (physicalMatches.size() <= 1) {
      return finish(physicalMatches);
    }

    List<Match> explicitCreative = physicalMatches.stream()
            .filter(match -> GateIgniterRules.explicitlyAllowsCreative(match.definition()))
            .toList();
    // Take three matches. If one of them lists the creative igniter, it wins outright. If two list
    // it, the result is ambiguous between just those two. If none lists it, all three stay
    // ambiguous.
    if (explicitCreative.size() == 1) {
      return Resolution.unique(explicitCreative.get(0));
    }
    if (explicitCreative.size() > 1) {
      return finish(explicitCreative);
    }
    return finish(physicalMatches);
  }

  private static Resolution finish(List<Match> matches) {
    if (matches.isEmpty()) {
      return Resolution.none();
    }
    if (matches.size() == 1) {
      return Resolution.unique(matches.get(0));
    }
    // Ids are de-duplicated and sorted, so definitions sharing an id are reported once and the
    // order does not follow config order.
    List<String> ids =
        matches.stream()
            .map(match -> match.definition().id())
            .distinct()
            .sorted(Comparator.naturalOrder())
            .toList();
    return Resolution.ambiguous(ids);
  }
}
