/*
 * Proves, before a reset or rotation touches disk, that the configured source folder, the physical
 * runtime target and a quarantine sibling sit exactly where the physical dimension key says and do
 * not overlap. prove parses the key and derives the expected target:
 * dimensions/wdl/<logical>/<instance> for timestamp layout, dimensions/wdl/<logical> for fixed
 * layout, otherwise dimensions/<namespace>/<logical>. It requires WorldMirror.runtimePath to match
 * that target exactly, and proveCommon then repeats the containment and overlap checks on real
 * paths after symbolic links are resolved. proveWholeTreeMutationSafe and proveFreshRotationTarget
 * run prove first and add their own checks. Every rejection is an IOException.
 */
package com.solvezo.wdl.world.runtime.reset;

import com.solvezo.wdl.world.ImportedWorldInfo;
import com.solvezo.wdl.world.runtime.DimensionKeyUtil;
import com.solvezo.wdl.world.runtime.RuntimeDimensionIdentity;
import com.solvezo.wdl.world.runtime.WorldMirror;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.stream.Stream;

import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.LevelResource;

public final class RuntimeResetPathGuard {
    private RuntimeResetPathGuard() {}

    /**
     * source is the real path when the folder exists; target and quarantine are absolute,
     * normalized lexical paths.
     */
    public record Paths(Path source, Path target, Path quarantine) {}

    public static Paths prove(MinecraftServer server, ImportedWorldInfo info, String quarantineName)
            throws IOException {
        // Uses the key built from the logical definition id as the physical key.
        return prove(server, info, DimensionKeyUtil.key(info.definition().id()), quarantineName);
    }

    /** Positive physical-target allow-list for a reset of one runtime dimension. */
    public static Paths prove(MinecraftServer server, ImportedWorldInfo info,
                              ResourceKey<Level> physicalKey, String quarantineName) throws IOException {
        // A blank quarantine name is rejected up front, because every reset needs a named sibling
        // to move the target into.
        if (server == null || info == null || physicalKey == null
                || quarantineName == null || quarantineName.isBlank()) {
            throw new IOException("missing reset path identity");
        }
        // The key must parse as a WDL physical identity; otherwise the Optional is empty and the
        // IOException carries the key.
        RuntimeDimensionIdentity.Parsed parsed = RuntimeDimensionIdentity.parse(physicalKey.m_135782_())
                .orElseThrow(() -> new IOException("target is not a WDL physical identity: "
                        + physicalKey.m_135782_()));
        // The physical key must belong to the same logical dimension as the imported world,
        // compared case-insensitively.
        if (!parsed.logicalId().equalsIgnoreCase(info.definition().id())) {
            throw new IOException("physical/logical reset identity mismatch");
        }

        Path saveRoot = server.m_129843_(LevelResource.f_78182_).toAbsolutePath().normalize();
        Path dimensionsRoot = saveRoot.resolve("dimensions").normalize();
        Path target = WorldMirror.runtimePath(server, physicalKey).toAbsolutePath().normalize();
        Path source = info.worldPath().toAbsolutePath().normalize();
        final Path managedRoot;
        final Path expectedTarget;
        // Timestamp layout example: logical id "foo" with instance id "X" expects
        // dimensions/wdl/foo/X.
        if (parsed.isTimestampLayout()) {
            managedRoot = dimensionsRoot.resolve("wdl").normalize();
            // Generation directories are instance children of the logical
            // dimension directory.
            Path logicalParent = managedRoot.resolve(parsed.logicalId()).normalize();
            expectedTarget = logicalParent.resolve(parsed.instanceId()).normalize();
            // normalize() has already collapsed any ".." in the logical id, so this prefix test
            // catches an id that climbs out of dimensions/wdl or resolves to it.
            if (!logicalParent.startsWith(managedRoot) || logicalParent.equals(managedRoot)) {
                throw new IOException("timestamp logical parent escaped managed root");
            }
            // Links are checked only down to the logical parent here; proveCommon later checks the
            // chain to the target's parent.
            rejectSymlinkChain(managedRoot, logicalParent);
        } else if (parsed.isFixedLayout()) {
            managedRoot = dimensionsRoot.resolve("wdl").normalize();
            expectedTarget = managedRoot.resolve(parsed.logicalId()).normalize();
            if (!expectedTarget.startsWith(managedRoot) || expectedTarget.equals(managedRoot)) {
                throw new IOException("fixed runtime escaped managed root");
            }
        } else {
            // Other layouts: the key's namespace directory is the managed root.
            managedRoot = dimensionsRoot.resolve(physicalKey.m_135782_().m_135827_()).normalize();
            expectedTarget = managedRoot.resolve(parsed.logicalId()).normalize();
        }
        // The quarantine is resolved beside the runtime target, not beside the source.
        Path quarantine = target.resolveSibling(quarantineName).toAbsolutePath().normalize();
        // The configured source must lie outside every managed physical
        // runtime root.
        proveSourceOutsideAllManagedRuntimeRoots(source, dimensionsRoot);
        // The path WorldMirror would use must equal the path derived from the parsed identity, so
        // a runtime path that drifted from the key is refused.
        if (!target.equals(expectedTarget)) {
            throw new IOException("runtime target does not match exact physical identity: " + target);
        }
        if (!target.startsWith(managedRoot) || target.equals(managedRoot)) {
            throw new IOException("runtime target escaped WDL-managed runtime root: " + target);
        }
        // The quarantine must share the target's parent and have a dot-prefixed name, for example
        // ".wdl-rotation-proof" next to dimensions/wdl/foo/X.
        if (!quarantine.getParent().equals(target.getParent())
                || !quarantine.getFileName().toString().startsWith(".")) {
            throw new IOException("invalid quarantine sibling: " + quarantine);
        }
        proveCommon(source, managedRoot, target, quarantine);
        return new Paths(sourceReal(source), target, quarantine);
    }

