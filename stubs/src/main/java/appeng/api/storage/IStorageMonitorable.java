// Stand-in for Applied Energistics 2: something with item and fluid storage.
package appeng.api.storage;

import appeng.api.storage.data.IAEFluidStack;
import appeng.api.storage.data.IAEItemStack;

public interface IStorageMonitorable {

    IMEMonitor<IAEItemStack> getItemInventory();

    IMEMonitor<IAEFluidStack> getFluidInventory();
}
