package reobf.proghatches.gt.metatileentity.util;

import gregtech.api.interfaces.IConfigurationCircuitSupport;

/**
 * Extends IConfigurationCircuitSupport and adds one accessor returning an int array of circuit
 * slots.
 */
public interface IMultiCircuitSupport extends IConfigurationCircuitSupport {
    public int[] getCircuitSlots();
}
