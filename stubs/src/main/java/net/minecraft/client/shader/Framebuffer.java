// Stand-in for Minecraft 1.7.10: an off-screen buffer's size, clear colour and bound/deleted state; nothing is drawn.
package net.minecraft.client.shader;

public class Framebuffer {

    public final int width, height;
    public final boolean depth;
    public final float[] color = new float[4];
    public boolean bound, deleted;

    public Framebuffer(int width, int height, boolean depth) {
        this.width = width;
        this.height = height;
        this.depth = depth;
    }

    /** setFramebufferColor */
    public void func_147604_a(float r, float g, float b, float a) {
        color[0] = r;
        color[1] = g;
        color[2] = b;
        color[3] = a;
    }

    /** bindFramebuffer */
    public void func_147610_a(boolean viewport) {
        bound = true;
    }

    /** bindFramebufferTexture */
    public void func_147612_c() {}

    /** deleteFramebuffer */
    public void func_147608_a() {
        bound = false;
        deleted = true;
    }
}
