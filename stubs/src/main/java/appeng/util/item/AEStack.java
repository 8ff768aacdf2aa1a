// Stand-in for Applied Energistics 2: the long size shared by item and fluid stacks.
package appeng.util.item;

import appeng.api.storage.data.IAEStack;

public abstract class AEStack<StackType extends IAEStack<StackType>> implements IAEStack<StackType> {

    private long stackSize;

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
}
