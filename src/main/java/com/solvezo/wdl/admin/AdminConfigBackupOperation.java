/*
 * Backup operation kinds; fromMutation maps UPDATE to UPDATE and anything else, null included, to
 * CREATE, so it never yields DELETE.
 */
package com.solvezo.wdl.admin;

public enum AdminConfigBackupOperation {
    CREATE,
    UPDATE,
    DELETE;

    public static AdminConfigBackupOperation fromMutation(AdminMutationOperation operation) {
        return operation == AdminMutationOperation.UPDATE ? UPDATE : CREATE;
    }
}
