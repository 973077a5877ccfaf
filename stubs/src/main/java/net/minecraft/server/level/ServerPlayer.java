// Stand-in of the host (Minecraft / Forge) for this project: a player on the server: level, game mode, respawn point, messages, menus and input.
package net.minecraft.server.level;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import com.mojang.authlib.GameProfile;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.entity.player.PlayerSetSpawnEvent;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.loading.FMLEnvironment;
import net.minecraftforge.network.NetworkEndpoints;

public class ServerPlayer extends Player {
    /** Stand-in: where every line a player receives is printed (chat, action bar, titles). */
    public static Consumer<String> messageSink = System.out::println;

    /** Stand-in: every line this player received, in order. */
    public final List<String> receivedMessages = new ArrayList<>();
    public final MinecraftServer f_8924_;
    public final ServerPlayerGameMode f_8941_;
    public ServerGamePacketListenerImpl f_8906_;
    /** Stand-in: the operator permission level (0-4). */
    public int permissionLevel;
    private ResourceKey<Level> respawnDimension = Level.f_46428_;
    private BlockPos respawnPosition;
    private float respawnAngle;
    private boolean respawnForced;
    private int containerCounter;

    public ServerPlayer(MinecraftServer server, ServerLevel level, GameProfile profile) {
        super(level, profile);
        this.f_8924_ = server;
        this.f_8941_ = new ServerPlayerGameMode(this);
        this.f_8906_ = new ServerGamePacketListenerImpl(server, this);
    }

    public ServerLevel m_284548_() {
        return (ServerLevel) m_9236_();
    }

    @Override
    public MinecraftServer m_20194_() {
        return f_8924_;
    }

    /** Stand-in: records and prints one line the player's client would show. */
    public void receiveLine(String line) {
        receivedMessages.add(line);
        messageSink.accept(line);
    }

    public void m_213846_(Component message) {
        receiveLine("[chat] " + message.getString());
    }

    @Override
    public void m_5661_(Component message, boolean actionBar) {
        receiveLine((actionBar ? "[actionbar] " : "[chat] ") + message.getString());
    }

    @Override
    public boolean m_20310_(int level) {
        return permissionLevel >= level;
    }

    @Override
    public boolean m_7500_() {
        return f_8941_.m_9290_() == GameType.CREATIVE;
    }

    @Override
    public boolean m_5833_() {
        return f_8941_.m_9290_() == GameType.SPECTATOR;
    }

    /** Posts PlayerChangeGameModeEvent; a cancelled event or an unchanged mode gives false. */
    public boolean m_143403_(GameType gameType) {
        PlayerEvent.PlayerChangeGameModeEvent event =
                new PlayerEvent.PlayerChangeGameModeEvent(this, f_8941_.m_9290_(), gameType);
        if (MinecraftForge.EVENT_BUS.post(event)) return false;
        return f_8941_.m_143473_(event.getNewGameMode());
    }

    /** Stand-in: sets the game mode without an event (login, respawn). */
    public void setGameModeSilently(GameType gameType) {
        f_8941_.m_143473_(gameType);
        gameType.m_46398_(m_150110_());
    }

    /** Same level: moves. Other level: moves the player there and posts PlayerChangedDimensionEvent. */
    public void m_8999_(ServerLevel level, double x, double y, double z, float yRot, float xRot) {
        ServerLevel from = m_284548_();
        if (from == level) {
            m_7678_(x, y, z, yRot, xRot);
            return;
        }
        from.removePlayer(this);
        setLevel(level);
        m_7678_(x, y, z, yRot, xRot);
        level.addPlayer(this);
        MinecraftForge.EVENT_BUS.post(new PlayerEvent.PlayerChangedDimensionEvent(this, from.m_46472_(), level.m_46472_()));
    }

    public ResourceKey<Level> m_8963_() {
        return respawnDimension;
    }

    public BlockPos m_8961_() {
        return respawnPosition;
    }

