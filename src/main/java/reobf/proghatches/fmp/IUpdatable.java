/*
 * Contract for parts that react when their host block gets an update.
 */
package reobf.proghatches.fmp;

public interface IUpdatable {
    void update();
}
