// Stand-in for Minecraft 1.7.10: remembers the bound framebuffer; nothing is drawn.
package net.minecraft.client.renderer;

public class OpenGlHelper {

    /** the framebuffer target */
    public static int field_153198_e = 0x8D40;
    private static int bound;

    /** bindFramebuffer */
    public static void func_153171_g(int target, int framebuffer) {
        bound = framebuffer;
    }

    /** The framebuffer last bound. */
    public static int boundFramebuffer() {
        return bound;
    }
}
