// Stand-in of the host (Minecraft / Forge) for this project: the game client (screen, task queue, text rendering and input entry points).
package net.minecraft.client;

import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.network.NetworkEndpoints;

public class Minecraft {
    /** GUI-scaled window size (a 1280x720 window at GUI scale 3); the 316..420 x 240 workbench fits. */
    public static final int GUI_WIDTH = 427;
    public static final int GUI_HEIGHT = 240;

    private static final Minecraft INSTANCE = new Minecraft();

    /** screen */
    public Screen f_91080_;
    /** player: the client's player; in this one-process stand-in it may be the server player (nothing reads it yet). */
    public Player f_91074_;
    /** font */
    public final Font f_91062_ = new Font();
    /** options */
    public final Options f_91066_ = new Options();
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();

    private Minecraft() {
    }

    /** getInstance */
    public static Minecraft m_91087_() {
        return INSTANCE;
    }

    /** Queues work for the client; runAllTasks() runs it. Safe from any thread. */
    public void execute(Runnable task) {
        tasks.add(task);
    }

    /** Runs every queued task, including tasks queued while draining. A failing task is reported and skipped. */
    public void runAllTasks() {
        Runnable task;
        while ((task = tasks.poll()) != null) {
            try {
                task.run();
            } catch (RuntimeException e) {
                System.err.println("[client] task failed: " + e);
                e.printStackTrace();
            }
        }
    }

    /** setScreen: the old screen's removed(), then the new one is initialised at the window size. */
    public void m_91152_(Screen screen) {
        Screen old = this.f_91080_;
        if (old != null) {
            old.m_7861_();
        }
        this.f_91080_ = screen;
        if (screen != null) {
            screen.m_6575_(this, GUI_WIDTH, GUI_HEIGHT);
        }
    }

    /**
     * The client closes its container screen: the screen goes away at once and the server is told (as the
     * close-container packet would) to close that menu for the client player, if it is still the open one.
     */
    public void closeContainerFromClient() {
        Screen screen = this.f_91080_;
        int containerId = screen instanceof AbstractContainerScreen<?> containerScreen
                ? containerScreen.m_6262_().f_38840_ : -1;
        m_91152_(null);
        MinecraftServer server = NetworkEndpoints.server;
        ServerPlayer player = NetworkEndpoints.clientPlayer;
        if (containerId < 0 || server == null || player == null) {
            return;
        }
        server.execute(() -> {
            if (player.f_36096_ != null && player.f_36096_ != player.f_36095_
                    && player.f_36096_.f_38840_ == containerId) {
                player.closeContainer();
            }
        });
    }

    /** Renders one frame of the current screen with the mouse at (-1, -1); the text drawn, one "x,y: text" line each. */
    public String renderScreenText() {
        return renderScreenText(-1, -1);
    }

    /** As renderScreenText(), with the mouse at (mouseX, mouseY) so hover tooltips show. */
    public String renderScreenText(int mouseX, int mouseY) {
        if (this.f_91080_ == null) {
            return "";
        }
        GuiGraphics graphics = new GuiGraphics(GUI_WIDTH, GUI_HEIGHT);
        this.f_91080_.m_88315_(graphics, mouseX, mouseY, 0.0F);
        List<String> lines = graphics.frameText();
        return String.join("\n", lines);
    }

    /** A left click (press and release) at GUI coordinates. */
    public boolean click(double x, double y) {
        Screen screen = this.f_91080_;
        if (screen == null) {
            return false;
        }
        boolean handled = screen.m_6375_(x, y, 0);
        if (this.f_91080_ == screen) {
            screen.m_6348_(x, y, 0);
        }
        return handled;
    }

    /** Types the text, one charTyped per character. */
    public void type(String text) {
        for (int i = 0; i < text.length(); i++) {
            Screen screen = this.f_91080_;
            if (screen == null) {
                return;
            }
            screen.m_5534_(text.charAt(i), 0);
        }
    }

    /** Presses a key (GLFW key code, e.g. 256 Escape, 259 Backspace, 257 Enter). */
    public boolean key(int keyCode) {
        Screen screen = this.f_91080_;
        return screen != null && screen.m_7933_(keyCode, 0, 0);
    }

    /** Turns the mouse wheel at (x, y); a negative delta scrolls down. */
    public boolean scroll(double x, double y, double delta) {
        Screen screen = this.f_91080_;
        return screen != null && screen.m_6050_(x, y, delta);
    }

    /** Closes the current screen as Escape would (onClose); a container screen also closes its menu on the server. */
    public void closeScreen() {
        if (this.f_91080_ != null) {
            this.f_91080_.m_7379_();
        }
    }
}
