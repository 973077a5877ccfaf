/*
 * Bridges WdlWorkbenchScreen and the server on the client side. Each request and submit method
 * builds one packet from the caller's containerId and arguments and sends it through
 * WdlNetwork.sendToServer. Enum arguments become their networkId(), except where a packet takes
 * the enum itself, and null target ids and some other null strings become empty. Each handle
 * method receives one snapshot, result or error packet and passes it to the matching accept method
 * of the open screen; if some other screen or none is open, the packet is dropped. All methods are
 * static, no state is shared, and the private constructor blocks instances.
 */
package com.solvezo.wdl.client;

import com.solvezo.wdl.admin.AdminChooserKind;
import com.solvezo.wdl.admin.AdminCommonSection;
import com.solvezo.wdl.admin.AdminMutationOperation;
import com.solvezo.wdl.admin.AdminPolicyRule;
import com.solvezo.wdl.admin.AdminSection;
import com.solvezo.wdl.admin.dto.CommonSettingsDto;
import com.solvezo.wdl.admin.dto.DimensionEditableDto;
import com.solvezo.wdl.admin.dto.DimensionPolicyRuleEditableDto;
import com.solvezo.wdl.admin.dto.GateEditableDto;
import com.solvezo.wdl.network.WdlNetwork;
import com.solvezo.wdl.network.WorkbenchChooserRequest;
import com.solvezo.wdl.network.WorkbenchChooserSnapshot;
import com.solvezo.wdl.network.WorkbenchCommonEditorRequest;
import com.solvezo.wdl.network.WorkbenchCommonEditorSnapshot;
import com.solvezo.wdl.network.WorkbenchCommonMutationRequest;
import com.solvezo.wdl.network.WorkbenchCommonMutationResult;
import com.solvezo.wdl.network.WorkbenchDefinitionDeleteRequest;
import com.solvezo.wdl.network.WorkbenchDefinitionDeleteResult;
import com.solvezo.wdl.network.WorkbenchDimensionEditorRequest;
import com.solvezo.wdl.network.WorkbenchDimensionEditorSnapshot;
import com.solvezo.wdl.network.WorkbenchDimensionMutationRequest;
import com.solvezo.wdl.network.WorkbenchError;
import com.solvezo.wdl.network.WorkbenchGateEditorRequest;
import com.solvezo.wdl.network.WorkbenchGateEditorSnapshot;
import com.solvezo.wdl.network.WorkbenchGateMutationRequest;
import com.solvezo.wdl.network.WorkbenchMutationResult;
import com.solvezo.wdl.network.WorkbenchPageRequest;
import com.solvezo.wdl.network.WorkbenchPageSnapshot;
import com.solvezo.wdl.network.WorkbenchPolicyEditorRequest;
import com.solvezo.wdl.network.WorkbenchPolicyEditorSnapshot;
import com.solvezo.wdl.network.WorkbenchPolicyMutationRequest;

import net.minecraft.client.Minecraft;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

@OnlyIn(Dist.CLIENT)
public final class WdlWorkbenchClientPackets {
    private WdlWorkbenchClientPackets() {
    }

    /**
     * Sends the section as its networkId() along with pageIndex as given, with no range check on
     * this side.
     */
    public static void requestPage(int containerId, AdminSection section, int pageIndex) {
        WdlNetwork.sendToServer(new WorkbenchPageRequest(containerId, section.networkId(), pageIndex));
    }

    public static void requestDimensionEditor(int containerId, AdminMutationOperation operation,
                                              String targetId) {
        // A null targetId becomes "", so the request never carries null for that field.
        WdlNetwork.sendToServer(new WorkbenchDimensionEditorRequest(
            containerId, operation.networkId(), targetId == null ? "" : targetId));
    }

    /**
     * Only targetId is normalized here; baseRevision and dimension go into the request exactly as
     * the caller passes them.
     */
    public static void submitDimensionMutation(int containerId,
                                               AdminMutationOperation operation,
                                               String baseRevision,
                                               String targetId,
                                               DimensionEditableDto dimension) {
        WdlNetwork.sendToServer(new WorkbenchDimensionMutationRequest(
            containerId, operation.networkId(), baseRevision, targetId == null ? "" : targetId, dimension));
    }

    /**
     * The rule is sent as its networkId(), and a null targetId becomes "".
     */
    public static void requestPolicyEditor(int containerId, String targetId, AdminPolicyRule rule) {
        WdlNetwork.sendToServer(new WorkbenchPolicyEditorRequest(
            containerId, targetId == null ? "" : targetId, rule.networkId()));
    }

    /**
     * The caller's riskAcknowledged flag travels alongside the policy and rule; as with dimension
     * mutations, only targetId is normalized.
     */
    public static void submitPolicyMutation(int containerId, String baseRevision, String targetId,
                                            AdminPolicyRule rule,
                                            boolean riskAcknowledged,
                                            DimensionPolicyRuleEditableDto policy) {
        WdlNetwork.sendToServer(new WorkbenchPolicyMutationRequest(
            containerId, baseRevision, targetId == null ? "" : targetId,
            rule.networkId(), riskAcknowledged, policy));
    }

    public static void requestGateEditor(int containerId, AdminMutationOperation operation,
                                         String targetId) {
        WdlNetwork.sendToServer(new WorkbenchGateEditorRequest(
            containerId, operation.networkId(), targetId == null ? "" : targetId));
    }

