// Stand-in for GregTech 5 Unofficial: GregTech's ModularUI 2 textures (nothing is drawn).
package gregtech.api.modularui2;

import com.cleanroommc.modularui.drawable.UITexture;

public final class GTGuiTextures {

    public static final UITexture BACKGROUND_TEXT_FIELD = tex("background/text_field");
    public static final UITexture BUTTON_STANDARD = tex("button/standard");
    public static final UITexture BUTTON_STANDARD_PRESSED = tex("button/standard_pressed");
    public static final UITexture OVERLAY_BUTTON_AUTOPULL_ME = tex("overlay_button/autopull_me");
    public static final UITexture OVERLAY_BUTTON_BATCH_MODE_OFF = tex("overlay_button/batch_mode_off");
    public static final UITexture OVERLAY_BUTTON_BATCH_MODE_ON = tex("overlay_button/batch_mode_on");
    public static final UITexture OVERLAY_BUTTON_CHECKMARK = tex("overlay_button/checkmark");
    public static final UITexture OVERLAY_BUTTON_CROSS = tex("overlay_button/cross");
    public static final UITexture OVERLAY_BUTTON_CYCLIC = tex("overlay_button/cyclic");
    public static final UITexture OVERLAY_BUTTON_PLUS_LARGE = tex("overlay_button/plus_large");
    public static final UITexture PICTURE_ARROW_WHITE_DOWN = tex("picture/arrow_white_down");
    public static final UITexture SLOT_FLUID_STANDARD = tex("slot/fluid");
    public static final UITexture SLOT_ITEM_STANDARD = tex("slot/item");

    private static UITexture tex(String path) {
        return new UITexture("gregtech:textures/gui/" + path + ".png");
    }
}
