// Stand-in of the host (Minecraft / Forge) for this project: the online players: login, logout (saving playerdata), respawn.
package net.minecraft.server.players;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import com.mojang.authlib.GameProfile;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.core.registries.Registries;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.network.NetworkEndpoints;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * Keeps online players in a list and a UUID map, reads and writes their state as NBT files in the
 * world's playerdata folder, and swaps in a new player object on respawn. Unlike the game, only a
 * fixed subset of fields is stored, and item stacks keep just id, count and damage, so other item
 * data is lost on logout.
 */
public class PlayerList {
    private final MinecraftServer server;
    private final List<ServerPlayer> players = new CopyOnWriteArrayList<>();
    private final Map<UUID, ServerPlayer> playersByUUID = new HashMap<>();
    /** Stand-in: the op level every player gets (the launcher's player is an op). */
    public int opPermissionLevel = 4;

    public PlayerList(MinecraftServer server) {
        this.server = server;
    }

    public List<ServerPlayer> m_11314_() {
        return players;
    }

    public ServerPlayer m_11259_(UUID id) {
        return playersByUUID.get(id);
    }

    public ServerPlayer m_11255_(String name) {
        for (ServerPlayer player : players) {
            if (player.m_36316_().getName().equalsIgnoreCase(name)) return player;
        }
        return null;
    }

