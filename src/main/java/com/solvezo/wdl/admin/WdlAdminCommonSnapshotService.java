/*
 * Assembles the snapshot sent to the common-settings editor. It compares the revision the running
 * config was loaded from with the revision now on disk, re-reads common.toml from disk through the
 * parser, and adds live runtime figures from the config manager, the resident-reset policy and the
 * dimension loader. If the file can't be read, the editor state becomes SOURCE_INVALID and default
 * settings are sent.
 */
package com.solvezo.wdl.admin;

import com.electronwill.nightconfig.core.file.CommentedFileConfig;
import com.solvezo.wdl.admin.dto.CommonRuntimeSnapshotDto;
import com.solvezo.wdl.admin.dto.CommonSettingsDto;
import com.solvezo.wdl.config.WdlConfigManager;
import com.solvezo.wdl.network.WorkbenchCommonEditorSnapshot;
import com.solvezo.wdl.world.runtime.ExternalDimensionLoader;
import com.solvezo.wdl.world.runtime.ResidentResetCompatibilityPolicy;

import java.nio.file.Path;

import net.minecraft.server.MinecraftServer;

public final class WdlAdminCommonSnapshotService {
    private WdlAdminCommonSnapshotService() {
    }

    public static WorkbenchCommonEditorSnapshot build(int containerId, MinecraftServer server) {
        String loaded = WdlConfigManager.getLoadedConfigRevision();
        String disk = WdlConfigRevision.computeCurrent().orElse("");
        // IN_SYNC or DISK_CHANGED is reported only when both revisions are valid; an empty disk
        // revision from computeCurrent gives REVISION_UNAVAILABLE.
        AdminSyncState sync = WdlConfigRevision.isValidRevision(loaded) && WdlConfigRevision.isValidRevision(disk)
                ? (loaded.equals(disk) ? AdminSyncState.IN_SYNC : AdminSyncState.DISK_CHANGED) : AdminSyncState.REVISION_UNAVAILABLE;
        // These defaults and empty masks remain in place if loading the file throws before parse
        // returns.
        CommonSettingsDto settings = WdlAdminCommonConfigParser.defaults(0L);
        long legacy = 0L;
        long normalized = 0L;
        AdminCommonEditorState editorState = AdminCommonEditorState.EDITABLE;
        Path common = WdlConfigManager.getConfigDir().resolve("common.toml");
        // The file is opened and closed on each call, so the editor sees disk contents, which may
        // differ from the loaded settings.
        try (CommentedFileConfig config = CommentedFileConfig.builder(common).sync().build()) {
            config.load();
            WdlAdminCommonConfigParser.ParseResult parsed = WdlAdminCommonConfigParser.parse(config);
            settings = parsed.settings();
            legacy = parsed.legacyFallbackMask();
            normalized = parsed.normalizedSourceMask();
            if (!parsed.sourceValid()) editorState = AdminCommonEditorState.SOURCE_INVALID;
        } catch (RuntimeException ex) {
            editorState = AdminCommonEditorState.SOURCE_INVALID;
        }
        // These values come from the running state rather than the file, so the editor can show
        // them next to the disk settings.
        CommonRuntimeSnapshotDto runtime = new CommonRuntimeSnapshotDto(
                WdlConfigManager.getAdvancedDimensionIgniterDurability(), ResidentResetCompatibilityPolicy.configuredForce(),
                ResidentResetCompatibilityPolicy.isEffective(), ResidentResetCompatibilityPolicy.reason().ordinal(),
                ResidentResetCompatibilityPolicy.retiredGenerationLimit(),
                ResidentResetCompatibilityPolicy.autoTriggers().contains("valkyrienskies"),
                ExternalDimensionLoader.getLoadedWorlds().size(), ExternalDimensionLoader.getStagedWorlds().size());
        return new WorkbenchCommonEditorSnapshot(containerId, loaded, sync, WdlAdminRecoveryState.state(), editorState,
                settings, legacy, normalized, runtime);
    }
}
