// Stand-in for GregTech 5 Unofficial: a hatch feeding items and fluids as separate input sets.
package gregtech.common.tileentities.machines;

import java.util.Iterator;

public interface IDualInputHatch {

    boolean supportsFluids();

    /** The input sets a controller may take a recipe from. */
    Iterator<? extends IDualInputInventory> inventories();
}