    /** Stand-in: logs a player in (saved state restored; a missing saved level means the overworld spawn). */
    public ServerPlayer login(String name, UUID id) {
        ServerPlayer online = playersByUUID.get(id);
        if (online != null) logout(online);
        ServerLevel overworld = server.m_129783_();
        ServerPlayer player = new ServerPlayer(server, overworld, new GameProfile(id, name));
        // Every player gets this level here, while the game gives op levels only to players on its
        // ops list.
        player.permissionLevel = opPermissionLevel;
        CompoundTag saved = readPlayerData(id);
        if (saved == null) {
            player.setGameModeSilently(server.m_129910_().m_5464_());
            // The game spreads new players around the spawn point; this stub puts them on the
            // exact spawn block centre.
            placeAtWorldSpawn(player, overworld);
        } else {
            load(player, saved);
        }
        players.add(player);
        playersByUUID.put(id, player);
        MinecraftForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedInEvent(player));
        return player;
    }

    /** Stand-in: logs a player out (event first, then its state is saved and it leaves its level). */
    public void logout(ServerPlayer player) {
        if (!players.contains(player)) return;
        MinecraftForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedOutEvent(player));
        m_11277_(player);
        if (player.f_36096_ != player.f_36095_) player.closeContainer();
        player.m_284548_().removePlayer(player);
        players.remove(player);
        playersByUUID.remove(player.m_20148_(), player);
        player.markRemoved();
    }

    /** Stand-in: logs every player out (server stop). */
    public void removeAll() {
        for (ServerPlayer player : players) logout(player);
    }

    /** New player object: Clone(new, old, death) first, then placed at the respawn point, then PlayerRespawnEvent. */
    public ServerPlayer respawn(ServerPlayer old) {
        ServerLevel overworld = server.m_129783_();
        ServerPlayer player = new ServerPlayer(server, overworld, old.m_36316_());
        player.f_8906_ = old.f_8906_;
        player.f_8906_.f_9743_ = player;
        player.restoreFrom(old, false);
        old.m_284548_().removePlayer(old);
        old.markRemoved();
        int index = players.indexOf(old);
        if (index >= 0) players.set(index, player); else players.add(player);
        playersByUUID.put(player.m_20148_(), player);
        if (NetworkEndpoints.clientPlayer == old) NetworkEndpoints.clientPlayer = player;

        MinecraftForge.EVENT_BUS.post(new PlayerEvent.Clone(player, old, true));

        BlockPos respawnPos = old.m_8961_();
        ServerLevel respawnLevel = respawnPos == null ? null : server.m_129880_(old.m_8963_());
        if (respawnLevel != null && validRespawn(respawnLevel, respawnPos, old.m_8964_())) {
            player.placeIn(respawnLevel, respawnPos.m_123341_() + 0.5D, respawnPos.m_123342_() + 0.5625D,
                    respawnPos.m_123343_() + 0.5D, old.m_8962_(), 0.0f);
        } else {
            if (respawnPos != null) player.setRespawnSilently(Level.f_46428_, null, 0.0f, false);
            placeAtWorldSpawn(player, overworld);
        }
        MinecraftForge.EVENT_BUS.post(new PlayerEvent.PlayerRespawnEvent(player, false));
        return player;
    }

    /** A bed at the point, or a forced point whose cell and the one above are free of collision. */
    private static boolean validRespawn(ServerLevel level, BlockPos pos, boolean forced) {
        BlockState state = level.m_8055_(pos);
        if (state.m_204336_(BlockTags.f_13038_)) return true;
        // A forced point needs both cells to be air here, where the game also accepts non-solid
        // blocks such as tall grass; respawn anchors are not checked.
        return forced && state.m_60795_() && level.m_8055_(pos.m_7494_()).m_60795_();
    }

    private static void placeAtWorldSpawn(ServerPlayer player, ServerLevel overworld) {
        BlockPos spawn = overworld.m_220360_();
        player.placeIn(overworld, spawn.m_123341_() + 0.5D, spawn.m_123342_(), spawn.m_123343_() + 0.5D,
                overworld.m_6106_().m_6790_(), 0.0f);
    }

    /** Writes every online player's state (server stop). */
    public void m_11302_() {
        for (ServerPlayer player : players) m_11277_(player);
    }

    /** Writes the player's state to playerdata/<uuid>.dat. */
    protected void m_11277_(ServerPlayer player) {
        File file = playerFile(player.m_20148_());
        file.getParentFile().mkdirs();
        try {
            // The game writes a temporary file, renames it, and only logs a failed save; this stub
            // writes in place and throws.
            NbtIo.m_128944_(save(player), file);
        } catch (IOException e) {
            throw new java.io.UncheckedIOException("Could not save player data " + file, e);
        }
    }

    private File playerFile(UUID id) {
        return server.m_129843_(LevelResource.f_78174_).resolve(id + ".dat").toFile();
    }

    private CompoundTag readPlayerData(UUID id) {
        File file = playerFile(id);
        if (!file.isFile()) return null;
        try {
            // A read failure throws here, where the game logs a warning and treats the player as
            // new.
            return NbtIo.m_128937_(file);
        } catch (IOException e) {
            throw new java.io.UncheckedIOException("Could not read player data " + file, e);
        }
    }

    private static CompoundTag save(ServerPlayer player) {
        CompoundTag tag = new CompoundTag();
        tag.m_128359_("Dimension", player.m_284548_().m_46472_().m_135782_().toString());
        tag.m_128347_("PosX", player.m_20185_());
        tag.m_128347_("PosY", player.m_20186_());
        tag.m_128347_("PosZ", player.m_20189_());
        tag.m_128350_("Yaw", player.m_146908_());
        tag.m_128350_("Pitch", player.m_146909_());
        tag.m_128405_("playerGameType", player.f_8941_.m_9290_().m_46392_());
        tag.m_128350_("Health", player.m_21223_());
        tag.m_128405_("foodLevel", player.m_36324_().m_38702_());
        tag.m_128405_("XpLevel", player.f_36078_);
        tag.m_128405_("XpTotal", player.f_36079_);
        tag.m_128350_("XpP", player.f_36080_);
        tag.m_128405_("SelectedItemSlot", player.m_150109_().f_35977_);
        if (player.m_8961_() != null) {
            tag.m_128359_("SpawnDimension", player.m_8963_().m_135782_().toString());
            tag.m_128405_("SpawnX", player.m_8961_().m_123341_());
            tag.m_128405_("SpawnY", player.m_8961_().m_123342_());
            tag.m_128405_("SpawnZ", player.m_8961_().m_123343_());
            tag.m_128350_("SpawnAngle", player.m_8962_());
            tag.m_128379_("SpawnForced", player.m_8964_());
        }
        ListTag inventory = new ListTag();
        for (int i = 0; i < player.m_150109_().m_6643_(); i++) {
            ItemStack stack = player.m_150109_().m_8020_(i);
            if (stack.m_41619_()) continue;
            ResourceLocation id = ForgeRegistries.ITEMS.getKey(stack.m_41720_());
            if (id == null) continue;
            CompoundTag item = new CompoundTag();
            item.m_128405_("Slot", i);
            item.m_128359_("id", id.toString());
            item.m_128405_("Count", stack.m_41613_());
            item.m_128405_("Damage", stack.m_41773_());
            inventory.add(item);
        }
        tag.m_128365_("Inventory", inventory);
        return tag;
    }

    private void load(ServerPlayer player, CompoundTag tag) {
        GameType gameType = server.m_129910_().m_5464_();
        for (GameType type : GameType.values()) {
            if (type.m_46392_() == tag.m_128451_("playerGameType")) gameType = type;
        }
        player.setGameModeSilently(gameType);
        if (tag.m_128441_("Health")) player.m_21153_(tag.m_128457_("Health"));
        if (player.m_21223_() <= 0.0f) player.m_21153_(player.m_21233_());
        if (tag.m_128441_("foodLevel")) player.m_36324_().m_38705_(tag.m_128451_("foodLevel"));
        player.f_36078_ = tag.m_128451_("XpLevel");
        player.f_36079_ = tag.m_128451_("XpTotal");
        player.f_36080_ = tag.m_128457_("XpP");
        player.m_150109_().f_35977_ = tag.m_128451_("SelectedItemSlot");
        if (tag.m_128441_("SpawnDimension")) {
            ResourceLocation spawnDim = ResourceLocation.m_135820_(tag.m_128461_("SpawnDimension"));
            if (spawnDim != null) {
                player.setRespawnSilently(ResourceKey.m_135785_(Registries.f_256858_, spawnDim),
                        new BlockPos(tag.m_128451_("SpawnX"), tag.m_128451_("SpawnY"), tag.m_128451_("SpawnZ")),
                        tag.m_128457_("SpawnAngle"), tag.m_128471_("SpawnForced"));
            }
        }
        ListTag inventory = tag.m_128437_("Inventory", 10);
        for (int i = 0; i < inventory.size(); i++) {
            CompoundTag item = inventory.m_128728_(i);
            ResourceLocation id = ResourceLocation.m_135820_(item.m_128461_("id"));
            Item value = id == null ? null : ForgeRegistries.ITEMS.getValue(id);
            if (value == null) continue;
            ItemStack stack = new ItemStack(value, item.m_128451_("Count"));
            stack.m_41721_(item.m_128451_("Damage"));
            player.m_150109_().m_6836_(item.m_128451_("Slot"), stack);
        }
        ResourceLocation dimension = ResourceLocation.m_135820_(tag.m_128461_("Dimension"));
        ServerLevel level = dimension == null ? null
                : server.m_129880_(ResourceKey.m_135785_(Registries.f_256858_, dimension));
        if (level == null) {
            placeAtWorldSpawn(player, server.m_129783_());
        } else {
            player.placeIn(level, tag.m_128459_("PosX"), tag.m_128459_("PosY"), tag.m_128459_("PosZ"),
                    tag.m_128457_("Yaw"), tag.m_128457_("Pitch"));
        }
    }
}
