// Stand-in of the host (Minecraft / Forge) for this project: the vanilla commands the launcher needs to set a scene (/give, /setblock, /fill, /tp, /gamemode).
package net.minecraft.server.commands;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.StringArgumentType;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.level.StoredBlocks;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.registries.ForgeRegistries;

/** Each command takes its arguments as one greedy string and parses them itself. */
public final class SceneCommands {
    private interface Handler {
        int run(CommandSourceStack source, String[] args) throws CommandError;
    }

    private static final class CommandError extends Exception {
        CommandError(String message) {
            super(message);
        }
    }

    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        // Unlike the game's /give, a first word starting with @ always means the running player
        // rather than an entity selector, and only one player ever receives the items.
        add(dispatcher, "give", "/give [<player>] <item> [<count>]", SceneCommands::give);
        add(dispatcher, "setblock", "/setblock <x> <y> <z> <block>", SceneCommands::setblock);
        add(dispatcher, "fill", "/fill <x1> <y1> <z1> <x2> <y2> <z2> <block>", SceneCommands::fill);
        add(dispatcher, "tp", "/tp <x> <y> <z> [<yaw> <pitch>]", SceneCommands::teleport);
        add(dispatcher, "gamemode", "/gamemode <survival|creative|adventure|spectator>", SceneCommands::gamemode);
    }

    private static void add(CommandDispatcher<CommandSourceStack> dispatcher, String name, String usage, Handler handler) {
        dispatcher.register(Commands.m_82127_(name)
                .requires(source -> source.m_6761_(2))
                .executes(ctx -> fail(ctx.getSource(), "Usage: " + usage))
                .then(Commands.m_82129_("args", StringArgumentType.greedyString())
                        .executes(ctx -> {
                            String[] args = StringArgumentType.getString(ctx, "args").trim().split("\\s+");
                            try {
                                return handler.run(ctx.getSource(), args);
                            } catch (CommandError e) {
                                return fail(ctx.getSource(), e.getMessage() + " (usage: " + usage + ")");
                            }
                        })));
    }

    private static int fail(CommandSourceStack source, String message) {
        source.m_81352_(Component.m_237113_(message));
        return 0;
    }

    private static void ok(CommandSourceStack source, String message) {
        // Feedback is plain English literal text, where the game sends translatable messages.
        source.m_288197_(() -> Component.m_237113_(message), true);
    }

    private static ServerPlayer player(CommandSourceStack source) throws CommandError {
        if (source.m_81373_() instanceof ServerPlayer player) return player;
        throw new CommandError("A player is required to run this command here");
    }

    private static int give(CommandSourceStack source, String[] args) throws CommandError {
        ServerPlayer target;
        int at = 0;
        if (args.length >= 2 && (args[0].startsWith("@") || source.m_81377_().m_6846_().m_11255_(args[0]) != null)) {
            target = args[0].startsWith("@") ? player(source) : source.m_81377_().m_6846_().m_11255_(args[0]);
            at = 1;
        } else {
            target = player(source);
        }
        if (args.length <= at || args.length > at + 2) throw new CommandError("Wrong number of arguments");
        ResourceLocation id = ResourceLocation.m_135820_(args[at]);
        Item item = id == null ? null : ForgeRegistries.ITEMS.getValue(id);
        if (item == null || new ItemStack(item).m_41619_()) throw new CommandError("Unknown item '" + args[at] + "'");
        int count = args.length > at + 1 ? integer(args[at + 1]) : 1;
        // The game caps a give at 100 full stacks of the item, which is 6400 only for items that
        // stack to 64; here every item allows 6400.
        if (count < 1 || count > 6400) throw new CommandError("Count must be between 1 and 6400");
        int left = count;
        while (left > 0) {
            ItemStack stack = new ItemStack(item, 1);
            int size = Math.min(left, stack.m_41741_());
            stack.m_41764_(size);
            left -= size;
            target.m_150109_().m_36054_(stack);
            if (!stack.m_41619_()) target.m_36176_(stack, false);
        }
        ok(source, "Gave " + count + " [" + id + "] to " + target.m_36316_().getName());
        // Returns the number of items given, where the game's /give returns the number of target
        // players.
        return count;
    }

    private static int setblock(CommandSourceStack source, String[] args) throws CommandError {
        if (args.length != 4) throw new CommandError("Wrong number of arguments");
        BlockPos pos = blockPos(source, args, 0);
        BlockState state = blockState(args[3]);
        // There is no replace, keep or destroy mode, and success is reported even if the block
        // already had this state, a case the game's /setblock reports as a failure.
        source.m_81372_().m_7731_(pos, state, 3);
        ok(source, "Changed the block at " + pos.m_123341_() + ", " + pos.m_123342_() + ", " + pos.m_123343_());
        return 1;
    }

    private static int fill(CommandSourceStack source, String[] args) throws CommandError {
        if (args.length != 7) throw new CommandError("Wrong number of arguments");
        BlockPos a = blockPos(source, args, 0);
        BlockPos b = blockPos(source, args, 3);
        BlockState state = blockState(args[6]);
        int minX = Math.min(a.m_123341_(), b.m_123341_()), maxX = Math.max(a.m_123341_(), b.m_123341_());
        int minY = Math.min(a.m_123342_(), b.m_123342_()), maxY = Math.max(a.m_123342_(), b.m_123342_());
        int minZ = Math.min(a.m_123343_(), b.m_123343_()), maxZ = Math.max(a.m_123343_(), b.m_123343_());
        long volume = (long) (maxX - minX + 1) * (maxY - minY + 1) * (maxZ - minZ + 1);
        if (volume > 32768) throw new CommandError("Too many blocks in the specified area (maximum 32768, specified " + volume + ")");
        ServerLevel level = source.m_81372_();
        for (int x = minX; x <= maxX; x++) {
            for (int y = minY; y <= maxY; y++) {
                for (int z = minZ; z <= maxZ; z++) level.m_7731_(new BlockPos(x, y, z), state, 3);
            }
        }
        ok(source, "Successfully filled " + volume + " block(s)");
        // Counts every position in the box, whereas the game's /fill reports and returns only the
        // blocks it actually changed.
        return (int) volume;
    }

    private static int teleport(CommandSourceStack source, String[] args) throws CommandError {
        if (args.length != 3 && args.length != 5) throw new CommandError("Wrong number of arguments");
        ServerPlayer player = player(source);
        double x = coordinate(args[0], player.m_20185_(), true);
        double y = coordinate(args[1], player.m_20186_(), false);
        double z = coordinate(args[2], player.m_20189_(), true);
        float yaw = args.length == 5 ? (float) coordinate(args[3], player.m_146908_(), false) : player.m_146908_();
        float pitch = args.length == 5 ? (float) coordinate(args[4], player.m_146909_(), false) : player.m_146909_();
        player.m_8999_(player.m_284548_(), x, y, z, yaw, pitch);
        player.f_19789_ = 0.0f;
        ok(source, String.format(Locale.ROOT, "Teleported %s to %.6f, %.6f, %.6f", player.m_36316_().getName(), x, y, z));
        return 1;
    }

    private static int gamemode(CommandSourceStack source, String[] args) throws CommandError {
        if (args.length != 1) throw new CommandError("Wrong number of arguments");
        GameType type = GameType.byName(args[0]);
        if (type == null) throw new CommandError("Unknown game mode '" + args[0] + "'");
        ServerPlayer player = player(source);
        if (!player.m_143403_(type)) return 0;
        String name = type.m_46405_();
        ok(source, "Set own game mode to " + Character.toUpperCase(name.charAt(0)) + name.substring(1) + " Mode");
        return 1;
    }

    private static int integer(String text) throws CommandError {
        try {
            return Integer.parseInt(text);
        } catch (NumberFormatException e) {
            throw new CommandError("Invalid integer '" + text + "'");
        }
    }

    /** A number, or ~ / ~n relative to base. Integers of x/z get +0.5 as the game does for /tp. */
    private static double coordinate(String text, double base, boolean centre) throws CommandError {
        try {
            if (text.startsWith("~")) return base + (text.length() == 1 ? 0.0D : Double.parseDouble(text.substring(1)));
            double value = Double.parseDouble(text);
            return centre && !text.contains(".") ? value + 0.5D : value;
        } catch (NumberFormatException e) {
            throw new CommandError("Invalid coordinate '" + text + "'");
        }
    }

    private static BlockPos blockPos(CommandSourceStack source, String[] args, int at) throws CommandError {
        Entity entity = source.m_81373_();
        // Relative ~ coordinates start from the source entity's block, or from 0, 0, 0 when there
        // is no entity; the game uses the source's own position, which for the console is the
        // world spawn.
        BlockPos base = entity == null ? new BlockPos(0, 0, 0) : entity.m_20183_();
        return new BlockPos(
                (int) Math.floor(coordinate(args[at], base.m_123341_(), false)),
                (int) Math.floor(coordinate(args[at + 1], base.m_123342_(), false)),
                (int) Math.floor(coordinate(args[at + 2], base.m_123343_(), false)));
    }

    /** A block id with optional [name=value,...] properties. */
    private static BlockState blockState(String text) throws CommandError {
        String idText = text;
        String props = "";
        // Only an id and [properties] are read. The game's block argument also takes a trailing
        // {…} block entity tag and #tags, and both fail here as a bad or unknown block.
        int bracket = text.indexOf('[');
        if (bracket >= 0) {
            if (!text.endsWith("]")) throw new CommandError("Unclosed block properties in '" + text + "'");
            idText = text.substring(0, bracket);
            props = text.substring(bracket + 1, text.length() - 1);
        }
        ResourceLocation id = ResourceLocation.m_135820_(idText);
        Block block = id == null ? null : ForgeRegistries.BLOCKS.getValue(id);
        if (block == null) throw new CommandError("Unknown block type '" + idText + "'");
        Map<String, String> values = new LinkedHashMap<>();
        for (String pair : props.split(",")) {
            if (pair.isBlank()) continue;
            String[] kv = pair.split("=", 2);
            if (kv.length != 2) throw new CommandError("Bad block property '" + pair + "'");
            values.put(kv[0].trim(), kv[1].trim());
        }
        try {
            return StoredBlocks.withProperties(block, values);
        } catch (IllegalArgumentException e) {
            throw new CommandError(e.getMessage());
        }
    }
}