    public float m_8962_() {
        return respawnAngle;
    }

    public boolean m_8964_() {
        return respawnForced;
    }

    /** Posts PlayerSetSpawnEvent; unless cancelled, stores the point (a null pos clears it). */
    public void m_9158_(ResourceKey<Level> dimension, BlockPos pos, float angle, boolean forced, boolean sendMessage) {
        ResourceKey<Level> eventLevel = pos == null ? Level.f_46428_ : dimension;
        if (MinecraftForge.EVENT_BUS.post(new PlayerSetSpawnEvent(this, eventLevel, pos, forced))) return;
        if (pos != null) {
            boolean same = pos.equals(respawnPosition) && dimension.equals(respawnDimension);
            if (sendMessage && !same) m_213846_(Component.m_237115_("block.minecraft.set_spawn"));
        }
        setRespawnSilently(dimension, pos, angle, forced);
    }

    /** Stand-in: stores a respawn point without an event (respawn copies it). */
    public void setRespawnSilently(ResourceKey<Level> dimension, BlockPos pos, float angle, boolean forced) {
        if (pos == null) {
            respawnDimension = Level.f_46428_;
            respawnPosition = null;
            respawnAngle = 0.0f;
            respawnForced = false;
        } else {
            respawnDimension = dimension;
            respawnPosition = pos.m_7949_();
            respawnAngle = angle;
            respawnForced = forced;
        }
    }

    public CommandSourceStack m_20203_() {
        return new CommandSourceStack(f_8924_, m_284548_(), this, permissionLevel, m_36316_().getName());
    }

    /** Stand-in: the next container id (1..100, as the game counts). */
    public int nextContainerId() {
        containerCounter = containerCounter % 100 + 1;
        return containerCounter;
    }

    /** Stand-in: makes a menu the open one (an open one is closed first). */
    public void openMenu(AbstractContainerMenu menu) {
        if (f_36096_ != f_36095_) closeContainer();
        f_36096_ = menu;
    }

    /** Stand-in: closes the open menu as the client asked (no message back to the client). */
    public void closeContainer() {
        f_36096_.m_6877_(this);
        f_36096_ = f_36095_;
    }

    /** Closes the open menu from the server side; the client's screen is closed too. */
    @Override
    public void m_6915_() {
        boolean hadMenu = f_36096_ != f_36095_;
        closeContainer();
        if (hadMenu && FMLEnvironment.dist == Dist.CLIENT && NetworkEndpoints.isClientPlayer(this)) {
            net.minecraft.client.Minecraft minecraft = net.minecraft.client.Minecraft.m_91087_();
            minecraft.execute(() -> minecraft.m_91152_(null));
        }
    }

    /** Stand-in, one tick of the open menu: broadcast changes, close it when no longer valid. */
    public void tickMenu() {
        if (f_36096_ == f_36095_) return;
        f_36096_.m_38946_();
        if (!f_36096_.m_6875_(this)) m_6915_();
    }

    /** Stand-in, one tick of block contact: the block in the player's cell gets entityInside. */
    public void checkInsideBlocks() {
        ServerLevel level = m_284548_();
        BlockPos pos = m_20183_();
        BlockState state = level.m_8055_(pos);
        if (!state.m_60795_()) state.m_60734_().m_7892_(state, level, pos, this);
    }

    /** Stand-in input: right-click in the air with the item in that hand. */
    public InteractionResult useItem(InteractionHand hand) {
        if (m_5833_()) return InteractionResult.PASS;
        ItemStack stack = m_21120_(hand);
        if (stack.m_41619_()) return InteractionResult.PASS;
        int count = stack.m_41613_();
        InteractionResultHolder<ItemStack> result = stack.m_41720_().m_7203_(m_9236_(), this, hand);
        ItemStack after = result.m_19095_();
        if (after != stack || after.m_41613_() != count) {
            if (m_7500_() && after == stack && after.m_41613_() < count) after.m_41764_(count);
            m_21008_(hand, after.m_41619_() ? ItemStack.f_41583_ : after);
        }
        return result.m_19089_();
    }

