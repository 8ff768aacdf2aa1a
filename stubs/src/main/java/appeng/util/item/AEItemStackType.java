// Stand-in for Applied Energistics 2: the item stack kind.
package appeng.util.item;

import appeng.api.storage.data.IAEItemStack;
import appeng.api.storage.data.IAEStackType;

public final class AEItemStackType implements IAEStackType<IAEItemStack> {

    public static final AEItemStackType ITEM_STACK_TYPE = new AEItemStackType();

    private AEItemStackType() {}
}
