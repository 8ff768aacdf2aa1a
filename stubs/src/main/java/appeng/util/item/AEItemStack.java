// Stand-in for Applied Energistics 2: an item type (item, damage, tag) with a long size.
package appeng.util.item;

import java.util.Objects;

import appeng.api.storage.data.IAEItemStack;
import appeng.api.storage.data.IAEStack;
import appeng.api.storage.data.IAEStackType;

import net.minecraft.item.Item;
import net.minecraft.item.ItemStack;
import net.minecraft.nbt.NBTTagCompound;

public final class AEItemStack extends AEStack<IAEItemStack> implements IAEItemStack {

    /** The type, held as a private copy of size 1. */
    private final ItemStack type;

    private AEItemStack(ItemStack type, long size) {
        super(size);
        this.type = type;
    }

    /** The stack's type with its size; null for null. */
    public static AEItemStack create(ItemStack stack) {
        if (stack == null) return null;
        ItemStack type = stack.func_77946_l();
        type.field_77994_a = 1;
        return new AEItemStack(type, stack.field_77994_a);
    }

    /** Reads what writeToNBT wrote; null when the item is unknown. */
    public static AEItemStack loadItemStackFromNBT(NBTTagCompound tag) {
        return withSizeFromNBT(create(ItemStack.func_77949_a(tag)), tag);
    }

    @Override
    public void writeToNBT(NBTTagCompound tag) {
        type.func_77955_b(tag);
        tag.func_74772_a("Cnt", getStackSize());
    }

    @Override
    public ItemStack getItemStack() {
        ItemStack s = type.func_77946_l();
        s.field_77994_a = intSize();
        return s;
    }

    @Override
    public Item getItem() {
        return type.func_77973_b();
    }

    @Override
    public boolean isSameType(ItemStack other) {
        return type.func_77969_a(other) && ItemStack.func_77970_a(type, other);
    }

    @Override
    public boolean isSameType(IAEStack<?> other) {
        return other instanceof AEItemStack && isSameType(((AEItemStack) other).type);
    }

    @Override
    public IAEItemStack copy() {
        return new AEItemStack(type, getStackSize());
    }

    @Override
    public boolean isItem() {
        return true;
    }

    @Override
    public boolean isFluid() {
        return false;
    }

    @Override
    public IAEStackType<IAEItemStack> getStackType() {
        return AEItemStackType.ITEM_STACK_TYPE;
    }

    @Override
    public int hashCode() {
        return Objects.hash(type.func_77973_b(), type.func_77960_j(), type.func_77978_p());
    }

    @Override
    public String toString() {
        return getStackSize() + "x" + type.func_77973_b().func_77667_c(type) + "@" + type.func_77960_j();
    }
}
