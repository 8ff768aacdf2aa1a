// Stand-in for Applied Energistics 2: a crafting table that also keeps the AE stack (long size) of each slot.
// A fluid slot shows as a fluid packet.
package appeng.util.inv;

import appeng.api.storage.data.IAEFluidStack;
import appeng.api.storage.data.IAEItemStack;
import appeng.api.storage.data.IAEStack;
import appeng.util.item.AEItemStack;

import com.glodblock.github.common.item.ItemFluidPacket;

import net.minecraft.inventory.Container;
import net.minecraft.inventory.InventoryCrafting;
import net.minecraft.item.ItemStack;

public class MEInventoryCrafting extends InventoryCrafting {

    private final IAEStack<?>[] stacks;

    public MEInventoryCrafting(Container container, int width, int height) {
        super(container, width, height);
        this.stacks = new IAEStack<?>[width * height];
    }

    public IAEStack<?> getAEStackInSlot(int slot) {
        return stacks[slot];
    }

    public void setInventorySlotContents(int slot, IAEStack<?> stack) {
        stacks[slot] = stack;
        super.func_70299_a(slot, stack == null ? null
                : stack.isItem() ? ((IAEItemStack) stack).getItemStack()
                        : ItemFluidPacket.newStack((IAEFluidStack) stack));
    }

    @Override
    public void func_70299_a(int slot, ItemStack stack) {
        stacks[slot] = AEItemStack.create(stack);
        super.func_70299_a(slot, stack);
    }
}
