// Stand-in for Applied Energistics 2: told when a cell inventory it holds changed.
package appeng.api.storage;

public interface ISaveProvider {

    void saveChanges(IMEInventory cellInventory);
}
