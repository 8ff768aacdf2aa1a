// Stand-in for GregTech 5 Unofficial: the data written on a data orb, kept in the stack's tag.
package gregtech.common.items.behaviors;

import net.minecraft.item.ItemStack;
import net.minecraft.nbt.NBTTagCompound;

public class BehaviourDataOrb {

    public static void setDataTitle(ItemStack stack, String title) {
        tag(stack).func_74778_a("mDataTitle", title);
    }

    public static void setDataName(ItemStack stack, String name) {
        tag(stack).func_74778_a("mDataName", name);
    }

    private static NBTTagCompound tag(ItemStack stack) {
        if (!stack.func_77942_o()) stack.func_77982_d(new NBTTagCompound());
        return stack.func_77978_p();
    }
}
