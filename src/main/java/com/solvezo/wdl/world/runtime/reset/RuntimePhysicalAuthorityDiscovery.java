/*
 * Inspects the dimension folders under the server save to decide which single physical runtime
 * layout, if any, holds data for one imported world's logical id. discover checks three places in
 * a fixed order and tallies presence and ownership as it goes: the fixed root dimensions/wdl/<id>
 * with its timestamp-instance subfolders, the canonical root dimensions/solvezo/<id>, and a legacy
 * <id> folder in each namespace that RuntimeDimensionIdentity.isPhysicalNamespace accepts. A
 * symbolic link on a checked path, a quarantine leftover, a non-directory where a folder is
 * expected, an unrecognized child, a failed RuntimeResetPathGuard proof or any thrown exception
 * ends in a BLOCKED Result built by blocked. Only a single owned fixed or canonical root, or no
 * candidate at all, yields a non-blocked status. The class keeps no state, so every call reads the
 * filesystem again.
 */
package com.solvezo.wdl.world.runtime.reset;

import com.solvezo.wdl.world.ImportedWorldInfo;
import com.solvezo.wdl.world.runtime.RuntimeDimensionIdentity;
import com.solvezo.wdl.world.runtime.WorldMirror;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Locale;
import java.util.stream.Stream;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.storage.LevelResource;

/**
 * Discovery of managed physical-runtime authority under one logical id.
 * Any ambiguity fails closed.
 */
public final class RuntimePhysicalAuthorityDiscovery {
    /**
     * Outcome of discovery: PRISTINE when no candidate folder exists, SOLE_OWNED_FIXED or
     * SOLE_OWNED_CANONICAL when exactly one owned root of that kind exists and nothing competes
     * with it, and BLOCKED for every other layout.
     */
    public enum Status {
        PRISTINE,
        SOLE_OWNED_FIXED,
        SOLE_OWNED_CANONICAL,
        BLOCKED
    }

    /**
     * Snapshot of what discovery saw, reported whether or not it blocked; reason is a short
     * machine-readable code, the booleans and counts hold the tallies made up to the point where
     * discovery stopped, symlinkAmbiguity marks blocks caused by a symbolic link, and detail names
     * the offending path or error message.
     */
    public record Result(
            Status status,
            String reason,
            boolean fixedPresent,
            boolean fixedOwned,
            boolean canonicalPresent,
            boolean canonicalOwned,
            int timestampCandidateCount,
            int timestampContentCount,
            int legacyCandidateCount,
            boolean symlinkAmbiguity,
            String detail) {
        /**
         * Null status and negative counts are rejected, while a null or blank reason falls back to
         * unsafe_managed_layout and a null detail becomes an empty string, so consumers never need
         * to null-check those two fields.
         */
        public Result {
            if (status == null) {
                throw new IllegalArgumentException("missing discovery status");
            }
            reason = reason == null || reason.isBlank() ? "unsafe_managed_layout" : reason;
            detail = detail == null ? "" : detail;
            if (timestampCandidateCount < 0
                    || timestampContentCount < 0
                    || legacyCandidateCount < 0) {
                throw new IllegalArgumentException("negative discovery count");
            }
        }

        /**
         * Renders only the tallies as space-separated key=value pairs; status, reason and detail
         * are left out and must be logged separately. For an owned fixed root with nothing else
         * found the text begins "fixed_present=true fixed_owned=true canonical_present=false".
         */
        public String summary() {
            return "fixed_present=" + fixedPresent
                    + " fixed_owned=" + fixedOwned
                    + " canonical_present=" + canonicalPresent
                    + " canonical_owned=" + canonicalOwned
                    + " timestamp_candidates=" + timestampCandidateCount
                    + " timestamp_content=" + timestampContentCount
                    + " legacy_candidates=" + legacyCandidateCount
                    + " symlink_ambiguity=" + symlinkAmbiguity;
        }
    }

    /**
     * Static utility; instances are never created.
     */
    private RuntimePhysicalAuthorityDiscovery() {
    }

