// Stand-in for Applied Energistics 2: a stack of an item or fluid type with a long size.
package appeng.api.storage.data;

import appeng.util.item.AEFluidStack;
import appeng.util.item.AEItemStack;

import net.minecraft.nbt.NBTTagCompound;

/**
 * AE2's IAEStack also carries requestable counts and a craftable flag, which this stub lacks.
 */
public interface IAEStack<StackType extends IAEStack<StackType>> {

    long getStackSize();

    StackType setStackSize(long size);

    void incStackSize(long n);

    StackType copy();

    boolean isItem();

    boolean isFluid();

    /** Same type as the other stack; sizes are ignored. */
    boolean isSameType(IAEStack<?> other);

    IAEStackType<StackType> getStackType();

    void writeToNBT(NBTTagCompound tag);

    /** writeToNBT plus the kind of stack, so fromNBTGeneric can read it back. */
    default NBTTagCompound toNBTGeneric() {
        NBTTagCompound tag = new NBTTagCompound();
        writeToNBT(tag);
        tag.func_74778_a("StackType", isItem() ? "item" : "fluid");
        return tag;
    }

    /** Reads a tag written by toNBTGeneric; null for a tag without a stack. */
    static IAEStack<?> fromNBTGeneric(NBTTagCompound tag) {
        if (tag == null || !tag.func_74764_b("StackType")) return null;
        return "fluid".equals(tag.func_74779_i("StackType")) ? AEFluidStack.loadFluidStackFromNBT(tag)
                : AEItemStack.loadItemStackFromNBT(tag);
    }
}
