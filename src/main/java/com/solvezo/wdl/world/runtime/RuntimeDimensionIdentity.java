/*
 * Maps a logical dimension id to physical ResourceLocations in three layouts and parses any
 * location back into a Parsed record. Every builder first normalizes the id, then builds the
 * location and rejects any result whose namespace or path is not exactly what was asked for. parse
 * runs in reverse: it rebuilds the expected location through the same builders and accepts only
 * exact equality, so it accepts only locations a builder would produce. The canonical form is
 * "solvezo:<id>", and canonicalLocation(ResourceLocation), logicalId and sameLogical reduce every
 * layout to the logical id.
 */
package com.solvezo.wdl.world.runtime;

import java.util.Locale;
import java.util.Optional;
import java.util.regex.Pattern;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.Level;

/** Builder and parser for WDL physical dimension identities in the fixed, timestamp and legacy layouts. */
public final class RuntimeDimensionIdentity {
    public static final String PHYSICAL_NAMESPACE = "wdl";

    private static final String RUNTIME_NAMESPACE_PREFIX = "solvezo_rt_";
    /**
     * Fourteen digits followed by optional lowercase letters, e.g. "12345678901234" or
     * "12345678901234ab".
     */
    private static final Pattern INSTANCE_ID = Pattern.compile("^[0-9]{14}[a-z]*$");

    /**
     * LEGACY_ALPHA covers both "solvezo:<id>" (generation 0) and "solvezo_rt_<base36>:<id>"; FIXED
     * is "wdl:<id>"; TIMESTAMP is "wdl:<id>/<instance>".
     */
    public enum Layout {
        LEGACY_ALPHA,
        FIXED,
        TIMESTAMP
    }

    public record Parsed(
            String logicalId,
            long physicalGeneration,
            ResourceLocation physicalLocation,
            Layout layout,
            String instanceId
    ) {
        /**
         * A generation of -1 means none is encoded. TIMESTAMP needs -1 and a valid instance id,
         * FIXED needs -1 and no instance id, and LEGACY_ALPHA needs a generation of 0 or more and
         * no instance id. A null instanceId is turned into "" before these checks, so FIXED and
         * LEGACY_ALPHA accept null.
         */
        public Parsed {
            if (logicalId == null || logicalId.isBlank()) {
                throw new IllegalArgumentException("missing logicalId");
            }
            if (physicalGeneration < -1L) {
                throw new IllegalArgumentException("invalid physical generation");
            }
            if (physicalLocation == null) {
                throw new IllegalArgumentException("missing physical location");
            }
            if (layout == null) {
                throw new IllegalArgumentException("missing layout");
            }
            instanceId = instanceId == null ? "" : instanceId;
            if (layout == Layout.TIMESTAMP) {
                if (physicalGeneration != -1L) {
                    throw new IllegalArgumentException("timestamp identity may not encode generation");
                }
                if (!isValidInstanceId(instanceId)) {
                    throw new IllegalArgumentException("invalid timestamp instance id");
                }
            } else if (layout == Layout.FIXED) {
                if (physicalGeneration != -1L || !instanceId.isEmpty()) {
                    throw new IllegalArgumentException("invalid fixed identity metadata");
                }
            } else if (physicalGeneration < 0L || !instanceId.isEmpty()) {
                throw new IllegalArgumentException("invalid legacy identity metadata");
            }
        }

        /**
         * Re-normalizes logicalId, which leaves ids produced by parse unchanged.
         */
        public ResourceLocation canonicalLocation() {
            return RuntimeDimensionIdentity.canonicalLocation(logicalId);
        }

        public boolean isTimestampLayout() {
            return layout == Layout.TIMESTAMP;
        }

        public boolean isFixedLayout() {
            return layout == Layout.FIXED;
        }

        public boolean isLegacyAlphaLayout() {
            return layout == Layout.LEGACY_ALPHA;
        }
    }

