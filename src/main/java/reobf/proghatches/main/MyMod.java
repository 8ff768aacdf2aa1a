package reobf.proghatches.main;

import net.minecraft.block.Block;
import net.minecraft.item.Item;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import cpw.mods.fml.common.Mod;
import cpw.mods.fml.common.event.FMLInitializationEvent;
import cpw.mods.fml.common.event.FMLPostInitializationEvent;
import cpw.mods.fml.common.event.FMLPreInitializationEvent;

@Mod(modid = MyMod.MODID, name = "Programmable Hatches", version = "1.0")
public class MyMod {

    public static final String MODID = "programmablehatches";
    public static final Logger LOG = LogManager.getLogger(MODID);

    public static Item progcircuit;
    public static Item chance_toolkit;
    public static Item upgrades;
    public static Item amountmaintainer;
    public static Item smartarm;
    public static Block orbswitcher;
    public static Block exciter;
    public static Block chance_controller;

    @Mod.EventHandler
    public void preInit(FMLPreInitializationEvent event) {
        Config.load();
    }

    @Mod.EventHandler
    public void init(FMLInitializationEvent event) {}

    @Mod.EventHandler
    public void postInit(FMLPostInitializationEvent event) {}
}
