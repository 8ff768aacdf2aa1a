// Stand-in for Applied Energistics 2: a grid's storage.
package appeng.api.networking.storage;

import appeng.api.storage.IStorageMonitorable;

public interface IStorageGrid extends IStorageMonitorable {}