    private RuntimeDimensionIdentity() {
    }

    /**
     * Example: " Foo " is trimmed and lowercased to "foo", giving "solvezo:foo". The namespace and
     * path checks turn any builder result that differs from the normalized id into an exception.
     */
    public static ResourceLocation canonicalLocation(String logicalId) {
        String id = normalizeLogicalId(logicalId);
        ResourceLocation location = ResourceLocation.m_135820_("solvezo:" + id);
        if (location == null
                || !"solvezo".equals(location.m_135827_())
                || !location.m_135815_().equals(id)) {
            throw new IllegalArgumentException("Invalid WDL dimension id: " + logicalId);
        }
        return location;
    }

    /**
     * Because normalization takes the same input forms, "solvezo:foo" and "foo" both give
     * "wdl:foo", while "wdl:foo" is rejected by normalizeLogicalId.
     */
    public static ResourceLocation fixedPhysicalLocation(String logicalId) {
        String id = normalizeLogicalId(logicalId);
        ResourceLocation physical = ResourceLocation.m_135820_(PHYSICAL_NAMESPACE + ":" + id);
        if (physical == null
                || !PHYSICAL_NAMESPACE.equals(physical.m_135827_())
                || !physical.m_135815_().equals(id)) {
            throw new IllegalArgumentException("Invalid WDL fixed physical identity: " + logicalId);
        }
        return physical;
    }

    public static ResourceKey<Level> fixedPhysicalKey(String logicalId) {
        return ResourceKey.m_135785_(Registries.f_256858_, fixedPhysicalLocation(logicalId));
    }

    /**
     * Example: ("foo", "12345678901234") gives "wdl:foo/12345678901234". No namespace or path
     * recheck is done here; parse compares the whole location instead.
     */
    public static ResourceLocation newPhysicalLocation(String logicalId, String instanceId) {
        String id = normalizeLogicalId(logicalId);
        if (!isValidInstanceId(instanceId)) {
            throw new IllegalArgumentException("Invalid WDL physical instance id: " + instanceId);
        }
        ResourceLocation physical = ResourceLocation.m_135820_(PHYSICAL_NAMESPACE + ":" + id + "/" + instanceId);
        if (physical == null) {
            throw new IllegalArgumentException("Invalid WDL timestamp physical identity");
        }
        return physical;
    }

    public static ResourceKey<Level> newPhysicalKey(String logicalId, String instanceId) {
        return ResourceKey.m_135785_(Registries.f_256858_, newPhysicalLocation(logicalId, instanceId));
    }

    /**
     * Accepts only locations that parse recognizes in some layout, and throws for all others.
     */
    public static ResourceKey<Level> physicalKey(ResourceLocation exactPhysicalLocation) {
        if (parse(exactPhysicalLocation).isEmpty()) {
            throw new IllegalArgumentException("Invalid WDL physical identity: " + exactPhysicalLocation);
        }
        return ResourceKey.m_135785_(Registries.f_256858_, exactPhysicalLocation);
    }

    /**
     * Generation 0 is the canonical "solvezo:<id>" itself. For example, generation 35 gives
     * "solvezo_rt_z:foo" and generation 36 gives "solvezo_rt_10:foo".
     */
    public static ResourceLocation legacyPhysicalLocation(String logicalId, long physicalGeneration) {
        if (physicalGeneration < 0L) {
            throw new IllegalArgumentException("negative physical generation");
        }
        ResourceLocation canonical = canonicalLocation(logicalId);
        if (physicalGeneration == 0L) {
            return canonical;
        }
        // Legacy generations live in a per-generation namespace with a base-36 suffix.
        String namespace = RUNTIME_NAMESPACE_PREFIX + Long.toString(physicalGeneration, 36);
        ResourceLocation physical = ResourceLocation.m_135820_(namespace + ":" + canonical.m_135815_());
        if (physical == null) {
            throw new IllegalArgumentException("Invalid WDL legacy physical identity");
        }
        return physical;
    }