    /**
     * Returns at the first problem it finds, so a blocked Result carries only the tallies gathered
     * before that point; proof failures on owned roots are the exception and are held back until
     * every location has been scanned.
     */
    public static Result discover(MinecraftServer server, ImportedWorldInfo info) {
        // Without a server, world info or definition there is no save root or id to inspect, so
        // every tally is reported as false or zero.
        if (server == null || info == null || info.definition() == null) {
            return blocked(
                    "unsafe_managed_layout",
                    false,
                    false,
                    false,
                    false,
                    0,
                    0,
                    0,
                    false,
                    "missing discovery context");
        }

        // The id is trimmed and lower-cased, then passed through both location builders only to
        // validate it; their results are discarded and anything they throw turns into an
        // invalid-id block.
        String id;
        try {
            id = normalize(info.definition().id());
            RuntimeDimensionIdentity.canonicalLocation(id);
            RuntimeDimensionIdentity.fixedPhysicalLocation(id);
        } catch (Throwable invalid) {
            return blocked(
                    "unsafe_managed_layout",
                    false,
                    false,
                    false,
                    false,
                    0,
                    0,
                    0,
                    false,
                    "invalid logical id: " + rootMessage(invalid));
        }

        // Running tallies shared by every later return; the two detail strings defer
        // RuntimeResetPathGuard failures so that the unowned checks near the end take precedence
        // over them.
        boolean fixedPresent = false;
        boolean fixedOwned = false;
        boolean canonicalPresent = false;
        boolean canonicalOwned = false;
        int timestampCandidates = 0;
        int timestampContent = 0;
        int legacyCandidates = 0;
        String fixedUnsafeDetail = null;
        String canonicalUnsafeDetail = null;

        try {
            // The reported path is made absolute and normalized so that the startsWith containment
            // checks below compare like with like.
            Path saveRoot = server.m_129843_(LevelResource.f_78182_).toAbsolutePath().normalize();
            Path dimensionsRoot = saveRoot.resolve("dimensions").normalize();
            Path physicalNamespace = dimensionsRoot.resolve("wdl").normalize();
            // A linked namespace could redirect every managed root under it, so the block happens
            // before any path is resolved inside it.
            if (Files.isSymbolicLink(physicalNamespace)) {
                return blocked(
                        "managed_namespace_symlink",
                        false,
                        false,
                        false,
                        false,
                        0,
                        0,
                        0,
                        true,
                        physicalNamespace.toString());
            }

            // An id that normalizes outside the namespace or onto the namespace itself is refused;
            // for example "../other" would normalize to dimensions/other and fail startsWith.
            Path fixedRoot = physicalNamespace.resolve(id).normalize();
            if (!fixedRoot.startsWith(physicalNamespace)
                    || fixedRoot.equals(physicalNamespace)) {
                return blocked(
                        "unsafe_managed_layout",
                        false,
                        false,
                        false,
                        false,
                        0,
                        0,
                        0,
                        false,
                        "fixed path escaped managed namespace");
            }
            // Each component from the namespace down to the fixed root is tested, not just the
            // last one, so a link on an intermediate folder of a multi-segment id is also caught.
            Path fixedSymlink = firstSymlinkBetween(physicalNamespace, fixedRoot);
            if (fixedSymlink != null) {
                // Files.exists follows links and returns false for a dangling one, so
                // isSymbolicLink is added to report a broken link as present.
                return blocked(
                        "fixed_root_symlink",
                        Files.exists(fixedRoot)
                                || Files.isSymbolicLink(fixedRoot),
                        false,
                        false,
                        false,
                        0,
                        0,
                        0,
                        true,
                        fixedSymlink.toString());
            }
            // Reset leftovers named ".<id>.wdl-reset-old-..." beside the fixed root mean a reset
            // stopped midway; discovery cannot pick an authority from that, so it blocks.
            if (hasQuarantineEvidence(physicalNamespace, id)) {
                return blocked(
                        "recovery_artifact_without_exact_authority",
                        Files.exists(fixedRoot),
                        false,
                        false,
                        false,
                        0,
                        0,
                        0,
                        false,
                        "fixed-root quarantine authority exists without exact lifecycle state");
            }
            // A missing fixed root leaves every fixed tally false and moves straight on to the
            // canonical checks.
            if (Files.exists(fixedRoot)) {
                if (!Files.isDirectory(fixedRoot)) {
                    return blocked(
                            "unsafe_managed_layout",
                            true,
                            false,
                            false,
                            false,
                            0,
                            1,
                            0,
                            false,
                            "fixed runtime root is not a directory: " + fixedRoot);
                }
                // The root counts as owned when WorldMirror reports a complete mirror or when a
                // regular .wdl-importing marker file sits directly inside it.
                fixedOwned = WorldMirror.isComplete(fixedRoot)
                        || Files.isRegularFile(fixedRoot.resolve(".wdl-importing"));
                // The same leftover prefix is also searched for inside the fixed root, where
                // timestamp instances live.
                if (hasQuarantineEvidence(fixedRoot, id)) {
                    return blocked(
                            "recovery_artifact_without_exact_authority",
                            true,
                            fixedOwned,
                            false,
                            false,
                            0,
                            1,
                            0,
                            false,
                            "timestamp quarantine authority exists below fixed root without exact lifecycle state");
                }
                // The listing is copied to a list before looping; an early return from inside the
                // loop still closes the directory stream through try-with-resources.
                try (Stream<Path> children = Files.list(fixedRoot)) {
                    for (Path child : children.toList()) {
                        // Linked children are refused outright instead of being followed by the
                        // isDirectory test below.
                        if (Files.isSymbolicLink(child)) {
                            return blocked(
                                    "unsafe_managed_layout",
                                    true,
                                    fixedOwned,
                                    false,
                                    false,
                                    timestampCandidates,
                                    timestampContent,
                                    legacyCandidates,
                                    true,
                                    "fixed/timestamp child is a symbolic link: " + child);
                        }
                        String name = child.getFileName().toString();
                        // A directory counts as timestamp content only when its name is a valid
                        // instance id and the physical location built from it parses as a
                        // timestamp layout; such a child does not mark the fixed root itself as
                        // present.
                        if (Files.isDirectory(child)
                                && RuntimeDimensionIdentity.isValidInstanceId(name)) {
                            ResourceLocation candidate =
                                    RuntimeDimensionIdentity.newPhysicalLocation(id, name);
                            if (RuntimeDimensionIdentity.parse(candidate)
                                    .map(RuntimeDimensionIdentity.Parsed::isTimestampLayout)
                                    .orElse(false)) {
                                timestampCandidates++;
                                timestampContent++;
                                continue;
                            }
                        }
                        // A name that starts like a timestamp but failed the checks above is
                        // treated as a damaged instance rather than ordinary fixed content; the
                        // reported content count includes it.
                        if (looksLikeMalformedTimestamp(name)) {
                            return blocked(
                                    "malformed_timestamp_authority",
                                    true,
                                    fixedOwned,
                                    false,
                                    false,
                                    timestampCandidates,
                                    timestampContent + 1,
                                    legacyCandidates,
                                    false,
                                    child.toString());
                        }
                        // Apart from the two known markers, any ".wdl-" entry is taken as a
                        // recovery artifact that discovery has no rule for.
                        if (name.startsWith(".wdl-")
                                && !".wdl-import-source".equals(name)
                                && !".wdl-importing".equals(name)) {
                            return blocked(
                                    "recovery_artifact_without_exact_authority",
                                    true,
                                    fixedOwned,
                                    false,
                                    false,
                                    timestampCandidates,
                                    timestampContent + 1,
                                    legacyCandidates,
                                    false,
                                    child.toString());
                        }
                        // Every other child, including the two marker entries, means the fixed
                        // root holds its own data, whatever the ownership result.
                        fixedPresent = true;
                    }
                }
                // An owned root counts as present even when it is empty, so an owned but empty
                // fixed root still counts as fixed authority later.
                if (fixedOwned) {
                    fixedPresent = true;
                }
                // The proof runs only for an owned root; its failure is stored instead of returned
                // so the canonical and legacy scans still run and the unowned checks at the end
                // are reported first.
                if (fixedOwned) {
                    try {
                        RuntimeResetPathGuard.prove(
                                server,
                                info,
                                RuntimeDimensionIdentity.fixedPhysicalKey(id),
                                ".wdl-initial-authority-proof");
                    } catch (Throwable unsafeFixed) {
                        fixedUnsafeDetail = rootMessage(unsafeFixed);
                    }
                }
            }

            // The canonical root goes through the same namespace-link, containment, path-link and
            // quarantine checks as the fixed root, but its children are not listed.
            Path canonicalNamespace = dimensionsRoot.resolve("solvezo")
                    .normalize();
            if (Files.isSymbolicLink(canonicalNamespace)) {
                return blocked(
                        "managed_namespace_symlink",
                        fixedPresent,
                        fixedOwned,
                        false,
                        false,
                        timestampCandidates,
                        timestampContent,
                        legacyCandidates,
                        true,
                        canonicalNamespace.toString());
            }
            Path canonical = canonicalNamespace.resolve(id).normalize();
            if (!canonical.startsWith(canonicalNamespace)
                    || canonical.equals(canonicalNamespace)) {
                return blocked(
                        "unsafe_managed_layout",
                        fixedPresent,
                        fixedOwned,
                        false,
                        false,
                        timestampCandidates,
                        timestampContent,
                        legacyCandidates,
                        false,
                        "canonical path escaped managed namespace");
            }
            Path canonicalSymlink = firstSymlinkBetween(canonicalNamespace, canonical);
            if (canonicalSymlink != null) {
                return blocked(
                        "canonical_symlink",
                        fixedPresent,
                        fixedOwned,
                        Files.exists(canonical)
                                || Files.isSymbolicLink(canonical),
                        false,
                        timestampCandidates,
                        timestampContent,
                        legacyCandidates,
                        true,
                        canonicalSymlink.toString());
            }
            // Leftovers are searched in the folder that directly holds the canonical root, which
            // is the namespace itself for a one-segment id.
            if (hasQuarantineEvidence(canonical.getParent(), id)) {
                return blocked(
                        "recovery_artifact_without_exact_authority",
                        fixedPresent,
                        fixedOwned,
                        Files.exists(canonical),
                        false,
                        timestampCandidates,
                        timestampContent,
                        legacyCandidates,
                        false,
                        "canonical quarantine authority exists without exact lifecycle state");
            }
            // Unlike the fixed root, the canonical root is present merely by existing; a directory
            // without a complete mirror or marker stays present but unowned.
            if (Files.exists(canonical)) {
                canonicalPresent = true;
                if (!Files.isDirectory(canonical)) {
                    return blocked(
                            "unsafe_managed_layout",
                            fixedPresent,
                            fixedOwned,
                            true,
                            false,
                            timestampCandidates,
                            timestampContent,
                            legacyCandidates,
                            false,
                            "canonical runtime is not a directory: " + canonical);
                }
                canonicalOwned = WorldMirror.isComplete(canonical)
                        || Files.isRegularFile(canonical.resolve(".wdl-importing"));
                // Proof failures are deferred in the same way as for the fixed root.
                if (canonicalOwned) {
                    try {
                        RuntimeResetPathGuard.prove(
                                server,
                                info,
                                RuntimeDimensionIdentity.physicalKey(
                                        RuntimeDimensionIdentity.canonicalLocation(id)),
                                ".wdl-initial-authority-proof");
                    } catch (Throwable unsafeCanonical) {
                        canonicalUnsafeDetail = rootMessage(unsafeCanonical);
                    }
                }
            }

            // Legacy folders are searched in every namespace that isPhysicalNamespace accepts;
            // non-directory namespaces and namespaces without an <id> folder are skipped rather
            // than blocked.
            if (Files.isDirectory(dimensionsRoot)) {
                try (Stream<Path> namespaces = Files.list(dimensionsRoot)) {
                    for (Path namespacePath : namespaces.toList()) {
                        String namespace = namespacePath.getFileName().toString();
                        if (!RuntimeDimensionIdentity.isPhysicalNamespace(namespace)) {
                            continue;
                        }
                        // A linked namespace is blocked even when it holds no candidate, since
                        // following it could reach data outside the save.
                        if (Files.isSymbolicLink(namespacePath)) {
                            return blocked(
                                    "managed_namespace_symlink",
                                    fixedPresent,
                                    fixedOwned,
                                    canonicalPresent,
                                    canonicalOwned,
                                    timestampCandidates,
                                    timestampContent,
                                    legacyCandidates,
                                    true,
                                    namespacePath.toString());
                        }
                        if (!Files.isDirectory(namespacePath)) {
                            continue;
                        }
                        Path candidatePath = namespacePath.resolve(id).normalize();
                        if (!candidatePath.startsWith(namespacePath)
                                || candidatePath.equals(namespacePath)) {
                            return blocked(
                                    "unsafe_managed_layout",
                                    fixedPresent,
                                    fixedOwned,
                                    canonicalPresent,
                                    canonicalOwned,
                                    timestampCandidates,
                                    timestampContent,
                                    legacyCandidates,
                                    false,
                                    "legacy candidate escaped managed namespace");
                        }
                        Path legacySymlink = firstSymlinkBetween(namespacePath, candidatePath);
                        if (legacySymlink != null) {
                            return blocked(
                                    "unsafe_managed_layout",
                                    fixedPresent,
                                    fixedOwned,
                                    canonicalPresent,
                                    canonicalOwned,
                                    timestampCandidates,
                                    timestampContent,
                                    legacyCandidates,
                                    true,
                                    "legacy candidate path contains a symbolic link: "
                                            + legacySymlink);
                        }
                        // Leftovers are searched beside the legacy candidate, even when the
                        // candidate itself does not exist.
                        if (hasQuarantineEvidence(candidatePath.getParent(), id)) {
                            return blocked(
                                    "recovery_artifact_without_exact_authority",
                                    fixedPresent,
                                    fixedOwned,
                                    canonicalPresent,
                                    canonicalOwned,
                                    timestampCandidates,
                                    timestampContent,
                                    legacyCandidates,
                                    false,
                                    "legacy quarantine authority exists without exact lifecycle state: "
                                            + namespacePath);
                        }
                        if (!Files.exists(candidatePath)) {
                            continue;
                        }
                        if (!Files.isDirectory(candidatePath)) {
                            return blocked(
                                    "unsafe_managed_layout",
                                    fixedPresent,
                                    fixedOwned,
                                    canonicalPresent,
                                    canonicalOwned,
                                    timestampCandidates,
                                    timestampContent,
                                    legacyCandidates,
                                    false,
                                    "legacy candidate is not a directory: " + candidatePath);
                        }
                        // The candidate is described by the text "<namespace>:<id>" and parsed
                        // back through RuntimeDimensionIdentity to learn which layout that name
                        // belongs to.
                        ResourceLocation candidateLocation =
                                ResourceLocation.m_135820_(namespace + ":" + id);
                        RuntimeDimensionIdentity.Parsed parsed =
                                RuntimeDimensionIdentity.parse(candidateLocation).orElse(null);
                        // It is counted only as a legacy alpha layout with a positive generation
                        // whose parsed logical id matches exactly; any other existing folder in a
                        // physical namespace blocks discovery.
                        if (parsed != null
                                && parsed.isLegacyAlphaLayout()
                                && parsed.physicalGeneration() > 0L
                                && id.equals(parsed.logicalId())) {
                            legacyCandidates++;
                        } else {
                            return blocked(
                                    "unsafe_managed_layout",
                                    fixedPresent,
                                    fixedOwned,
                                    canonicalPresent,
                                    canonicalOwned,
                                    timestampCandidates,
                                    timestampContent,
                                    legacyCandidates,
                                    false,
                                    "malformed legacy managed candidate: " + candidatePath);
                        }
                    }
                }
            }

            // After the scans, each location kind is reduced to a yes or no; timestamp and legacy
            // authority mean at least one matching folder was counted.
            boolean fixedAuthority = fixedPresent || fixedOwned;
            boolean timestampAuthority = timestampContent > 0;
            boolean legacyAuthority = legacyCandidates > 0;
            // Fixed content without a complete mirror or import marker cannot be claimed, for
            // example a fixed root holding only a stray file.
            if (fixedAuthority && !fixedOwned) {
                return blocked(
                        "fixed_unowned",
                        true,
                        false,
                        canonicalPresent,
                        canonicalOwned,
                        timestampCandidates,
                        timestampContent,
                        legacyCandidates,
                        false,
                        fixedRoot.toString());
            }
            // The same rule applies to a canonical directory that is neither complete nor marked
            // as importing.
            if (canonicalPresent && !canonicalOwned) {
                return blocked(
                        "canonical_unowned",
                        fixedPresent,
                        fixedOwned,
                        true,
                        false,
                        timestampCandidates,
                        timestampContent,
                        legacyCandidates,
                        false,
                        canonical.toString());
            }
            // Deferred proof failures are reported only after both unowned checks, and only an
            // owned root can produce one, so this return always reports that root as present and
            // owned.
            if (fixedUnsafeDetail != null) {
                return blocked(
                        "unsafe_managed_layout",
                        true,
                        true,
                        canonicalPresent,
                        canonicalOwned,
                        timestampCandidates,
                        timestampContent,
                        legacyCandidates,
                        false,
                        fixedUnsafeDetail);
            }
            if (canonicalUnsafeDetail != null) {
                return blocked(
                        "unsafe_managed_layout",
                        fixedPresent,
                        fixedOwned,
                        true,
                        true,
                        timestampCandidates,
                        timestampContent,
                        legacyCandidates,
                        false,
                        canonicalUnsafeDetail);
            }
            // Counts how many distinct kinds hold data; an owned fixed root plus one legacy folder
            // gives 1 + 0 + 0 + 1 = 2, which is mixed authority.
            int authorityKinds = (fixedAuthority ? 1 : 0)
                    + (canonicalPresent ? 1 : 0)
                    + (timestampAuthority ? 1 : 0)
                    + (legacyAuthority ? 1 : 0);
            if (authorityKinds > 1) {
                return blocked(
                        "mixed_managed_authority",
                        fixedPresent,
                        fixedOwned,
                        canonicalPresent,
                        canonicalOwned,
                        timestampCandidates,
                        timestampContent,
                        legacyCandidates,
                        false,
                        "fixed/canonical/timestamp/legacy authorities compete without exact lifecycle state");
            }
            // Even as the only kind, timestamp instances are blocked because this discovery grants
            // no status for them.
            if (timestampAuthority) {
                return blocked(
                        "timestamp_content_without_exact_authority",
                        fixedPresent,
                        fixedOwned,
                        canonicalPresent,
                        canonicalOwned,
                        timestampCandidates,
                        timestampContent,
                        legacyCandidates,
                        false,
                        "timestamp runtime exists without exact lifecycle authority");
            }
            // A lone legacy folder is likewise blocked rather than adopted.
            if (legacyAuthority) {
                return blocked(
                        "legacy_without_exact_authority",
                        fixedPresent,
                        fixedOwned,
                        canonicalPresent,
                        canonicalOwned,
                        timestampCandidates,
                        timestampContent,
                        legacyCandidates,
                        false,
                        "legacy physical runtime exists without exact lifecycle authority");
            }
            // Reaching here means the fixed root is the only kind and is owned with a passing
            // proof, so the timestamp and legacy counts are known to be zero.
            if (fixedAuthority) {
                return new Result(
                        Status.SOLE_OWNED_FIXED,
                        "sole_owned_fixed",
                        true,
                        true,
                        false,
                        false,
                        0,
                        0,
                        0,
                        false,
                        fixedRoot.toString());
            }
            // Same reasoning for a canonical root that is the only kind, owned and proven.
            if (canonicalPresent) {
                return new Result(
                        Status.SOLE_OWNED_CANONICAL,
                        "sole_owned_canonical",
                        false,
                        false,
                        true,
                        true,
                        0,
                        0,
                        0,
                        false,
                        canonical.toString());
            }
            // No location held anything, so the id has no physical runtime yet.
            return new Result(
                    Status.PRISTINE,
                    "pristine",
                    false,
                    false,
                    false,
                    false,
                    0,
                    0,
                    0,
                    false,
                    "no managed physical authority candidate");
        } catch (Throwable unsafe) {
            // Any exception, including IOException from a listing or the quarantine search, is
            // reported with the tallies gathered so far and the innermost cause's message.
            return blocked(
                    "unsafe_managed_layout",
                    fixedPresent,
                    fixedOwned,
                    canonicalPresent,
                    canonicalOwned,
                    timestampCandidates,
                    timestampContent,
                    legacyCandidates,
                    false,
                    rootMessage(unsafe));
        }
    }

