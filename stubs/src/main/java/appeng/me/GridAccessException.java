// Stand-in for Applied Energistics 2: thrown when a machine's grid cannot be reached.
package appeng.me;

public class GridAccessException extends Exception {

    public GridAccessException() {
        super("The machine is on no grid");
    }
}
