/*
 * Holds the switcher's three sides and its NBT switch. Decides whether an orb in ME storage counts
 * as the one the watched hatch asks for.
 */
package reobf.proghatches.ae;

import appeng.api.storage.data.IAEItemStack;

import net.minecraft.item.ItemStack;
import net.minecraft.tileentity.TileEntity;
import net.minecraftforge.common.util.ForgeDirection;

/**
 * The data orb switcher's tile: it follows the orb the dual hatch it faces is programmed with. Only
 * its settings and its orb matching rule are here.
 */
public class TileOrbSwitcher extends TileEntity {

    /** The side of the watched dual hatch. */
    public ForgeDirection facing = ForgeDirection.NORTH;
    /** Whether orbs must also match by NBT. */
    boolean nbt;
    /** The side orbs leave toward the orb hatch. */
    ForgeDirection dirorb = ForgeDirection.UNKNOWN;
    /** The side of the stock network. */
    ForgeDirection dirstocking = ForgeDirection.UNKNOWN;

    /** Whether the stored orb is the wanted one: same item and damage, and same tag when {@link #nbt} is on. */
    public boolean same(IAEItemStack stored, ItemStack wanted) {
        // A missing stored or wanted orb never counts as a match, so an empty hatch slot matches
        // nothing.
        if (stored == null || wanted == null) return false;
        ItemStack s = stored.getItemStack();
        // With nbt off, the func_77970_a comparison is skipped and func_77969_a alone decides.
        return s.func_77969_a(wanted) && (!nbt || ItemStack.func_77970_a(s, wanted));
    }
}
