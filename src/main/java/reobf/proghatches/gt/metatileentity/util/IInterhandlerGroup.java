package reobf.proghatches.gt.metatileentity.util;

/**
 * A single accessor that returns a long handlerID for an implementer.
 */
public interface IInterhandlerGroup {

    public long handlerID();
}
