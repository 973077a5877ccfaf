// Stand-in of the host (Minecraft / Forge) for this project: pose stack, keeping only the 2D translation.
package com.mojang.blaze3d.vertex;

import java.util.ArrayDeque;
import java.util.Deque;

public class PoseStack {
    private final Deque<float[]> stack = new ArrayDeque<>();
    private float x;
    private float y;
    private float z;

    /** pushPose */
    public void m_85836_() {
        stack.push(new float[]{x, y, z});
    }

    /** popPose */
    public void m_85849_() {
        float[] top = stack.pop();
        x = top[0];
        y = top[1];
        z = top[2];
    }

    /** translate */
    public void m_252880_(float dx, float dy, float dz) {
        x += dx;
        y += dy;
        z += dz;
    }

    public float translateX() {
        return x;
    }

    public float translateY() {
        return y;
    }
}
