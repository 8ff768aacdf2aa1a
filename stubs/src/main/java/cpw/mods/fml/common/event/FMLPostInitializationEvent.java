// Stand-in for FML (Forge Mod Loader): a lifecycle event handed to @Mod.EventHandler methods.
package cpw.mods.fml.common.event;

public class FMLPostInitializationEvent {

    public FMLPostInitializationEvent(boolean client) {}
}