    /**
     * Flags names whose first 14 characters are all digits but which isValidInstanceId rejects;
     * "12345678901234-x" is flagged unless that method accepts it, while a name with only 13
     * leading digits or any non-digit in the first 14 returns false.
     */
    private static boolean looksLikeMalformedTimestamp(String name) {
        if (name == null || name.length() < 14 || RuntimeDimensionIdentity.isValidInstanceId(name)) {
            return false;
        }
        for (int i = 0; i < 14; i++) {
            if (!Character.isDigit(name.charAt(i))) {
                return false;
            }
        }
        return true;
    }

    /**
     * Walks from root down to descendant one component at a time and returns the first symbolic
     * link found, checking root itself first; for root /a and descendant /a/b/c it tests /a, /a/b
     * and /a/b/c. A descendant outside root is returned as-is so callers treat it as a failure,
     * while null inputs return null, meaning no link was found.
     */
    private static Path firstSymlinkBetween(Path root, Path descendant) {
        if (root == null || descendant == null) {
            return null;
        }
        Path normalizedRoot = root.toAbsolutePath().normalize();
        Path normalizedDescendant = descendant.toAbsolutePath().normalize();
        if (!normalizedDescendant.startsWith(normalizedRoot)) {
            return normalizedDescendant;
        }
        Path cursor = normalizedRoot;
        if (Files.isSymbolicLink(cursor)) {
            return cursor;
        }
        for (Path part : normalizedRoot.relativize(normalizedDescendant)) {
            cursor = cursor.resolve(part);
            if (Files.isSymbolicLink(cursor)) {
                return cursor;
            }
        }
        return null;
    }

