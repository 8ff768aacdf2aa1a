// Stand-in for Applied Energistics 2: the long size shared by item and fluid stacks.
package appeng.util.item;

import appeng.api.storage.data.IAEStack;

import net.minecraft.nbt.NBTTagCompound;

public abstract class AEStack<StackType extends IAEStack<StackType>> implements IAEStack<StackType> {

    private long stackSize;

    AEStack(long size) {
        stackSize = size;
    }

    /** Takes the long size "Cnt" that writeToNBT adds, when the tag has one; returns s. */
    static <S extends AEStack<?>> S withSizeFromNBT(S s, NBTTagCompound tag) {
        if (s != null && tag.func_74764_b("Cnt")) s.setStackSize(tag.func_74763_f("Cnt"));
        return s;
    }

    /** The size saturated at Integer.MAX_VALUE, for a Minecraft stack. */
    int intSize() {
        return (int) Math.min(Integer.MAX_VALUE, stackSize);
    }

    @Override
    public long getStackSize() {
        return stackSize;
    }

    @Override
    @SuppressWarnings("unchecked")
    public StackType setStackSize(long size) {
        stackSize = size;
        return (StackType) this;
    }

    @Override
    public void incStackSize(long n) {
        stackSize += n;
    }

    /** Equal when of the same type, whatever the sizes. */
    @Override
    public boolean equals(Object o) {
        return o instanceof IAEStack && isSameType((IAEStack<?>) o);
    }
}
