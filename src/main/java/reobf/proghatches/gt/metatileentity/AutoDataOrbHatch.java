/*
 * Extends the GregTech input bus with a lookup that turns the circuit slot's damage value into one
 * of the orb slots before it. newMetaEntity rebuilds the hatch with the same name, tier, slot
 * count, description and textures.
 */
package reobf.proghatches.gt.metatileentity;

import gregtech.api.interfaces.ITexture;
import gregtech.api.interfaces.metatileentity.IMetaTileEntity;
import gregtech.api.interfaces.tileentity.IGregTechTileEntity;
import gregtech.api.metatileentity.implementations.MTEHatchInputBus;

import net.minecraft.item.ItemStack;

/** A hatch of data orb slots; the integrated circuit in its circuit slot selects the orb it offers. */
public class AutoDataOrbHatch extends MTEHatchInputBus {

    /** {@code slots} counts the orb slots and the circuit slot. */
    public AutoDataOrbHatch(int id, String name, String nameRegional, int tier, int slots, String[] desc) {
        super(id, name, nameRegional, tier, slots, desc);
    }

    public AutoDataOrbHatch(String name, int tier, int slots, String[] desc, ITexture[][][] tex) {
        super(name, tier, slots, desc, tex);
    }

    @Override
    public IMetaTileEntity newMetaEntity(IGregTechTileEntity tile) {
        return new AutoDataOrbHatch(mName, mTier, mInventory.length, mDescriptionArray, mTextures);
    }

    /** The orb in the slot the circuit's number names (circuit 1 is slot 0), or null. */
    public ItemStack getOrbByCircuit() {
        ItemStack c = mInventory[getCircuitSlot()];
        if (c == null) return null;
        // Damage d picks slot d-1. With the circuit in slot 4, damage 3 gives slot 2. Damage 0
        // gives -1 and damage 5 gives 4; both fall outside 0 to 3 and yield null. An empty orb
        // slot also yields null.
        int slot = c.func_77960_j() - 1;
        return slot >= 0 && slot < getCircuitSlot() ? mInventory[slot] : null;
    }
}
