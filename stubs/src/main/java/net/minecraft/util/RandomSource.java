// Stand-in of the host (Minecraft / Forge) for this project: a source of random numbers (backed by java.util.Random).
package net.minecraft.util;

import java.util.Random;

public interface RandomSource {
    /** create: a randomly seeded source. */
    static RandomSource m_216327_() {
        return new Simple(new Random());
    }

    /** create(seed). */
    static RandomSource m_216335_(long seed) {
        return new Simple(new Random(seed));
    }

    /** nextInt(bound): 0 <= n < bound. */
    int m_188503_(int bound);

    /** nextInt. */
    int m_188502_();

    /** nextLong. */
    long m_188505_();

    /** nextDouble. */
    double m_188500_();

    /** nextBoolean. */
    boolean m_188499_();

    final class Simple implements RandomSource {
        private final Random random;

        Simple(Random random) {
            this.random = random;
        }

        @Override
        public int m_188503_(int bound) {
            return random.nextInt(bound);
        }

        @Override
        public int m_188502_() {
            return random.nextInt();
        }

        @Override
        public long m_188505_() {
            return random.nextLong();
        }

        @Override
        public double m_188500_() {
            return random.nextDouble();
        }

        @Override
        public boolean m_188499_() {
            return random.nextBoolean();
        }
    }
}
