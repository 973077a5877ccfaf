/*
 * Carries the outcome of a Common mutation for one container and section: a result code, a new
 * revision, an impact mask and a list of validation issues, each a field id and a code id. The
 * constructor turns a null revision into "" and a null list into an empty unmodifiable copy, so
 * encode never sees null for either. encode writes the issue count and then one byte pair per
 * issue. decode checks MAX_PAYLOAD_BYTES and the issue count, and requires a 64-character
 * lowercase hex revision only for SUCCESS. handle forwards the result to
 * WdlWorkbenchClientPackets.handleCommonMutationResult on the client.
 */
package com.solvezo.wdl.network;

import com.solvezo.wdl.admin.AdminCommonSection;
import com.solvezo.wdl.admin.AdminCommonValidationIssue;
import com.solvezo.wdl.admin.AdminMutationResultCode;
import com.solvezo.wdl.client.WdlWorkbenchClientPackets;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

public record WorkbenchCommonMutationResult(
        int containerId,
        AdminCommonSection section,
        AdminMutationResultCode resultCode,
        String newRevision,
        int impactMask,
        List<AdminCommonValidationIssue> validationIssues
) {

    public static final int MAX_PAYLOAD_BYTES = 4096;
    public static final int MAX_VALIDATION_ISSUES = 16;

    public WorkbenchCommonMutationResult {
        newRevision = newRevision == null ? "" : newRevision;
        // List.copyOf gives an unmodifiable copy, so later changes to the caller's list do not
        // reach the record, and it throws on null elements.
        validationIssues = List.copyOf(validationIssues == null ? List.of() : validationIssues);
    }

    public static void encode(WorkbenchCommonMutationResult result, FriendlyByteBuf buffer) {
        int start = buffer.writerIndex();
        buffer.m_130130_(result.containerId);
        buffer.writeByte(result.section.networkId());
        buffer.writeByte(result.resultCode.networkId());
        buffer.m_130072_(result.newRevision, 64);
        buffer.m_130130_(result.impactMask);
        // The size is checked before the count is written, but the earlier fields are already in
        // the buffer when this throws.
        if (result.validationIssues.size() > MAX_VALIDATION_ISSUES) {
            throw new IllegalArgumentException("Too many WDL Common issues");
        }
        buffer.m_130130_(result.validationIssues.size());
        for (AdminCommonValidationIssue issue : result.validationIssues) {
            // Each issue takes two bytes, so the 16 allowed issues add 32 bytes after the count.
            buffer.writeByte(issue.field().networkId());
            buffer.writeByte(issue.code().networkId());
        }
        if (buffer.writerIndex() - start > MAX_PAYLOAD_BYTES) {
            throw new IllegalArgumentException("Oversized WDL Common result");
        }
    }

    public static WorkbenchCommonMutationResult decode(FriendlyByteBuf buffer) {
        if (buffer.readableBytes() > MAX_PAYLOAD_BYTES) {
            throw new IllegalArgumentException("Oversized WDL Common result");
        }
        int containerId = buffer.m_130242_();
        AdminCommonSection section = AdminCommonSection.fromNetworkId(buffer.readUnsignedByte()).orElseThrow();
        AdminMutationResultCode code = AdminMutationResultCode.fromNetworkId(buffer.readUnsignedByte()).orElseThrow();
        String revision = buffer.m_130136_(64);
        // Only SUCCESS must carry a 64-character hex revision; any other code accepts whatever
        // revision string was read, including an empty one.
        if (code == AdminMutationResultCode.SUCCESS && !revision.matches("[0-9a-f]{64}")) {
            throw new IllegalArgumentException("Invalid WDL Common success revision");
        }
        int impact = buffer.m_130242_();
        int count = buffer.m_130242_();
        // A count of 17 or a negative value fails here, before any issue bytes are read.
        if (count < 0 || count > MAX_VALIDATION_ISSUES) {
            throw new IllegalArgumentException("Invalid WDL Common issue count");
        }
        // Presizing by count is bounded because the count was limited to 16 above.
        List<AdminCommonValidationIssue> issues = new ArrayList<>(count);
        for (int index = 0; index < count; index++) {
            AdminCommonValidationIssue.Field field = AdminCommonValidationIssue.Field.fromNetworkId(
                    buffer.readUnsignedByte()).orElseThrow();
            AdminCommonValidationIssue.Code issueCode = AdminCommonValidationIssue.Code.fromNetworkId(
                    buffer.readUnsignedByte()).orElseThrow();
            issues.add(new AdminCommonValidationIssue(field, issueCode));
        }
        // The constructor runs again, which wraps the issue list in an unmodifiable copy.
        return new WorkbenchCommonMutationResult(containerId, section, code, revision, impact, issues);
    }

    public static void handle(WorkbenchCommonMutationResult result, Supplier<NetworkEvent.Context> context) {
        NetworkEvent.Context command = context.get();
        command.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
                () -> () -> WdlWorkbenchClientPackets.handleCommonMutationResult(result)));
        command.setPacketHandled(true);
    }
}
