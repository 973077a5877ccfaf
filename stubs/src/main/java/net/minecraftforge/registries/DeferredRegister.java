// Stand-in of the host (Minecraft / Forge) for this project: collects a mod's objects and registers them on RegisterEvent.
package net.minecraftforge.registries;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.eventbus.api.IEventBus;

public final class DeferredRegister<T> {
    /** Creation order across registries on one RegisterEvent: blocks, items, menus, creative tabs, then the rest. */
    private static final List<String> ORDER = List.of("minecraft:block", "minecraft:item", "minecraft:menu",
            "minecraft:creative_mode_tab");
    private static final Map<IEventBus, List<DeferredRegister<?>>> BY_BUS = new IdentityHashMap<>();

    private final IForgeRegistry<T> registry;
    private final String modid;
    private final Map<RegistryObject<? extends T>, Supplier<? extends T>> entries = new LinkedHashMap<>();
    private boolean created;

    private DeferredRegister(IForgeRegistry<T> registry, String modid) {
        this.registry = registry;
        this.modid = modid;
    }

    public static <B> DeferredRegister<B> create(IForgeRegistry<B> registry, String modid) {
        return new DeferredRegister<>(registry, modid);
    }

    public static <B> DeferredRegister<B> create(ResourceKey<? extends Registry<B>> key, String modid) {
        return new DeferredRegister<>(ForgeRegistries.<B>byName(key.m_135782_()), modid);
    }

    public <I extends T> RegistryObject<I> register(String name, Supplier<? extends I> supplier) {
        if (created) throw new IllegalStateException("Cannot register new entries to DeferredRegister after RegisterEvent has been fired.");
        ResourceLocation id = new ResourceLocation(modid, name);
        for (RegistryObject<? extends T> existing : entries.keySet()) {
            if (existing.getId().equals(id)) throw new IllegalArgumentException("Duplicate registration " + name);
        }
        RegistryObject<I> handle = new RegistryObject<>(id);
        entries.put(handle, supplier);
        return handle;
    }

    /** Adds this register to the bus; on RegisterEvent every register of that bus creates its objects (once). */
    public void register(IEventBus bus) {
        synchronized (BY_BUS) {
            List<DeferredRegister<?>> list = BY_BUS.get(bus);
            if (list == null) {
                List<DeferredRegister<?>> created = new ArrayList<>();
                BY_BUS.put(bus, created);
                // One listener per bus creates every register of that bus on the first
                // RegisterEvent, sorted by ORDER; Forge fires RegisterEvent once for each
                // registry, and each register fills only its own registry on that event.
                bus.addListener(RegisterEvent.class, event -> createAll(created));
                list = created;
            }
            if (!list.contains(this)) list.add(this);
        }
    }

    private static void createAll(List<DeferredRegister<?>> registers) {
        List<DeferredRegister<?>> sorted = new ArrayList<>(registers);
        sorted.sort(Comparator.comparingInt(DeferredRegister::rank));
        for (DeferredRegister<?> register : sorted) register.createObjects();
    }

    private int rank() {
        int i = ORDER.indexOf(registry.getRegistryName().toString());
        return i < 0 ? ORDER.size() : i;
    }

    @SuppressWarnings("unchecked")
    private void createObjects() {
        if (created) return;
        created = true;
        for (Map.Entry<RegistryObject<? extends T>, Supplier<? extends T>> e : entries.entrySet()) {
            T value = e.getValue().get();
            if (value == null) throw new NullPointerException("Supplier for " + e.getKey().getId() + " returned null");
            registry.register(e.getKey().getId(), value);
            ((RegistryObject<T>) e.getKey()).bind(value);
        }
    }
}
