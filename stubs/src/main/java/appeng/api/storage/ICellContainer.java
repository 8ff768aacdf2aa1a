// Stand-in for Applied Energistics 2: a grid machine holding storage cells.
package appeng.api.storage;

public interface ICellContainer extends ICellProvider, ISaveProvider {}
