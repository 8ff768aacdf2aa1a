package reobf.proghatches.gt.metatileentity.util;

/**
 * Implementers inherit really() returning true unless they override it.
 */
public interface IDoNotSleep {
    public default boolean really() {
        return true;
    }
}
