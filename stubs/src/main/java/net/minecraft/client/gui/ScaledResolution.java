// Stand-in for Minecraft 1.7.10: the GUI size after the automatic scale (largest factor leaving at least 320x240).
package net.minecraft.client.gui;

import net.minecraft.client.Minecraft;

public class ScaledResolution {

    private final int width, height;

    public ScaledResolution(Minecraft mc, int displayWidth, int displayHeight) {
        // The mc argument is ignored, so the GUI scale option never caps the factor as it does in
        // Minecraft.
        int scale = 1;
        while (displayWidth / (scale + 1) >= 320 && displayHeight / (scale + 1) >= 240) scale++;
        width = (displayWidth + scale - 1) / scale;
        height = (displayHeight + scale - 1) / scale;
    }

    /** getScaledWidth */
    public int func_78326_a() {
        return width;
    }

    /** getScaledHeight */
    public int func_78328_b() {
        return height;
    }
}
