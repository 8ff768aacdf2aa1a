/*
 * Declares an unchecked exception type that adds no fields or constructors of its own.
 */
package reobf.proghatches.gt.metatileentity.util;

public class RecursiveLinkExcpetion extends RuntimeException {

    /**
     * A fixed serialVersionUID keeps Java serialization from computing one from the class shape.
     */
    private static final long serialVersionUID = 1211161516L;
}
