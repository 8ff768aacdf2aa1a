// Stand-in for Applied Energistics 2: a storage placed in a grid, with access, priority and passes.
package appeng.api.storage;

import appeng.api.config.AccessRestriction;
import appeng.api.storage.data.IAEStack;

public interface IMEInventoryHandler<StackType extends IAEStack> extends IMEInventory<StackType> {

    AccessRestriction getAccess();

    /** Offered the stack in pass 1, before ordinary storage. */
    boolean isPrioritized(StackType input);

    boolean canAccept(StackType input);

    int getPriority();

    int getSlot();

    /** Pass 1 serves prioritized handlers, pass 2 all others. */
    boolean validForPass(int pass);
}
