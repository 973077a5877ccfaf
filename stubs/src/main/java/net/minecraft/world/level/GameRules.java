// Stand-in of the host (Minecraft / Forge) for this project: the level's game rules (boolean rules only).
package net.minecraft.world.level;

import java.util.HashMap;
import java.util.Map;

public class GameRules {
    public static final Key<BooleanValue> f_46140_ = new Key<>("doDaylightCycle", true);
    public static final Key<BooleanValue> f_46133_ = new Key<>("keepInventory", false);

    private final Map<String, BooleanValue> rules = new HashMap<>();

    /**
     * A value is made on first lookup from the key's default, unlike the game, which builds every
     * rule's value when GameRules is created.
     */
    public <T extends Value> T m_46170_(Key<T> key) {
        @SuppressWarnings("unchecked")
        T value = (T) rules.computeIfAbsent(key.id, id -> new BooleanValue(key.defaultValue));
        return value;
    }

    public boolean m_46207_(Key<BooleanValue> key) {
        return m_46170_(key).m_46223_();
    }

    public interface Value {
    }

    public static final class Key<T extends Value> {
        private final String id;
        private final boolean defaultValue;

        private Key(String id, boolean defaultValue) {
            this.id = id;
            this.defaultValue = defaultValue;
        }

        public String m_46328_() {
            return id;
        }

        @Override
        public String toString() {
            return id;
        }
    }

    public static final class BooleanValue implements Value {
        private boolean value;

        BooleanValue(boolean value) {
            this.value = value;
        }

        public boolean m_46223_() {
            return value;
        }

        /**
         * The server is ignored here; the game's set also runs the rule's change callback with it.
         */
        public void m_46246_(boolean value, Object server) {
            this.value = value;
        }
    }
}
