// Stand-in for Applied Energistics 2: the fluid stack kind.
package appeng.util.item;

import appeng.api.storage.data.IAEFluidStack;
import appeng.api.storage.data.IAEStackType;

public final class AEFluidStackType implements IAEStackType<IAEFluidStack> {

    public static final AEFluidStackType FLUID_STACK_TYPE = new AEFluidStackType();

    private AEFluidStackType() {}
}
