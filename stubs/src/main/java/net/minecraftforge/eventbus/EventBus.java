// Stand-in of the host (Minecraft / Forge) for this project: a small working event bus (one thread, registration order).
package net.minecraftforge.eventbus;

import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.eventbus.api.SubscribeEvent;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class EventBus implements IEventBus {
    private static final Pattern CAST_TARGET = Pattern.compile("cannot be cast to (?:class )?([\\w.$]+)");

    private final String name;
    private final List<Listener> listeners = new CopyOnWriteArrayList<>();
    private final List<Object> registered = new CopyOnWriteArrayList<>();

    public EventBus(String name) {
        this.name = name;
    }

    /** One listener; owner is the registered object (or null for addListener), type null until learned. */
    private static final class Listener {
        final Consumer<Event> handler;
        volatile Class<?> type;

        Listener(Object owner, Class<?> type, Consumer<Event> handler) {
            this.type = type;
            this.handler = handler;
        }
    }

    @Override
    public void register(Object target) {
        for (Object o : registered) {
            if (o == target) return;
        }
        boolean isClass = target instanceof Class<?>;
        Class<?> clazz = isClass ? (Class<?>) target : target.getClass();
        List<Listener> found = new ArrayList<>();
        for (Class<?> c = clazz; c != null && c != Object.class; c = c.getSuperclass()) {
            for (Method m : c.getDeclaredMethods()) {
                if (!m.isAnnotationPresent(SubscribeEvent.class)) continue;
                if (Modifier.isStatic(m.getModifiers()) != isClass) continue;
                if (m.getParameterCount() != 1 || !Event.class.isAssignableFrom(m.getParameterTypes()[0])) {
                    throw new IllegalArgumentException("Method " + m + " has @SubscribeEvent but does not take exactly one Event");
                }
                m.setAccessible(true);
                Object receiver = isClass ? null : target;
                found.add(new Listener(target, m.getParameterTypes()[0], event -> invoke(m, receiver, event)));
            }
            if (isClass) break;
        }
        if (found.isEmpty()) {
            throw new IllegalArgumentException(clazz.getName() + " has no @SubscribeEvent methods, but register was called anyway.");
        }
        registered.add(target);
        listeners.addAll(found);
    }

    private static void invoke(Method m, Object receiver, Event event) {
        try {
            m.invoke(receiver, event);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        } catch (InvocationTargetException e) {
            Throwable cause = e.getCause();
            if (cause instanceof RuntimeException r) throw r;
            if (cause instanceof Error err) throw err;
            throw new RuntimeException(cause);
        }
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T extends Event> void addListener(Consumer<T> listener) {
        // Forge resolves a lambda's event type when the listener is added; here the type stays
        // null and is learned during post from the lambda's cast failure.
        listeners.add(new Listener(null, null, (Consumer<Event>) listener));
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T extends Event> void addListener(Class<T> eventType, Consumer<T> listener) {
        listeners.add(new Listener(null, eventType, (Consumer<Event>) listener));
    }

    @Override
    public boolean post(Event event) {
        for (Listener l : listeners) {
            // The loop stops at the first cancel, unlike Forge, which skips only listeners not
            // marked receiveCanceled and still runs the others. Listeners also run in registration
            // order here, with no priorities.
            if (event.isCancelable() && event.isCanceled()) break;
            Class<?> type = l.type;
            if (type != null) {
                if (type.isInstance(event)) l.handler.accept(event);
                continue;
            }
            // A lambda's event type is not visible by reflection: try it, and learn the type from the
            // cast failure thrown by the lambda's own entry (the top frame is then this method).
            try {
                l.handler.accept(event);
            } catch (ClassCastException e) {
                StackTraceElement[] trace = e.getStackTrace();
                boolean atEntry = trace.length > 0 && trace[0].getClassName().equals(EventBus.class.getName());
                if (!atEntry) throw e;
                Matcher m = CAST_TARGET.matcher(String.valueOf(e.getMessage()));
                if (m.find()) {
                    try {
                        l.type = Class.forName(m.group(1), false, event.getClass().getClassLoader());
                    } catch (ClassNotFoundException | LinkageError ignored) {
                        // keep trying this listener by cast
                    }
                }
            }
        }
        return event.isCancelable() && event.isCanceled();
    }

    @Override
    public String toString() {
        return "EventBus[" + name + "]";
    }
}
