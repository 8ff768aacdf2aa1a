// Stand-in for Applied Energistics 2: the registries.
package appeng.api.features;

import appeng.api.storage.ICellRegistry;

public interface IRegistryContainer {

    ICellRegistry cell();
}
