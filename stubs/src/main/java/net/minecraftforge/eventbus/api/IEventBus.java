// Stand-in of the host (Minecraft / Forge) for this project: the event bus interface.
package net.minecraftforge.eventbus.api;

import java.util.function.Consumer;

public interface IEventBus {
    /** A Class registers its static @SubscribeEvent methods; an instance its instance ones. */
    void register(Object target);

    <T extends Event> void addListener(Consumer<T> listener);

    <T extends Event> void addListener(Class<T> eventType, Consumer<T> listener);

    /** Runs the listeners of the event's type; returns whether the event ended canceled. */
    boolean post(Event event);
}
