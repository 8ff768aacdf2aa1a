// Stand-in for bartworks: the platinum-line materials the project reads.
package bartworks.system.material;

public class WerkstoffLoader {

    public static final Werkstoff PDAmmonia = new Werkstoff((short) 1, "PDAmmonia");
    public static final Werkstoff PDMetallicPowder = new Werkstoff((short) 2, "PDMetallicPowder");
    public static final Werkstoff PDRawPowder = new Werkstoff((short) 3, "PDRawPowder");
    public static final Werkstoff PDSalt = new Werkstoff((short) 4, "PDSalt");
}
