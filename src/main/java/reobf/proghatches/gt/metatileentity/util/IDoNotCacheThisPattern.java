/*
 * Implementers inherit shouldBeCached returning false unless they override it.
 */
package reobf.proghatches.gt.metatileentity.util;

public interface IDoNotCacheThisPattern {
    public default boolean shouldBeCached() {
        return false;
    }
}
