/*
 * Starts the mod without a game and prints what it registered. `start` loads the mod class by name
 * and calls its `Mod.EventHandler` methods for the pre-init, init and post-init events, in that
 * order. `main` runs `start` and then prints the mod id, the items, blocks, machines, tile
 * entities and guide compilers found in the global registries. Tests call `start` as well, so the
 * mod is set up once per JVM.
 */
package reobf.proghatches.example;

import java.lang.reflect.Method;

import com.hfstudio.guidenh.integration.api.GuideNhIntegrationRegistry;

import cpw.mods.fml.common.Mod;
import cpw.mods.fml.common.event.FMLInitializationEvent;
import cpw.mods.fml.common.event.FMLPostInitializationEvent;
import cpw.mods.fml.common.event.FMLPreInitializationEvent;
import cpw.mods.fml.common.registry.GameRegistry;
import gregtech.api.GregTechAPI;
import gregtech.api.metatileentity.MetaTileEntity;

/** Does Forge's part of a start: loads the mod class, runs its lifecycle handlers, prints what was registered. */
public class StartExample {

    /**
     * Loaded by name, both to build the mod instance and to read its `Mod` annotation in `main`.
     */
    private static final String MOD_CLASS = "reobf.proghatches.main.MyMod";
    /**
     * Guarded by the class lock, because `start` is synchronized; once true, later calls return at
     * once.
     */
    private static boolean started;

    public static void main(String[] args) throws Exception {
        // Only a first argument equal to "client" gives true; no argument or any other word starts
        // as server.
        start(args.length > 0 && args[0].equals("client"));
        System.out.println("mod id: " + Class.forName(MOD_CLASS).getAnnotation(Mod.class).modid());
        GameRegistry.ITEMS.keySet().forEach(k -> System.out.println("item: " + k));
        GameRegistry.BLOCKS.keySet().forEach(k -> System.out.println("block: " + k));
        // Slots that hold null or anything other than a `MetaTileEntity` fail the pattern match
        // and are skipped.
        for (int id = 0; id < GregTechAPI.METATILEENTITIES.length; id++) {
            if (GregTechAPI.METATILEENTITIES[id] instanceof MetaTileEntity mte) {
                System.out.println("machine " + id + ": " + mte.mName + " (" + mte.getClass().getSimpleName() + ")");
            }
        }
        GameRegistry.TILES.forEach((k, v) -> System.out.println("tile entity: " + k + " -> " + v.getName()));
        GuideNhIntegrationRegistry.global().tagCompilers()
            .forEach(c -> System.out.println("guide tag compiler: " + c.getClass().getSimpleName()));
        GuideNhIntegrationRegistry.global().sceneElementTagCompilers()
            .forEach(c -> System.out.println("guide scene element compiler: " + c.getClass().getSimpleName()));
    }

    /** Loads the mod class and runs its lifecycle handlers, once; tests start the mod through this too. */
    public static synchronized void start(boolean client) throws Exception {
        // The flag is set before any reflective work, so a handler that throws still leaves it
        // true and later calls do not retry.
        if (started) return;
        started = true;
        Class<?> modClass = Class.forName(MOD_CLASS);
        Object mod = modClass.getDeclaredConstructor().newInstance();
        // The array order fixes the lifecycle order: every pre-init handler runs before any init
        // handler, and every init handler before any post-init handler.
        for (Object event : new Object[] { new FMLPreInitializationEvent(client), new FMLInitializationEvent(client),
            new FMLPostInitializationEvent(client) }) {
            // `getMethods` sees only public methods, inherited ones included. A handler runs only
            // if its first parameter type is exactly the event's class.
            for (Method m : modClass.getMethods()) {
                if (m.isAnnotationPresent(Mod.EventHandler.class) && m.getParameterTypes()[0] == event.getClass()) {
                    m.invoke(mod, event);
                }
            }
        }
    }
}
