// Stand-in for GregTech 5 Unofficial: the ModularUI 2 slot widget of a pattern (nothing is drawn).
package gregtech.common.gui.modularui.util;

import com.cleanroommc.modularui.widgets.slot.ItemSlot;

import net.minecraft.item.ItemStack;

public class PatternSlot extends ItemSlot {

    /** The stack shown in the slot: the slot's own stack. */
    protected ItemStack getItemStackForRendering(ItemStack stack, boolean dragging) {
        return stack;
    }

    /** Draws the stack size over the slot. */
    protected void drawSlotAmountText(int amount, String format) {}
}
