// Stand-in for Minecraft 1.7.10: a screen's client, font and size; nothing is drawn.
package net.minecraft.client.gui;

import net.minecraft.client.Minecraft;

public class GuiScreen {

    /** mc */
    public Minecraft field_146297_k;
    /** fontRendererObj */
    public FontRenderer field_146289_q;
    /** width, height */
    public int field_146294_l, field_146295_m;
}
