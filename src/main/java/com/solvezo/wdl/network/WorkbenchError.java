/*
 * Tells the client that a workbench request for a given container id failed with an admin error
 * code, sent as the container id followed by the code's one-byte network id.
 */
package com.solvezo.wdl.network;

import com.solvezo.wdl.admin.AdminErrorCode;
import com.solvezo.wdl.client.WdlWorkbenchClientPackets;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

public record WorkbenchError(int containerId, AdminErrorCode code) {
    public static void encode(WorkbenchError message, FriendlyByteBuf buffer) {
        buffer.m_130130_(message.containerId);
        buffer.writeByte(message.code.networkId());
    }

    public static WorkbenchError decode(FriendlyByteBuf buffer) {
        int containerId = buffer.m_130242_();
        int rawCode = buffer.readUnsignedByte();
        // A byte with no matching code makes decode throw with the raw value in the message,
        // rather than falling back to some default code.
        AdminErrorCode code = AdminErrorCode.fromNetworkId(rawCode)
                .orElseThrow(() -> new IllegalArgumentException("Unknown WDL admin error code: " + rawCode));
        return new WorkbenchError(containerId, code);
    }

    public static void handle(WorkbenchError message, Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();
        // Handling is queued and calls the client error handler only on the client distribution.
        context.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(
                Dist.CLIENT,
                () -> () -> WdlWorkbenchClientPackets.handleError(message)));
        context.setPacketHandled(true);
    }
}
