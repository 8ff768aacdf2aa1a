// Stand-in for Minecraft 1.7.10: the framebuffer binding call; nothing is drawn.
package net.minecraft.client.renderer;

public class OpenGlHelper {

    /** the framebuffer target */
    public static int field_153198_e = 0x8D40;

    /** bindFramebuffer */
    public static void func_153171_g(int target, int framebuffer) {}
}