    /** @deprecated Compatibility alias for legacyPhysicalLocation. */
    @Deprecated
    public static ResourceLocation physicalLocation(String logicalId, long physicalGeneration) {
        return legacyPhysicalLocation(logicalId, physicalGeneration);
    }

    /** @deprecated Compatibility helper built on legacyPhysicalLocation. */
    @Deprecated
    public static ResourceKey<Level> physicalKey(String logicalId, long physicalGeneration) {
        return ResourceKey.m_135785_(Registries.f_256858_, legacyPhysicalLocation(logicalId, physicalGeneration));
    }

    /**
     * The namespace picks the branch: "wdl" tries TIMESTAMP and then FIXED, "solvezo" is
     * LEGACY_ALPHA with generation 0, and "solvezo_rt_" plus a suffix is LEGACY_ALPHA with a
     * decoded generation. Each failure returns empty rather than throwing.
     */
    public static Optional<Parsed> parse(ResourceLocation location) {
        if (location == null) {
            return Optional.empty();
        }
        String namespace = location.m_135827_();
        String path = location.m_135815_();
        if (PHYSICAL_NAMESPACE.equals(namespace)) {
            int split = path.lastIndexOf('/');
            // The slash must be neither first nor last, so "wdl:foo/" skips the timestamp attempt
            // and goes straight to the fixed attempt.
            if (split > 0 && split < path.length() - 1) {
                String logical = path.substring(0, split);
                String instance = path.substring(split + 1);
                // A last segment that is not an instance id falls through to the fixed attempt on
                // the whole path, so "wdl:a/b" becomes FIXED with logical id "a/b" if
                // fixedPhysicalLocation accepts that path.
                if (isValidInstanceId(instance)) {
                    try {
                        ResourceLocation expected = newPhysicalLocation(logical, instance);
                        if (expected.equals(location)) {
                            return Optional.of(new Parsed(logical, -1L, location, Layout.TIMESTAMP, instance));
                        }
                    } catch (IllegalArgumentException invalid) {
                        // A well-formed instance id whose logical part is rejected ends the parse
                        // here, without a fixed attempt.
                        return Optional.empty();
                    }
                }
            }
            try {
                // The whole path is treated as the logical id; the equality test rejects paths
                // that normalization would change.
                ResourceLocation expected = fixedPhysicalLocation(path);
                if (!expected.equals(location)) {
                    return Optional.empty();
                }
                return Optional.of(new Parsed(path, -1L, location, Layout.FIXED, ""));
            } catch (IllegalArgumentException invalid) {
                return Optional.empty();
            }
        }
        if ("solvezo".equals(namespace)) {
            try {
                ResourceLocation expected = legacyPhysicalLocation(path, 0L);
                if (!expected.equals(location)) {
                    return Optional.empty();
                }
                return Optional.of(new Parsed(path, 0L, location, Layout.LEGACY_ALPHA, ""));
            } catch (IllegalArgumentException invalid) {
                return Optional.empty();
            }
        }
        if (!isPhysicalNamespace(namespace)) {
            return Optional.empty();
        }
        // Both a leading '0' and the round-trip test below make only the exact base-36 text of a
        // positive generation pass. "a" gives 10 and is accepted, while "01", "+a" and "-1" are
        // rejected. A value too large for a long throws NumberFormatException and returns empty.
        String suffix = namespace.substring(RUNTIME_NAMESPACE_PREFIX.length());
        if (suffix.isEmpty() || suffix.charAt(0) == '0') {
            return Optional.empty();
        }
        long generation;
        try {
            generation = Long.parseLong(suffix, 36);
        } catch (NumberFormatException malformed) {
            return Optional.empty();
        }
        if (generation <= 0L || !Long.toString(generation, 36).equals(suffix)) {
            return Optional.empty();
        }
        try {
            ResourceLocation expected = legacyPhysicalLocation(path, generation);
            if (!expected.equals(location)) {
                return Optional.empty();
            }
            return Optional.of(new Parsed(path, generation, location, Layout.LEGACY_ALPHA, ""));
        } catch (IllegalArgumentException invalid) {
            return Optional.empty();
        }
    }

