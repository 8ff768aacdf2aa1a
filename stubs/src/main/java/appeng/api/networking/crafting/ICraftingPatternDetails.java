// Stand-in for Applied Energistics 2: what a pattern takes and makes.
package appeng.api.networking.crafting;

import appeng.api.storage.data.IAEItemStack;
import appeng.api.storage.data.IAEStack;

import net.minecraft.item.ItemStack;

public interface ICraftingPatternDetails {

    /** The encoded pattern stack. */
    ItemStack getPattern();

    /** A crafting-table recipe rather than a processing pattern. */
    boolean isCraftable();

    boolean canSubstitute();

    /** The inputs as encoded, entries may be null. */
    IAEStack<?>[] getAEInputs();

    /** The inputs merged by type, without empty entries. */
    IAEStack<?>[] getCondensedAEInputs();

    /** The outputs merged by type, without empty entries. */
    IAEStack<?>[] getCondensedAEOutputs();

    /** The item outputs. */
    IAEItemStack[] getOutputs();
}
