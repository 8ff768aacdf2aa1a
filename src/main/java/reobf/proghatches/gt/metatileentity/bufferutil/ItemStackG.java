/*
 * Pairs a private copy of an item type with a long count, so buffered item amounts can exceed the
 * int stack size. Counts change through a LongWrapper, and every stack given out is a fresh copy
 * clamped to int. NBT keeps both the clamped stack and the exact long count.
 */
package reobf.proghatches.gt.metatileentity.bufferutil;

import net.minecraft.item.ItemStack;
import net.minecraft.nbt.NBTTagCompound;

/** An item type with a long count; the type is kept even at count 0. */
public class ItemStackG {

    private final ItemStack type;
    private long size;

    private ItemStackG(ItemStack type, long size) {
        this.type = type;
        this.size = size;
    }

    /** Takes the type and count of {@code stack}; the stack itself is not kept. */
    public static ItemStackG neo(ItemStack stack) {
        // func_77946_l copies the stack, so later changes to the caller's stack don't reach the
        // kept type; stack must not be null.
        return new ItemStackG(stack.func_77946_l(), stack.field_77994_a);
    }

    public long stackSize() {
        return size;
    }

    public void stackSizeInc(LongWrapper by) {
        // Adds by.value with no clamp, so a negative value subtracts.
        size += by.value;
    }

    /** A copy of the type with its count saturated at Integer.MAX_VALUE. */
    public ItemStack getStack() {
        ItemStack view = type.func_77946_l();
        // Example: a count of 3,000,000,000 shows as 2,147,483,647 in the returned stack.
        view.field_77994_a = (int) Math.min(Integer.MAX_VALUE, size);
        return view;
    }

    public NBTTagCompound writeToNBT(NBTTagCompound tag) {
        getStack().func_77955_b(tag);
        // Saved beside the clamped stack so that fromNBT recovers counts beyond the int range.
        tag.func_74772_a("longCount", size);
        return tag;
    }

    /** Reads what {@link #writeToNBT} wrote; null when the item is unknown. */
    public static ItemStackG fromNBT(NBTTagCompound tag) {
        ItemStack type = ItemStack.func_77949_a(tag);
        // When func_77949_a gives null, the long count is not read at all.
        return type == null ? null : new ItemStackG(type, tag.func_74763_f("longCount"));
    }
}
