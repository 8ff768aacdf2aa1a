/*
 * An empty marker interface; it only tags a type that implements it.
 */
package reobf.proghatches.gt.metatileentity.util;

public interface IDisallowOptimize {
    
}
