// Stand-in of the host (Minecraft / Forge) for this project: an indexed message channel; every message is encoded to bytes and decoded from exactly those bytes on the other side.
package net.minecraftforge.network.simple;

import io.netty.buffer.Unpooled;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.function.BiConsumer;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.loading.FMLEnvironment;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkEndpoints;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.PacketDistributor;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SimpleChannel {
    private static final Logger LOGGER = LoggerFactory.getLogger("SimpleChannel");
    /** Largest custom payload a client may send, and a server may send. */
    public static final int MAX_SERVERBOUND_BYTES = 32767;
    public static final int MAX_CLIENTBOUND_BYTES = 1048576;

    private final ResourceLocation name;
    private final boolean versionAccepted;
    private final Map<Integer, Registration<?>> byIndex = new HashMap<>();
    private final Map<Class<?>, Registration<?>> byClass = new HashMap<>();

    public SimpleChannel(ResourceLocation name, String version, Predicate<String> clientAccepted, Predicate<String> serverAccepted) {
        this.name = name;
        this.versionAccepted = clientAccepted.test(version) && serverAccepted.test(version);
    }

    private record Registration<M>(int index, Class<M> type, BiConsumer<M, FriendlyByteBuf> encoder,
                                   Function<FriendlyByteBuf, M> decoder,
                                   BiConsumer<M, Supplier<NetworkEvent.Context>> handler,
                                   Optional<NetworkDirection> direction) {
    }

    public synchronized <M> void registerMessage(int index, Class<M> messageType, BiConsumer<M, FriendlyByteBuf> encoder,
                                                 Function<FriendlyByteBuf, M> decoder,
                                                 BiConsumer<M, Supplier<NetworkEvent.Context>> messageConsumer,
                                                 Optional<NetworkDirection> networkDirection) {
        if (index < 0 || index > 255) throw new IllegalArgumentException("Message index out of range: " + index);
        if (byIndex.containsKey(index)) throw new IllegalArgumentException("Message index " + index + " already used on " + name);
        Registration<M> r = new Registration<>(index, messageType, encoder, decoder, messageConsumer, networkDirection);
        byIndex.put(index, r);
        byClass.put(messageType, r);
    }

    /** Encodes now (encoder errors reach the caller) and queues the bytes on the server, handled as the client player. */
    public void sendToServer(Object message) {
        MinecraftServer server = NetworkEndpoints.server;
        if (server == null || NetworkEndpoints.clientPlayer == null) {
            throw new IllegalStateException("sendToServer on " + name + " without a connection to a server");
        }
        byte[] bytes = encode(message, MAX_SERVERBOUND_BYTES);
        // When the channel's predicates rejected its own version, the message is still encoded but
        // then silently dropped; Forge instead refuses the connection on a version mismatch, so a
        // send never gets this far there.
        if (!versionAccepted) return;
        server.execute(() -> receive(bytes, NetworkDirection.PLAY_TO_SERVER, NetworkEndpoints.clientPlayer));
    }

    /** Encodes now and queues the bytes on the client for each target player that is the local client's player. */
    public void send(PacketDistributor.PacketTarget target, Object message) {
        byte[] bytes = encode(message, MAX_CLIENTBOUND_BYTES);
        if (!versionAccepted) return;
        // Only the local client's player is reached, and only on the client dist; Forge sends to
        // every target player's connection, so here other players, and every target on a dedicated
        // server, get nothing.
        for (ServerPlayer player : target.players()) {
            if (FMLEnvironment.dist == Dist.CLIENT && NetworkEndpoints.isClientPlayer(player)) {
                Minecraft.m_91087_().execute(() -> receive(bytes, NetworkDirection.PLAY_TO_CLIENT, null));
            }
        }
    }

    @SuppressWarnings("unchecked")
    private synchronized byte[] encode(Object message, int maxBytes) {
        Registration<Object> r = (Registration<Object>) byClass.get(message.getClass());
        if (r == null) throw new IllegalArgumentException("Unregistered message type " + message.getClass().getName() + " on " + name);
        FriendlyByteBuf buf = new FriendlyByteBuf(Unpooled.buffer());
        buf.writeByte(r.index());
        r.encoder().accept(message, buf);
        if (buf.readableBytes() > maxBytes) {
            throw new IllegalArgumentException("Payload may not be larger than " + maxBytes + " bytes (was " + buf.readableBytes() + ")");
        }
        byte[] bytes = new byte[buf.readableBytes()];
        buf.readBytes(bytes);
        return bytes;
    }

    /** Stand-in: decodes one message from exactly these bytes and runs its handler on the receiving side. */
    @SuppressWarnings("unchecked")
    public void receive(byte[] bytes, NetworkDirection direction, ServerPlayer sender) {
        FriendlyByteBuf buf = new FriendlyByteBuf(Unpooled.wrappedBuffer(bytes));
        int index = buf.readUnsignedByte();
        Registration<Object> r;
        synchronized (this) {
            r = (Registration<Object>) byIndex.get(index);
        }
        if (r == null) {
            LOGGER.error("Received invalid discriminator byte {} on channel {}", index, name);
            return;
        }
        if (r.direction().isPresent() && r.direction().get() != direction) {
            LOGGER.error("Received invalid message {} on channel {} (wrong direction {})", r.type().getSimpleName(), name, direction);
            return;
        }
        Object message;
        try {
            message = r.decoder().apply(buf);
        } catch (RuntimeException e) {
            LOGGER.error("Failed to decode message {} on channel {}; dropped", r.type().getSimpleName(), name, e);
            return;
        }
        if (buf.readableBytes() > 0) {
            LOGGER.warn("Message {} on channel {} left {} bytes unread", r.type().getSimpleName(), name, buf.readableBytes());
        }
        NetworkEvent.Context context = new NetworkEvent.Context(direction, sender);
        r.handler().accept(message, () -> context);
    }
}
