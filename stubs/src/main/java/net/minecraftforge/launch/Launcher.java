// Stand-in of the host (Minecraft / Forge) for this project: the launcher that loads the mod as the game does, starts the server with one player and reads that player's input.
package net.minecraftforge.launch;

import com.electronwill.nightconfig.core.Config;
import com.electronwill.nightconfig.toml.TomlParser;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.stream.Stream;
import net.minecraft.client.Minecraft;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent;
import net.minecraftforge.fml.event.lifecycle.FMLCommonSetupEvent;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;
import net.minecraftforge.fml.loading.FMLPaths;
import net.minecraftforge.network.NetworkEndpoints;
import net.minecraftforge.registries.RegisterEvent;

public final class Launcher {
    private static final String PLAYER_NAME = "Dev";
    private static final UUID PLAYER_ID = UUID.nameUUIDFromBytes("OfflinePlayer:Dev".getBytes(StandardCharsets.UTF_8));
    private static boolean modLoaded;

    private final Path gameDir;
    private final String worldName;
    private final Consumer<String> out;
    private MinecraftServer server;
    private ServerPlayer player;

    public Launcher(Path gameDir, String worldName, Consumer<String> out) {
        this.gameDir = gameDir;
        this.worldName = worldName;
        this.out = out;
    }

