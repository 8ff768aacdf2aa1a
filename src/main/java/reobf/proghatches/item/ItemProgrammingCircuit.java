/*
 * Stores a copy of any item stack in the NBT of a programming circuit and reads it back out.
 */
package reobf.proghatches.item;

import net.minecraft.item.Item;
import net.minecraft.item.ItemStack;
import net.minecraft.nbt.NBTTagCompound;

import reobf.proghatches.main.MyMod;

/** A circuit that programs a hatch with the stack it wraps (a mold, a data orb, a circuit). */
public class ItemProgrammingCircuit extends Item {

    private static final String KEY = "targetCircuit";

    /** A programming circuit carrying a copy of {@code target} in its NBT. */
    public static ItemStack wrap(ItemStack target) {
        // Relies on MyMod.progcircuit, which is set during init, so wrap works only after init has
        // run.
        ItemStack circuit = new ItemStack(MyMod.progcircuit, 1, 0);
        NBTTagCompound tag = new NBTTagCompound();
        // The target is saved whole, count and NBT included, and it is the new circuit's only tag.
        tag.func_74782_a(KEY, target.func_77955_b(new NBTTagCompound()));
        circuit.func_77982_d(tag);
        return circuit;
    }

    /** The stack a programming circuit wraps, or null when {@code circuit} wraps nothing. */
    public static ItemStack unwrap(ItemStack circuit) {
        // Returns null for a null stack, another item, a circuit with no tag, or a tag without the
        // key.
        if (circuit == null || !(circuit.func_77973_b() instanceof ItemProgrammingCircuit)
            || circuit.func_77978_p() == null || !circuit.func_77978_p().func_74764_b(KEY)) return null;
        // func_77949_a can still give null when the saved item is unknown.
        return ItemStack.func_77949_a(circuit.func_77978_p().func_74775_l(KEY));
    }
}
