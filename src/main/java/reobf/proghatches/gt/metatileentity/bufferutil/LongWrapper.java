/*
 * A one-field mutable box that lets a long amount be passed and changed by reference.
 */
package reobf.proghatches.gt.metatileentity.bufferutil;

/** A mutable long, passed where an amount is added or taken. */
public class LongWrapper {

    public long value;

    public LongWrapper(long value) {
        this.value = value;
    }
}
