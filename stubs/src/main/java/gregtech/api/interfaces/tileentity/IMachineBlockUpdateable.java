// Stand-in for GregTech 5 Unofficial: a block told when a machine block next to it changes.
package gregtech.api.interfaces.tileentity;

public interface IMachineBlockUpdateable {

    boolean isMachineBlockUpdateRecursive();

    void onMachineBlockUpdate();
}