    /**
     * Like {@link #prove}, but a fixed-layout root is additionally rejected
     * when it contains symbolic-link child directories or child directories
     * that parse as timestamp-layout instances.
     */
    public static Paths proveWholeTreeMutationSafe(MinecraftServer server, ImportedWorldInfo info,
                                                   ResourceKey<Level> physicalKey,
                                                   String quarantineName) throws IOException {
        // All of prove's checks run first; the key is parsed again because prove does not return
        // the parsed identity.
        Paths paths = prove(server, info, physicalKey, quarantineName);
        RuntimeDimensionIdentity.Parsed parsed = RuntimeDimensionIdentity.parse(physicalKey.m_135782_())
                .orElseThrow(() -> new IOException("target is not a WDL physical identity"));
        // Only an existing fixed-layout root gets the extra scan; timestamp targets and missing
        // directories pass through with prove's result.
        if (parsed.isFixedLayout() && Files.isDirectory(paths.target())) {
            try (java.util.stream.Stream<Path> children = Files.list(paths.target())) {
                // Files.isDirectory follows links, so symbolic links to directories are included
                // here and rejected on the next line.
                for (Path child : children.filter(Files::isDirectory).toList()) {
                    if (Files.isSymbolicLink(child)) {
                        throw new IOException("fixed whole-root mutation blocked by symbolic-link child: " + child);
                    }
                    String name = child.getFileName().toString();
                    // Children whose names are not instance ids are ordinary
                    // world data.
                    if (!RuntimeDimensionIdentity.isValidInstanceId(name)) {
                        continue;
                    }
                    // A timestamp generation lives at dimensions/wdl/<logical>/<instance>, which
                    // is inside the fixed root dimensions/wdl/<logical>. A child that forms a
                    // valid timestamp identity would therefore be changed by any whole-root
                    // change.
                    ResourceLocation childLocation = RuntimeDimensionIdentity.newPhysicalLocation(
                            parsed.logicalId(), name);
                    if (RuntimeDimensionIdentity.parse(childLocation)
                            .map(RuntimeDimensionIdentity.Parsed::isTimestampLayout).orElse(false)) {
                        throw new IOException("fixed whole-root mutation blocked by timestamp descendant: "
                                + childLocation);
                    }
                }
            }
        }
        return paths;
    }

    public static Path proveFreshRotationTarget(MinecraftServer server, ImportedWorldInfo info,
                                                ResourceKey<Level> targetPhysicalKey) throws IOException {
        if (server == null || info == null || targetPhysicalKey == null) {
            throw new IOException("missing rotation target identity");
        }
        RuntimeDimensionIdentity.Parsed parsed = RuntimeDimensionIdentity.parse(targetPhysicalKey.m_135782_())
                .orElseThrow(() -> new IOException("rotation target is not WDL physical identity"));
        // Rotation is allowed only into a timestamp-layout identity of the same logical dimension.
        if (!parsed.logicalId().equalsIgnoreCase(info.definition().id()) || !parsed.isTimestampLayout()) {
            throw new IOException("rotation target must use Round45 timestamp layout");
        }
        // prove needs a quarantine name, so a fixed dot-prefixed placeholder satisfies that check;
        // only the proven target is used.
        Path target = prove(server, info, targetPhysicalKey, ".wdl-rotation-proof").target();
        // A rotation target has to be fresh; an existing directory at the future generation path
        // is refused rather than reused.
        if (Files.exists(target)) {
            throw new IOException("future physical target already exists: " + target);
        }
        return target;
    }

