// Stand-in for Applied Energistics 2: the defined parts.
package appeng.api.definitions;

import appeng.api.util.AEColoredItemDefinition;

public interface IParts {

    AEColoredItemDefinition cableGlass();

    IItemDefinition storageBus();
}