    /** Stand-in input: right-click the top of the block at pos; main hand, then off hand. */
    public InteractionResult useItemOn(BlockPos pos) {
        InteractionResult result = InteractionResult.PASS;
        for (InteractionHand hand : InteractionHand.values()) {
            result = useItemOn(pos, hand);
            if (result.m_19077_()) return result;
        }
        return result;
    }

    /** Block's use first (unless sneaking with items in hand); if it passes, the held item's useOn. */
    public InteractionResult useItemOn(BlockPos pos, InteractionHand hand) {
        ServerLevel level = m_284548_();
        BlockHitResult hit = BlockHitResult.onTop(pos);
        ItemStack stack = m_21120_(hand);
        boolean bypassBlock = m_6144_() && (!m_21120_(InteractionHand.MAIN_HAND).m_41619_()
                || !m_21120_(InteractionHand.OFF_HAND).m_41619_());
        if (!bypassBlock && !m_5833_()) {
            BlockState state = level.m_8055_(pos);
            InteractionResult blockResult = state.m_60664_(level, this, hand, hit);
            if (blockResult.m_19077_()) return blockResult;
        }
        if (stack.m_41619_() || m_5833_()) return InteractionResult.PASS;
        int count = stack.m_41613_();
        InteractionResult itemResult = stack.m_41720_().m_6225_(new UseOnContext(this, hand, hit));
        if (m_7500_() && stack.m_41613_() < count) stack.m_41764_(count);
        return itemResult;
    }

    /** Stand-in: moves to a position in the current level. */
    @Override
    public void moveTo(double x, double y, double z) {
        super.moveTo(x, y, z);
        f_19789_ = 0.0f;
    }

    /** Stand-in: dies (the inventory is lost unless keepInventory) and respawns as a new player. */
    public ServerPlayer die() {
        if (f_36096_ != f_36095_) m_6915_();
        if (!m_284548_().m_46469_().m_46207_(GameRules.f_46133_) && !m_5833_()) {
            for (int i = 0; i < m_150109_().m_6643_(); i++) {
                ItemStack stack = m_150109_().m_8020_(i);
                if (!stack.m_41619_()) droppedItems.add(stack);
            }
            m_150109_().m_6211_();
        }
        m_21153_(0.0f);
        return f_8924_.m_6846_().respawn(this);
    }

    /** Stand-in: copies what survives a respawn from the old player (inventory and XP only when kept). */
    public void restoreFrom(ServerPlayer old, boolean keepEverything) {
        permissionLevel = old.permissionLevel;
        setGameModeSilently(old.f_8941_.m_9290_());
        setRespawnSilently(old.respawnDimension, old.respawnPosition, old.respawnAngle, old.respawnForced);
        containerCounter = old.containerCounter;
        if (keepEverything || m_284548_().m_46469_().m_46207_(GameRules.f_46133_)) {
            for (int i = 0; i < m_150109_().m_6643_(); i++) m_150109_().m_6836_(i, old.m_150109_().m_8020_(i));
            m_150109_().f_35977_ = old.m_150109_().f_35977_;
            f_36078_ = old.f_36078_;
            f_36079_ = old.f_36079_;
            f_36080_ = old.f_36080_;
        }
    }

    /** Stand-in: marks this player object as gone (after respawn or logout). */
    public void markRemoved() {
        setRemoved(true);
    }

    /** Stand-in: moves this player into a level without an event (login, respawn). */
    public void placeIn(ServerLevel level, double x, double y, double z, float yRot, float xRot) {
        if (m_9236_() instanceof ServerLevel old && old != level) old.removePlayer(this);
        setLevel(level);
        m_7678_(x, y, z, yRot, xRot);
        level.addPlayer(this);
    }
}