    private static void proveCommon(Path source, Path runtimeRoot, Path target, Path quarantine)
            throws IOException {
        if (Files.isSymbolicLink(runtimeRoot)) {
            throw new IOException("WDL-managed runtime root may not be a symbolic link");
        }
        Path sourceReal = sourceReal(source);
        // Nonexistent paths cannot be resolved with toRealPath, so their lexical form is compared
        // instead.
        Path runtimeRootReal = Files.exists(runtimeRoot)
                ? runtimeRoot.toRealPath() : runtimeRoot;
        // A source inside the managed root would be changed by the reset itself, so it is refused.
        if (sourceReal.startsWith(runtimeRootReal)) {
            throw new IOException("configured source folder is inside the WDL-managed runtime root");
        }
        // Existing targets/quarantines must themselves be inside the
        // managed root after filesystem links are resolved. Absolute
        // prefix checks miss a runtime parent made into a symlink.
        Path targetReal = Files.exists(target)
                ? target.toRealPath() : target;
        // The quarantine is resolved like the target, so both are compared against the real
        // managed root below.
        Path quarantineReal = Files.exists(quarantine)
                ? quarantine.toRealPath() : quarantine;
        if (Files.exists(target) && !targetReal.startsWith(runtimeRootReal)) {
            throw new IOException("runtime target escaped WDL-managed runtime root through filesystem links: "
                    + targetReal);
        }
        if (Files.exists(quarantine) && !quarantineReal.startsWith(runtimeRootReal)) {
            throw new IOException("quarantine escaped WDL-managed runtime root through filesystem links: "
                    + quarantineReal);
        }
        // Overlap is checked both ways. For example, source /a/b with target /a/b/c, or target
        // /a/b with source /a/b/c, are both rejected, and the same goes for the quarantine.
        if (sourceReal.equals(targetReal) || sourceReal.startsWith(targetReal)
                || targetReal.startsWith(sourceReal)
                || sourceReal.equals(quarantineReal) || sourceReal.startsWith(quarantineReal)
                || quarantineReal.startsWith(sourceReal)) {
            throw new IOException("source/runtime reset paths overlap");
        }
        // The real paths above already followed links, so this separately rejects a target or
        // quarantine that is itself a link.
        if (Files.isSymbolicLink(target) || Files.isSymbolicLink(quarantine)) {
            throw new IOException("runtime target/quarantine may not be symbolic links");
        }
        // No pre-existing component between the managed root and the
        // target's parent may be a symbolic link.
        rejectSymlinkChain(runtimeRoot, target.getParent());
        // This existence check comes last, so containment and overlap errors are reported first.
        if (!Files.isDirectory(source)) {
            throw new IOException("configured source folder is missing/not a directory: " + source);
        }
    }

    private static void proveSourceOutsideAllManagedRuntimeRoots(Path source, Path dimensionsRoot)
            throws IOException {
        if (source == null || dimensionsRoot == null) {
            throw new IOException("missing source/runtime root proof");
        }
        Path sourceReal = sourceReal(source);
        Path dimensionsReal = Files.exists(dimensionsRoot)
                ? dimensionsRoot.toRealPath() : dimensionsRoot;
        // A source entirely outside the dimensions root passes without further checks.
        if (!sourceReal.startsWith(dimensionsReal)) {
            return;
        }
        Path relative = dimensionsReal.relativize(sourceReal);
        // Zero remaining name components means the source is the dimensions root itself.
        if (relative.getNameCount() == 0) {
            throw new IOException("configured source folder may not be the active dimensions root");
        }
        // A source may sit under the dimensions root, but not under a
        // namespace directory that WDL manages.
        String namespace = relative.getName(0).toString();
        if (RuntimeDimensionIdentity.isManagedNamespace(namespace)) {
            throw new IOException("configured source folder is inside a WDL-managed physical runtime root");
        }
    }

    private static void rejectSymlinkChain(Path managedRoot, Path descendantParent) throws IOException {
        if (managedRoot == null || descendantParent == null) {
            throw new IOException("missing symlink proof path");
        }
        Path root = managedRoot.toAbsolutePath().normalize();
        Path parent = descendantParent.toAbsolutePath().normalize();
        // Both paths are normalized first, so a parent outside the root, including one reached
        // through "..", is refused before any filesystem access.
        if (!parent.startsWith(root)) {
            throw new IOException("symlink proof escaped managed root");
        }
        Path cursor = root;
        // Files.exists follows links, so only links whose destination exists are detected at each
        // step.
        if (Files.exists(cursor) && Files.isSymbolicLink(cursor)) {
            throw new IOException("managed root may not be a symbolic link: " + cursor);
        }
        Path relative = root.relativize(parent);
        // Each component is checked in turn: for root .../wdl and parent .../wdl/foo/bar, both
        // .../wdl/foo and .../wdl/foo/bar are tested.
        for (Path part : relative) {
            cursor = cursor.resolve(part);
            if (Files.exists(cursor) && Files.isSymbolicLink(cursor)) {
                throw new IOException("managed runtime path may not contain symbolic links: " + cursor);
            }
        }
    }

    private static Path sourceReal(Path source) throws IOException {
        // A missing source keeps its given path, so containment checks still run on it, and
        // proveCommon then rejects it as not a directory.
        return Files.exists(source) ? source.toRealPath() : source;
    }
}