    /**
     * Locations that do not parse pass through unchanged; "wdl:foo/12345678901234" gives
     * "solvezo:foo".
     */
    public static ResourceLocation canonicalLocation(ResourceLocation location) {
        Optional<Parsed> parsed = parse(location);
        return parsed.map(Parsed::canonicalLocation).orElse(location);
    }

    /**
     * Returns null for null and for any location that does not parse.
     */
    public static String logicalId(ResourceLocation location) {
        return parse(location).map(Parsed::logicalId).orElse(null);
    }

    public static boolean sameLogical(ResourceLocation a, ResourceLocation b) {
        if (a == null || b == null) {
            return false;
        }
        Optional<Parsed> pa = parse(a);
        Optional<Parsed> pb = parse(b);
        // Identities compare by logical id across layouts, e.g. "wdl:foo" and
        // "solvezo:foo" are the same. Anything unparsed falls back to plain equality.
        if (pa.isPresent() && pb.isPresent()) {
            return pa.get().logicalId().equals(pb.get().logicalId());
        }
        // If exactly one side parses, this is false, because equal locations would both parse.
        return a.equals(b);
    }

    /**
     * Checks only for the prefix and at least one more character; parse decides whether the suffix
     * is a valid generation.
     */
    public static boolean isPhysicalNamespace(String namespace) {
        return namespace != null
                && namespace.startsWith(RUNTIME_NAMESPACE_PREFIX)
                && namespace.length() > RUNTIME_NAMESPACE_PREFIX.length();
    }

    public static boolean isLegacyManagedNamespace(String namespace) {
        return "solvezo".equals(namespace) || isPhysicalNamespace(namespace);
    }

    /**
     * True for "solvezo", "wdl" and any "solvezo_rt_" namespace with a suffix.
     */
    public static boolean isManagedNamespace(String namespace) {
        return isLegacyManagedNamespace(namespace) || PHYSICAL_NAMESPACE.equals(namespace);
    }

    /**
     * True for all three layouts, including a plain canonical "solvezo:<id>".
     */
    public static boolean isWdlPhysical(ResourceLocation location) {
        return parse(location).isPresent();
    }

    public static boolean isValidInstanceId(String instanceId) {
        return instanceId != null && INSTANCE_ID.matcher(instanceId).matches();
    }

    /**
     * Returns the bare path. For example, "Solvezo:Foo" gives "foo", and "wdl:foo" throws.
     */
    private static String normalizeLogicalId(String logicalId) {
        if (logicalId == null || logicalId.isBlank()) {
            throw new IllegalArgumentException("Invalid WDL dimension id: " + logicalId);
        }
        String id = logicalId.trim().toLowerCase(Locale.ROOT);
        // A namespaced id is accepted only in the "solvezo" namespace, and only its
        // path is kept.
        if (id.contains(":")) {
            ResourceLocation parsed = ResourceLocation.m_135820_(id);
            if (parsed == null || !"solvezo".equals(parsed.m_135827_())) {
                throw new IllegalArgumentException("Invalid WDL dimension id: " + logicalId);
            }
            id = parsed.m_135815_();
        }
        // Rebuilding with "solvezo:" and comparing paths rejects ids that cannot be a location
        // path unchanged.
        ResourceLocation canonical = ResourceLocation.m_135820_("solvezo:" + id);
        if (canonical == null || !canonical.m_135815_().equals(id)) {
            throw new IllegalArgumentException("Invalid WDL dimension id: " + logicalId);
        }
        return id;
    }
}
