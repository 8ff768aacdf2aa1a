package reobf.proghatches.gt.metatileentity.util;

/**
 * A single no-argument callback named onFill, with no return value.
 */
public interface IOnFillCallback {
    void onFill();
}
