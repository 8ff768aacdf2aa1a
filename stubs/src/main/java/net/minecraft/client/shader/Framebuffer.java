// Stand-in for Minecraft 1.7.10: an off-screen buffer; nothing is drawn.
package net.minecraft.client.shader;

public class Framebuffer {

    public Framebuffer(int width, int height, boolean depth) {}

    /** setFramebufferColor */
    public void func_147604_a(float r, float g, float b, float a) {}

    /** bindFramebuffer */
    public void func_147610_a(boolean viewport) {}

    /** bindFramebufferTexture */
    public void func_147612_c() {}

    /** deleteFramebuffer */
    public void func_147608_a() {}
}
