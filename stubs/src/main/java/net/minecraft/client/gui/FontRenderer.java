// Stand-in for Minecraft 1.7.10: measures text in a fixed-width font (6 pixels a character, formatting codes take none).
package net.minecraft.client.gui;

public class FontRenderer {

    /** getStringWidth */
    public int func_78256_a(String text) {
        if (text == null) return 0;
        int w = 0;
        // Every character counts 6 pixels; Minecraft's renderer looks up each glyph's own width.
        for (int i = 0; i < text.length(); i++) {
            if (text.charAt(i) == '\u00a7' && i + 1 < text.length()) i++;
            else w += 6;
        }
        return w;
    }
}
