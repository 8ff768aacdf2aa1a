// Stand-in for Applied Energistics 2: a grid machine offering storage handlers.
package appeng.api.storage;

import java.util.List;

import appeng.api.storage.data.IAEStackType;

public interface ICellProvider {

    List<IMEInventoryHandler> getCellArray(IAEStackType<?> type);

    int getPriority();
}
