package reobf.proghatches.gt.metatileentity.util;

/**
 * A single no-argument cellUpdate hook with no return value.
 */
public interface IStoageCellUpdate {

    void cellUpdate();
}
