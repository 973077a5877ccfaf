/*
 * Owns one Forge SimpleChannel for the workbench admin protocol and registers its twenty-one
 * message types, each with its encode, decode and handle methods and a fixed direction. Requests
 * go client to server through sendToServer, and snapshots, errors and results come back through
 * sendToPlayer to a single player. registerMessages must run before either send method is used,
 * and both sides must register the same classes under the same indices.
 */
package com.solvezo.wdl.network;

import com.solvezo.wdl.SolveZo;

import java.util.Optional;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkRegistry;
import net.minecraftforge.network.PacketDistributor;
import net.minecraftforge.network.simple.SimpleChannel;

public final class WdlNetwork {
    /**
     * Both sides advertise this string, and the two equals predicates accept a peer only when its
     * string is identical. Any change to a message's wire layout needs a new value here so a
     * mismatched client and server refuse to connect.
     */
    public static final String PROTOCOL_VERSION = "11";
    public static final ResourceLocation CHANNEL_ID = new ResourceLocation("solvezo", "main");
    /**
     * Created during class initialization, so the channel exists as soon as WdlNetwork is first
     * touched, before any message is registered.
     */
    private static final SimpleChannel CHANNEL = NetworkRegistry.newSimpleChannel(
            CHANNEL_ID,
            () -> PROTOCOL_VERSION,
            PROTOCOL_VERSION::equals,
            PROTOCOL_VERSION::equals);
    /**
     * Read and written only inside synchronized registerMessages, so the class lock guards it.
     */
    private static boolean registered;

    private WdlNetwork() {
    }

