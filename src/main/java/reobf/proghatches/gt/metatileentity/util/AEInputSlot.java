/*
 * Binds one index of an AEInputItemHandler into a ModularUI slot widget without adding any
 * behaviour of its own.
 */
package reobf.proghatches.gt.metatileentity.util;

import com.cleanroommc.modularui.widgets.slot.ModularSlot;

/** A GUI slot over one slot of an {@link AEInputItemHandler}; its limit is the handler's capacity. */
public class AEInputSlot extends ModularSlot {

    public AEInputSlot(AEInputItemHandler handler, int index) {
        super(handler, index);
    }
}
