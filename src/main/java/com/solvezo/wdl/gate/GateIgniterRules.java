/*
 * Decides, from a gate definition's allowed-igniter list alone, whether an igniter may light a
 * gate and which igniters two definitions share. An empty list accepts any normal igniter, while
 * the creative igniter counts only where a list names it. The resolver calls these checks while
 * matching gates, and the overlap result comes back sorted and immutable.
 */
package com.solvezo.wdl.gate;

import com.solvezo.wdl.config.GateDefinition;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/** Pure ignite/class/overlap rules; no Minecraft registry dependency. */
public final class GateIgniterRules {
    public static final String CREATIVE_IGNITER = "solvezo:creative_dimension_igniter";
    public static final String ANY_NORMAL_IGNITER_MARKER = "<any_normal_wdl_igniter>";

    private GateIgniterRules() {}

    /**
     * Null or blank igniter ids never pass. A list holding only the creative id is not empty, so
     * it rejects every normal igniter, because none of them equals that entry.
     */
    public static boolean allowsNormal(GateDefinition definition, String usedIgniterId) {
        if (definition == null || usedIgniterId == null || usedIgniterId.isBlank()) return false;
        List<String> allowed = definition.allowedIgniters();
        return allowed.isEmpty() || allowed.contains(usedIgniterId);
    }

    /**
     * Only an explicit listing counts; an empty list does not let the creative igniter act as a
     * tie-breaker.
     */
    public static boolean explicitlyAllowsCreative(GateDefinition definition) {
        return definition != null && definition.allowedIgniters().contains(CREATIVE_IGNITER);
    }

    public static List<String> staticOverlap(GateDefinition a, GateDefinition b) {
        if (a == null || b == null) return List.of();
        List<String> left = a.allowedIgniters();
        List<String> right = b.allowedIgniters();
        boolean leftUnrestricted = left.isEmpty();
        boolean rightUnrestricted = right.isEmpty();
        Set<String> leftNormal = normalExplicitIds(left);
        Set<String> rightNormal = normalExplicitIds(right);
        Set<String> overlap = new HashSet<>();
        // If both lists are empty, the shared set is every normal igniter, reported as the marker
        // string rather than as ids. If one side is empty, the other side's explicit normal ids
        // are shared; for example, [] against ["a:x", creative] gives ["a:x"].
        if (leftUnrestricted && rightUnrestricted) overlap.add(ANY_NORMAL_IGNITER_MARKER);
        else if (leftUnrestricted) overlap.addAll(rightNormal);
        else if (rightUnrestricted) overlap.addAll(leftNormal);
        else for (String id : leftNormal) if (rightNormal.contains(id)) overlap.add(id);
        // The creative id is shared only when both lists name it, so an empty list never
        // contributes it. The example above therefore stays ["a:x"].
        if (left.contains(CREATIVE_IGNITER) && right.contains(CREATIVE_IGNITER)) overlap.add(CREATIVE_IGNITER);
        List<String> sorted = new ArrayList<>(overlap);
        Collections.sort(sorted);
        return List.copyOf(sorted);
    }

    private static Set<String> normalExplicitIds(List<String> allowedIgniters) {
        Set<String> out = new HashSet<>();
        for (String id : allowedIgniters) if (!CREATIVE_IGNITER.equals(id)) out.add(id);
        return out;
    }
}