    /** Arguments: [game folder (default run)] [@Mod class (default: the one whose id mods.toml names)]. */
    public static void main(String[] args) throws IOException {
        Launcher launcher = new Launcher(Path.of(args.length > 0 ? args[0] : "run"), "world", System.out::println);
        launcher.start(args.length > 1 ? args[1] : null);
        launcher.run(new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8)));
    }

    /** Loads the mod (once per process, as the game does), starts the server and logs the player in. */
    public void start(String modClassName) {
        loadMod(gameDir, modClassName);
        ServerPlayer.messageSink = out;
        CommandSourceStack.consoleSink = out;
        server = new MinecraftServer(gameDir, worldName);
        NetworkEndpoints.server = server;
        server.start();
        login();
        pump();
    }

    public MinecraftServer server() {
        return server;
    }

    public ServerPlayer player() {
        return player;
    }

    /** Reads lines until "stop" or the end of input, then stops the server. */
    public void run(BufferedReader in) throws IOException {
        String line;
        while ((line = in.readLine()) != null) {
            if (!handle(line)) return;
        }
        stop();
    }

    /** Handles one input line; false once the server has stopped. */
    public boolean handle(String line) {
        String trimmed = line.trim();
        if (trimmed.isEmpty() || trimmed.startsWith("#")) return true;
        String[] words = trimmed.split("\\s+");
        Minecraft client = Minecraft.m_91087_();
        try {
            switch (words[0]) {
                case "stop" -> {
                    stop();
                    return false;
                }
                case "tick" -> {
                    int ticks = words.length > 1 ? Integer.parseInt(words[1]) : 1;
                    for (int i = 0; i < ticks; i++) {
                        server.tickServer();
                        pump();
                    }
                }
                case "use" -> {
                    if (words.length == 4) player.useItemOn(pos(words, 1));
                    else player.useItem(InteractionHand.MAIN_HAND);
                }
                case "move" -> {
                    player.moveTo(Double.parseDouble(words[1]), Double.parseDouble(words[2]), Double.parseDouble(words[3]));
                    player.checkInsideBlocks();
                }
                case "sneak" -> player.m_20260_(words[1].equals("on"));
                case "select" -> player.m_150109_().f_35977_ = Integer.parseInt(words[1]);
                case "die" -> setPlayer(player.die());
                case "logout" -> server.getPlayerList().logout(player);
                case "login" -> login();
                case "screen" -> out.accept(client.renderScreenText());
                case "click" -> client.click(Double.parseDouble(words[1]), Double.parseDouble(words[2]));
                case "type" -> client.type(trimmed.substring(trimmed.indexOf(' ') + 1));
                case "key" -> client.key(Integer.parseInt(words[1]));
                case "scroll" -> client.scroll(Double.parseDouble(words[1]), Double.parseDouble(words[2]),
                        Double.parseDouble(words[3]));
                case "close" -> client.closeScreen();
                default -> {
                    if (!trimmed.startsWith("/")) {
                        out.accept("Unknown input: " + trimmed);
                        return true;
                    }
                    server.runCommand(player, trimmed.substring(1));
                }
            }
        } catch (RuntimeException e) {
            out.accept("Bad input '" + trimmed + "': " + e);
        }
        pump();
        return true;
    }

    public void stop() {
        server.stop();
        pump();
    }

    private void login() {
        setPlayer(server.getPlayerList().login(PLAYER_NAME, PLAYER_ID));
    }

    private void setPlayer(ServerPlayer next) {
        player = next;
        NetworkEndpoints.clientPlayer = next;
        Minecraft.m_91087_().f_91074_ = next;
    }

    /** Runs the work the server and the client queued (network messages answer each other) until both are quiet. */
    private void pump() {
        for (int i = 0; i < 8; i++) {
            server.runAllTasks();
            Minecraft.m_91087_().runAllTasks();
        }
    }

    private static BlockPos pos(String[] words, int from) {
        return new BlockPos(Integer.parseInt(words[from]), Integer.parseInt(words[from + 1]), Integer.parseInt(words[from + 2]));
    }

    /**
     * The game's part in loading the mod: the game folder, the @Mod class, the @Mod.EventBusSubscriber classes on their
     * buses, then the registry and setup events on the mod bus.
     */
    public static synchronized void loadMod(Path gameDir, String modClassName) {
        if (modLoaded) return;
        FMLPaths.setGameDir(gameDir);
        FMLPaths.CONFIGDIR.get();
        try {
            List<Class<?>> classes = modClasses();
            String modId = modId();
            Class<?> modClass = modClassName != null ? Class.forName(modClassName) : classes.stream()
                    .filter(c -> c.isAnnotationPresent(Mod.class) && c.getAnnotation(Mod.class).value().equals(modId))
                    .findFirst().orElseThrow(() -> new IllegalStateException("No @Mod class for " + modId));
            modClass.getConstructor().newInstance();
            for (Class<?> c : classes) {
                Mod.EventBusSubscriber subscriber = c.getAnnotation(Mod.EventBusSubscriber.class);
                // Subscribers are registered only when their sides include CLIENT, whatever
                // FMLEnvironment.dist holds. Forge instead checks the sides against the side it
                // runs as.
                if (subscriber != null && Arrays.asList(subscriber.value()).contains(Dist.CLIENT)) {
                    subscriber.bus().bus().get().register(c);
                }
            }
        } catch (ReflectiveOperationException | IOException | URISyntaxException e) {
            throw new IllegalStateException("Could not load the mod", e);
        }
        IEventBus modBus = FMLJavaModLoadingContext.get().getModEventBus();
        modBus.post(new RegisterEvent());
        modBus.post(new FMLCommonSetupEvent());
        // Client setup is posted even when FMLEnvironment.dist is DEDICATED_SERVER. Forge posts it
        // only on a client and posts FMLDedicatedServerSetupEvent on a dedicated server.
        modBus.post(new FMLClientSetupEvent());
        modLoaded = true;
    }

    private static String modId() throws IOException {
        try (InputStream in = Launcher.class.getResourceAsStream("/META-INF/mods.toml")) {
            if (in == null) throw new IOException("META-INF/mods.toml not found");
            Config toml = new TomlParser().parse(in);
            List<Config> mods = toml.get("mods");
            return mods.get(0).get("modId");
        }
    }

    /** Every class in the folder that holds the mod's mods.toml (the mod's own classes). */
    private static List<Class<?>> modClasses() throws IOException, URISyntaxException, ClassNotFoundException {
        URL toml = Launcher.class.getResource("/META-INF/mods.toml");
        if (toml == null || !"file".equals(toml.getProtocol())) throw new IOException("mods.toml not in a class folder");
        Path root = Path.of(toml.toURI()).getParent().getParent();
        List<Class<?>> classes = new ArrayList<>();
        try (Stream<Path> files = Files.walk(root)) {
            for (Path file : files.filter(f -> f.toString().endsWith(".class")).toList()) {
                String name = root.relativize(file).toString().replace(file.getFileSystem().getSeparator(), ".");
                classes.add(Class.forName(name.substring(0, name.length() - ".class".length()), false,
                        Launcher.class.getClassLoader()));
            }
        }
        return classes;
    }
}
