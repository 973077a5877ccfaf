package com.solvezo.wdl.admin;

import java.io.IOException;

/**
 * A lossless TOML edit that was refused. It is an IOException so candidate writers can throw it
 * through their I/O signatures; services catch it first and answer DOCUMENT_FIDELITY_UNSUPPORTED.
 */
public final class WdlLosslessTomlException extends IOException {
    public enum Reason { INVALID_UTF8, UNTERMINATED_LEXEME, AMBIGUOUS_MANAGED_SHAPE, UNSUPPORTED_MANAGED_SHAPE, OVERLAPPING_EDIT, SEMANTIC_MISMATCH }

    private final Reason reason;

    public WdlLosslessTomlException(Reason reason, String message) { super(message); this.reason = reason; }
    public WdlLosslessTomlException(Reason reason, String message, Throwable cause) { super(message, cause); this.reason = reason; }

    public Reason reason() { return reason; }
}