    /**
     * As in submitDimensionMutation, only targetId is normalized; the gate and the
     * riskAcknowledged flag are passed through unchanged.
     */
    public static void submitGateMutation(int containerId,
                                          AdminMutationOperation operation,
                                          String baseRevision,
                                          String targetId,
                                          GateEditableDto gate,
                                          boolean riskAcknowledged) {
        WdlNetwork.sendToServer(new WorkbenchGateMutationRequest(
            containerId, operation.networkId(), baseRevision, targetId == null ? "" : targetId,
            gate, riskAcknowledged));
    }

    /**
     * Along with the kind's networkId() and the page index, the caller's requestId is sent as
     * given.
     */
    public static void requestChooser(int containerId, int requestId, AdminChooserKind kind,
                                      int pageIndex) {
        WdlNetwork.sendToServer(new WorkbenchChooserRequest(
            containerId, requestId, kind.networkId(), pageIndex));
    }

    /**
     * Turns every null string into "" and always uses the DELETE action; unlike most requests
     * here, the section enum itself is passed instead of its networkId().
     */
    public static void submitDefinitionDelete(int containerId, AdminSection section,
                                              String baseRevision, String targetId,
                                              String confirmationToken) {
        WdlNetwork.sendToServer(new WorkbenchDefinitionDeleteRequest(
            containerId, section, WorkbenchDefinitionDeleteRequest.Action.DELETE,
            baseRevision == null ? "" : baseRevision, targetId == null ? "" : targetId,
            confirmationToken == null ? "" : confirmationToken));
    }

    /**
     * The request carries only the containerId, with no section or target.
     */
    public static void requestCommonEditor(int containerId) {
        WdlNetwork.sendToServer(new WorkbenchCommonEditorRequest(containerId));
    }

    /**
     * section is passed as the enum and changedMask as given; of the strings, only a null
     * baseRevision is replaced with "".
     */
    public static void submitCommonMutation(int containerId, AdminCommonSection section,
                                            String baseRevision, long changedMask,
                                            CommonSettingsDto settings, boolean riskAcknowledged) {
        WdlNetwork.sendToServer(new WorkbenchCommonMutationRequest(
            containerId, section, baseRevision == null ? "" : baseRevision, changedMask,
            settings, riskAcknowledged));
    }

    /**
     * Every handle method follows this pattern: get the client instance through m_91087_ and
     * deliver the packet only when its f_91080_ is a WdlWorkbenchScreen, so a packet that arrives
     * after the screen has closed is silently discarded.
     */
    public static void handleSnapshot(WorkbenchPageSnapshot snapshot) {
        Minecraft minecraft = Minecraft.m_91087_();
        if (minecraft.f_91080_ instanceof WdlWorkbenchScreen screen) {
            screen.acceptSnapshot(snapshot);
        }
    }

    public static void handleEditorSnapshot(WorkbenchDimensionEditorSnapshot snapshot) {
        Minecraft minecraft = Minecraft.m_91087_();
        if (minecraft.f_91080_ instanceof WdlWorkbenchScreen screen) {
            screen.acceptEditorSnapshot(snapshot);
        }
    }

    public static void handlePolicySnapshot(WorkbenchPolicyEditorSnapshot snapshot) {
        Minecraft minecraft = Minecraft.m_91087_();
        if (minecraft.f_91080_ instanceof WdlWorkbenchScreen screen) {
            screen.acceptPolicySnapshot(snapshot);
        }
    }

    public static void handleGateSnapshot(WorkbenchGateEditorSnapshot snapshot) {
        Minecraft minecraft = Minecraft.m_91087_();
        if (minecraft.f_91080_ instanceof WdlWorkbenchScreen screen) {
            screen.acceptGateSnapshot(snapshot);
        }
    }

    public static void handleChooserSnapshot(WorkbenchChooserSnapshot snapshot) {
        Minecraft minecraft = Minecraft.m_91087_();
        if (minecraft.f_91080_ instanceof WdlWorkbenchScreen screen) {
            screen.acceptChooserSnapshot(snapshot);
        }
    }

    /**
     * A mutation result reaches the screen only while a workbench screen is open, like the
     * snapshots.
     */
    public static void handleMutationResult(WorkbenchMutationResult result) {
        Minecraft minecraft = Minecraft.m_91087_();
        if (minecraft.f_91080_ instanceof WdlWorkbenchScreen screen) {
            screen.acceptMutationResult(result);
        }
    }

    public static void handleDefinitionDeleteResult(WorkbenchDefinitionDeleteResult result) {
        Minecraft minecraft = Minecraft.m_91087_();
        if (minecraft.f_91080_ instanceof WdlWorkbenchScreen screen) {
            screen.acceptDefinitionDeleteResult(result);
        }
    }

    public static void handleCommonSnapshot(WorkbenchCommonEditorSnapshot snapshot) {
        Minecraft minecraft = Minecraft.m_91087_();
        if (minecraft.f_91080_ instanceof WdlWorkbenchScreen screen) {
            screen.acceptCommonSnapshot(snapshot);
        }
    }

    public static void handleCommonMutationResult(WorkbenchCommonMutationResult result) {
        Minecraft minecraft = Minecraft.m_91087_();
        if (minecraft.f_91080_ instanceof WdlWorkbenchScreen screen) {
            screen.acceptCommonMutationResult(result);
        }
    }

    /**
     * Errors are dropped in the same way when no workbench screen is open; this method shows them
     * nowhere else.
     */
    public static void handleError(WorkbenchError error) {
        Minecraft minecraft = Minecraft.m_91087_();
        if (minecraft.f_91080_ instanceof WdlWorkbenchScreen screen) {
            screen.acceptError(error);
        }
    }
}
