// Stand-in for GregTech 5 Unofficial: an item input hatch whose last slot holds the configuration circuit.
package gregtech.api.metatileentity.implementations;

import gregtech.api.interfaces.IConfigurationCircuitSupport;
import gregtech.api.interfaces.ITexture;
import net.minecraft.item.ItemStack;

public abstract class MTEHatchInputBus extends MTEHatch implements IConfigurationCircuitSupport {

    /** aSlots counts the circuit slot too. */
    public MTEHatchInputBus(int aID, String aName, String aNameRegional, int aTier, int aSlots,
            String[] aDescription) {
        super(aID, aName, aNameRegional, aTier, aSlots, aDescription);
    }

    public MTEHatchInputBus(String aName, int aTier, int aSlots, String[] aDescription, ITexture[][][] aTextures) {
        super(aName, aTier, aSlots, aDescription, aTextures);
    }

    @Override
    public int getCircuitSlot() {
        return mInventory.length - 1;
    }

    /** An input bus has no tank. */
    @Override
    public int getCapacity() {
        return 0;
    }

    /** Empties the slots whose stacks were used up, except the circuit slot. */
    public void updateSlots() {
        // Only clears used-up stacks here; GregTech's bus also moves the remaining stacks toward
        // the first slots unless sorting is turned off.
        for (int i = 0; i < mInventory.length; i++) {
            ItemStack s = mInventory[i];
            if (i != getCircuitSlot() && s != null && s.field_77994_a <= 0) mInventory[i] = null;
        }
    }
}
