// Stand-in for Minecraft 1.7.10: the client, with a display size and a font renderer; nothing is drawn.
package net.minecraft.client;

import net.minecraft.client.gui.FontRenderer;

public class Minecraft {

    private static Minecraft instance;

    /** displayWidth, displayHeight */
    public int field_71443_c = 854, field_71440_d = 480;
    /** fontRenderer */
    public FontRenderer field_71466_p = new FontRenderer();

    /** getMinecraft: the client, made on first use. */
    public static synchronized Minecraft func_71410_x() {
        if (instance == null) instance = new Minecraft();
        return instance;
    }

    /** getSystemTime: milliseconds. */
    public static long func_71386_F() {
        return System.nanoTime() / 1_000_000L;
    }
}
