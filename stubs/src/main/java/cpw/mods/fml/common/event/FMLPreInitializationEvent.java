// Stand-in for FML (Forge Mod Loader): a lifecycle event handed to @Mod.EventHandler methods.
package cpw.mods.fml.common.event;

public class FMLPreInitializationEvent {

    /** The side the host runs: true for a client with a screen. */
    private final boolean client;

    public FMLPreInitializationEvent(boolean client) {
        this.client = client;
    }

    public boolean isClient() {
        return client;
    }
}
