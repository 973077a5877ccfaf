/*
 * One scan result per configured dimension: its definition, resolved folder, status and a short
 * readable reason for that status.
 */
package com.solvezo.wdl.world;

import com.solvezo.wdl.config.DimensionDefinition;

import java.nio.file.Path;

public record ImportedWorldInfo(DimensionDefinition definition, Path worldPath, Status status, String detail) {
    public enum Status {
        READY,
        DISABLED,
        MISSING_FOLDER,
        MISSING_LEVEL_DAT,
        INVALID_PATH,
        IO_ERROR
    }
}