    /**
     * A second call returns at once, so the same index is never registered twice on this channel.
     */
    public static synchronized void registerMessages() {
        if (registered) {
            return;
        }
        // Indices are the wire discriminators, and both sides run this same code so the numbering
        // matches. Inserting a message in the middle would shift every later index, which needs a
        // new PROTOCOL_VERSION. Request types are marked PLAY_TO_SERVER and reply types
        // PLAY_TO_CLIENT, so a packet arriving from the wrong side is not handled.
        CHANNEL.registerMessage(0, WorkbenchPageRequest.class,
                WorkbenchPageRequest::encode, WorkbenchPageRequest::decode,
                WorkbenchPageRequest::handle, Optional.of(NetworkDirection.PLAY_TO_SERVER));
        CHANNEL.registerMessage(1, WorkbenchPageSnapshot.class,
                WorkbenchPageSnapshot::encode, WorkbenchPageSnapshot::decode,
                WorkbenchPageSnapshot::handle, Optional.of(NetworkDirection.PLAY_TO_CLIENT));
        CHANNEL.registerMessage(2, WorkbenchError.class,
                WorkbenchError::encode, WorkbenchError::decode,
                WorkbenchError::handle, Optional.of(NetworkDirection.PLAY_TO_CLIENT));
        CHANNEL.registerMessage(3, WorkbenchDimensionEditorRequest.class,
                WorkbenchDimensionEditorRequest::encode, WorkbenchDimensionEditorRequest::decode,
                WorkbenchDimensionEditorRequest::handle, Optional.of(NetworkDirection.PLAY_TO_SERVER));
        CHANNEL.registerMessage(4, WorkbenchDimensionEditorSnapshot.class,
                WorkbenchDimensionEditorSnapshot::encode, WorkbenchDimensionEditorSnapshot::decode,
                WorkbenchDimensionEditorSnapshot::handle, Optional.of(NetworkDirection.PLAY_TO_CLIENT));
        CHANNEL.registerMessage(5, WorkbenchDimensionMutationRequest.class,
                WorkbenchDimensionMutationRequest::encode, WorkbenchDimensionMutationRequest::decode,
                WorkbenchDimensionMutationRequest::handle, Optional.of(NetworkDirection.PLAY_TO_SERVER));
        CHANNEL.registerMessage(6, WorkbenchMutationResult.class,
                WorkbenchMutationResult::encode, WorkbenchMutationResult::decode,
                WorkbenchMutationResult::handle, Optional.of(NetworkDirection.PLAY_TO_CLIENT));
        CHANNEL.registerMessage(7, WorkbenchPolicyEditorRequest.class,
                WorkbenchPolicyEditorRequest::encode, WorkbenchPolicyEditorRequest::decode,
                WorkbenchPolicyEditorRequest::handle, Optional.of(NetworkDirection.PLAY_TO_SERVER));
        CHANNEL.registerMessage(8, WorkbenchPolicyEditorSnapshot.class,
                WorkbenchPolicyEditorSnapshot::encode, WorkbenchPolicyEditorSnapshot::decode,
                WorkbenchPolicyEditorSnapshot::handle, Optional.of(NetworkDirection.PLAY_TO_CLIENT));
        CHANNEL.registerMessage(9, WorkbenchPolicyMutationRequest.class,
                WorkbenchPolicyMutationRequest::encode, WorkbenchPolicyMutationRequest::decode,
                WorkbenchPolicyMutationRequest::handle, Optional.of(NetworkDirection.PLAY_TO_SERVER));
        CHANNEL.registerMessage(10, WorkbenchGateEditorRequest.class,
                WorkbenchGateEditorRequest::encode, WorkbenchGateEditorRequest::decode,
                WorkbenchGateEditorRequest::handle, Optional.of(NetworkDirection.PLAY_TO_SERVER));
        CHANNEL.registerMessage(11, WorkbenchGateEditorSnapshot.class,
                WorkbenchGateEditorSnapshot::encode, WorkbenchGateEditorSnapshot::decode,
                WorkbenchGateEditorSnapshot::handle, Optional.of(NetworkDirection.PLAY_TO_CLIENT));
        CHANNEL.registerMessage(12, WorkbenchGateMutationRequest.class,
                WorkbenchGateMutationRequest::encode, WorkbenchGateMutationRequest::decode,
                WorkbenchGateMutationRequest::handle, Optional.of(NetworkDirection.PLAY_TO_SERVER));
        CHANNEL.registerMessage(13, WorkbenchChooserRequest.class,
                WorkbenchChooserRequest::encode, WorkbenchChooserRequest::decode,
                WorkbenchChooserRequest::handle, Optional.of(NetworkDirection.PLAY_TO_SERVER));
        CHANNEL.registerMessage(14, WorkbenchChooserSnapshot.class,
                WorkbenchChooserSnapshot::encode, WorkbenchChooserSnapshot::decode,
                WorkbenchChooserSnapshot::handle, Optional.of(NetworkDirection.PLAY_TO_CLIENT));
        CHANNEL.registerMessage(15, WorkbenchDefinitionDeleteRequest.class,
                WorkbenchDefinitionDeleteRequest::encode, WorkbenchDefinitionDeleteRequest::decode,
                WorkbenchDefinitionDeleteRequest::handle, Optional.of(NetworkDirection.PLAY_TO_SERVER));
        CHANNEL.registerMessage(16, WorkbenchDefinitionDeleteResult.class,
                WorkbenchDefinitionDeleteResult::encode, WorkbenchDefinitionDeleteResult::decode,
                WorkbenchDefinitionDeleteResult::handle, Optional.of(NetworkDirection.PLAY_TO_CLIENT));
        CHANNEL.registerMessage(17, WorkbenchCommonEditorRequest.class,
                WorkbenchCommonEditorRequest::encode, WorkbenchCommonEditorRequest::decode,
                WorkbenchCommonEditorRequest::handle, Optional.of(NetworkDirection.PLAY_TO_SERVER));
        CHANNEL.registerMessage(18, WorkbenchCommonEditorSnapshot.class,
                WorkbenchCommonEditorSnapshot::encode, WorkbenchCommonEditorSnapshot::decode,
                WorkbenchCommonEditorSnapshot::handle, Optional.of(NetworkDirection.PLAY_TO_CLIENT));
        CHANNEL.registerMessage(19, WorkbenchCommonMutationRequest.class,
                WorkbenchCommonMutationRequest::encode, WorkbenchCommonMutationRequest::decode,
                WorkbenchCommonMutationRequest::handle, Optional.of(NetworkDirection.PLAY_TO_SERVER));
        CHANNEL.registerMessage(20, WorkbenchCommonMutationResult.class,
                WorkbenchCommonMutationResult::encode, WorkbenchCommonMutationResult::decode,
                WorkbenchCommonMutationResult::handle, Optional.of(NetworkDirection.PLAY_TO_CLIENT));
        // Set only after all twenty-one registrations, so a repeat call is skipped only once the
        // full table is in place.
        registered = true;
        SolveZo.LOGGER.info("WDL admin network registered: {} protocol={}", CHANNEL_ID, PROTOCOL_VERSION);
    }

    /**
     * For client-side use; the message must be an instance of one of the classes registered above.
     */
    public static void sendToServer(Object message) {
        CHANNEL.sendToServer(message);
    }

    /**
     * PacketDistributor.PLAYER targets just this one player's connection; the lambda supplies that
     * player to the distributor.
     */
    public static void sendToPlayer(ServerPlayer player, Object message) {
        CHANNEL.send(PacketDistributor.PLAYER.with(() -> player), message);
    }
}
