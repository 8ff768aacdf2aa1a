// Stand-in for Applied Energistics 2: a machine's place in a grid.
package appeng.api.networking;

public interface IGridNode {

    /** The grid, or null when the node is on none. */
    IGrid getGrid();

    IGridHost getMachine();

    /** On a grid that has power. */
    boolean isActive();
}
