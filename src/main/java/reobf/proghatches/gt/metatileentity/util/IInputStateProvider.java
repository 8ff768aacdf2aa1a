package reobf.proghatches.gt.metatileentity.util;

/**
 * A single query that reports whether an implementer's input is empty.
 */
public interface IInputStateProvider {
    boolean isInputEmpty();
}
