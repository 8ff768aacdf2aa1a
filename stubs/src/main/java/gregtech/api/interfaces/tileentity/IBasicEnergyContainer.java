// Stand-in for GregTech 5 Unofficial: a tile storing EU.
package gregtech.api.interfaces.tileentity;

public interface IBasicEnergyContainer {

    long getEUCapacity();

    long getStoredEU();

    /** Adds EU; without ignoreTooMuch it refuses an amount that would overfill the store. */
    boolean increaseStoredEnergyUnits(long amount, boolean ignoreTooMuch);
}