    /**
     * Reports whether the folder holds any entry whose name starts with ".<id>.wdl-reset-old-",
     * where every character of the id outside letters, digits, dot, underscore and hyphen becomes
     * "_"; the id "my world" gives the prefix ".my_world.wdl-reset-old-". A missing folder gives
     * false, and a listing failure propagates to discover's catch.
     */
    private static boolean hasQuarantineEvidence(
            Path targetParent, String logicalId) throws IOException {
        if (targetParent == null || logicalId == null || !Files.isDirectory(targetParent)) {
            return false;
        }
        String safeId = logicalId.replaceAll("[^a-zA-Z0-9._-]", "_");
        String prefix = "." + safeId + ".wdl-reset-old-";
        try (Stream<Path> children = Files.list(targetParent)) {
            return children.anyMatch(child -> child.getFileName().toString().startsWith(prefix));
        }
    }

    /**
     * Wraps every refusal in one place so each early return only supplies its reason, tallies and
     * detail.
     */
    private static Result blocked(
            String reason,
            boolean fixedPresent,
            boolean fixedOwned,
            boolean canonicalPresent,
            boolean canonicalOwned,
            int timestampCandidates,
            int timestampContent,
            int legacyCandidates,
            boolean symlink,
            String detail) {
        return new Result(
                Status.BLOCKED,
                reason,
                fixedPresent,
                fixedOwned,
                canonicalPresent,
                canonicalOwned,
                timestampCandidates,
                timestampContent,
                legacyCandidates,
                symlink,
                detail);
    }

    /**
     * A null id becomes empty rather than throwing; the fixed root locale keeps lower-casing the
     * same whatever the server's default locale.
     */
    private static String normalize(String id) {
        return id == null ? "" : id.trim().toLowerCase(Locale.ROOT);
    }

    /**
     * Follows getCause to the deepest cause, stopping when a throwable names itself as its cause,
     * and returns that cause's message, or its simple class name when the message is null or
     * blank.
     */
    private static String rootMessage(Throwable failure) {
        if (failure == null) {
            return "unknown";
        }
        Throwable cursor = failure;
        while (cursor.getCause() != null && cursor.getCause() != cursor) {
            cursor = cursor.getCause();
        }
        String message = cursor.getMessage();
        return message == null || message.isBlank()
                ? cursor.getClass().getSimpleName()
                : message;
    }
}
