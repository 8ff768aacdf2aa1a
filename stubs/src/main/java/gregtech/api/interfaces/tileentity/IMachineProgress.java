// Stand-in for GregTech 5 Unofficial: a machine that may be switched off.
package gregtech.api.interfaces.tileentity;

public interface IMachineProgress {

    void disableWorking();

    void enableWorking();
}
