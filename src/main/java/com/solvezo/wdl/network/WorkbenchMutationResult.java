/*
 * Carries the server's answer to one WDL mutation back to the client. encode writes the fields in
 * a fixed order, and decode reads them in that same order, rejecting unknown ids and out-of-range
 * values. handle queues the decoded message onto the main thread, where only the client dist
 * passes it to WdlWorkbenchClientPackets.handleMutationResult. The compact constructor turns nulls
 * into empty values, so encode never meets a null string or list. Both directions enforce
 * MAX_PAYLOAD_BYTES and MAX_VALIDATION_ISSUES.
 */
package com.solvezo.wdl.network;

import com.solvezo.wdl.admin.AdminMutationOperation;
import com.solvezo.wdl.admin.AdminMutationResultCode;
import com.solvezo.wdl.admin.AdminValidationIssue;
import com.solvezo.wdl.client.WdlWorkbenchClientPackets;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/**
 * Server → client confirmation for one WDL mutation.
 */
public record WorkbenchMutationResult(int containerId, AdminMutationOperation operation,
        AdminMutationResultCode resultCode, String targetId, String newRevision, int targetPageIndex,
        List<AdminValidationIssue> validationIssues) {
    /**
     * Byte cap for one encoded result: encode checks it after writing, and decode checks the
     * readable bytes before reading anything.
     */
    public static final int MAX_PAYLOAD_BYTES = 8192;
    /**
     * Largest issue list either side accepts; encode throws above it, and decode rejects a larger
     * count before allocating the list.
     */
    public static final int MAX_VALIDATION_ISSUES = 16;

    /**
     * A null targetId or newRevision becomes "" and a null issue list becomes an empty one;
     * List.copyOf stores an unmodifiable copy and throws on null elements.
     */
    public WorkbenchMutationResult {
        targetId = targetId == null ? "" : targetId;
        newRevision = newRevision == null ? "" : newRevision;
        validationIssues = List.copyOf(validationIssues == null ? List.of() : validationIssues);
    }

    public static void encode(WorkbenchMutationResult message, FriendlyByteBuf buffer) {
        // The size check at the end measures only the bytes written from here, even if the buffer
        // already held data.
        int start = buffer.writerIndex();
        buffer.m_130130_(message.containerId);
        buffer.writeByte(message.operation.networkId());
        buffer.writeByte(message.resultCode.networkId());
        buffer.m_130072_(message.targetId, 128);
        buffer.m_130072_(message.newRevision, 64);
        // A negative page index goes out as 0 (for example -1 becomes 0), because decode rejects
        // negative pages.
        buffer.m_130130_(Math.max(0, message.targetPageIndex));
        // Checked before the count is written, so a list longer than decode accepts is never sent.
        if (message.validationIssues.size() > MAX_VALIDATION_ISSUES) throw new IllegalArgumentException("Too many WDL validation issues");
        buffer.m_130130_(message.validationIssues.size());
        for (AdminValidationIssue issue : message.validationIssues) {
            // Each issue takes two unsigned bytes, field id then code id; decode reads them back
            // in that order.
            buffer.writeByte(issue.field().networkId()); buffer.writeByte(issue.code().networkId());
        }
        if (buffer.writerIndex() - start > MAX_PAYLOAD_BYTES) throw new IllegalArgumentException("Oversized WDL mutation result");
    }

    public static WorkbenchMutationResult decode(FriendlyByteBuf buffer) {
        // Rejects an oversized frame before any field is parsed.
        if (buffer.readableBytes() > MAX_PAYLOAD_BYTES) throw new IllegalArgumentException("Oversized WDL mutation result");
        int containerId = buffer.m_130242_();
        // An unknown operation or result id throws instead of falling back to a default.
        AdminMutationOperation operation = AdminMutationOperation.fromNetworkId(buffer.readUnsignedByte()).orElseThrow(() -> new IllegalArgumentException("Unknown WDL mutation operation"));
        AdminMutationResultCode resultCode = AdminMutationResultCode.fromNetworkId(buffer.readUnsignedByte()).orElseThrow(() -> new IllegalArgumentException("Unknown WDL mutation result"));
        String targetId = buffer.m_130136_(128);
        String newRevision = buffer.m_130136_(64);
        // Only a SUCCESS result must carry exactly 64 lowercase hex characters; other result codes
        // may carry any revision, including the empty string.
        if (resultCode == AdminMutationResultCode.SUCCESS && !newRevision.matches("[0-9a-f]{64}")) throw new IllegalArgumentException("Invalid WDL success revision");
        int targetPageIndex = buffer.m_130242_();
        if (targetPageIndex < 0) throw new IllegalArgumentException("Negative WDL target page");
        int count = buffer.m_130242_();
        // The count is validated before the ArrayList is sized, so a hostile count cannot force a
        // large allocation.
        if (count < 0 || count > MAX_VALIDATION_ISSUES) throw new IllegalArgumentException("Invalid WDL issue count");
        List<AdminValidationIssue> issues = new ArrayList<>(count);
        for (int i = 0; i < count; i++) {
            AdminValidationIssue.Field field = AdminValidationIssue.Field.fromNetworkId(buffer.readUnsignedByte()).orElseThrow(() -> new IllegalArgumentException("Unknown WDL validation field"));
            AdminValidationIssue.Code code = AdminValidationIssue.Code.fromNetworkId(buffer.readUnsignedByte()).orElseThrow(() -> new IllegalArgumentException("Unknown WDL validation code"));
            issues.add(new AdminValidationIssue(field, code));
        }
        return new WorkbenchMutationResult(containerId, operation, resultCode, targetId, newRevision, targetPageIndex, issues);
    }

    public static void handle(WorkbenchMutationResult message, Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();
        // enqueueWork defers the call to the main thread, and DistExecutor runs the inner supplier
        // only on the client dist, so the client handler class is referenced only there.
        context.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> WdlWorkbenchClientPackets.handleMutationResult(message)));
        context.setPacketHandled(true);
    }
}
