package reobf.proghatches.main;

import net.minecraft.block.Block;
import net.minecraft.item.Item;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import reobf.proghatches.fmp.LayerCraftingMachine;
import reobf.proghatches.fmp.LayerUpdatable;
import reobf.proghatches.fmp.PH_FMP;
import reobf.proghatches.item.ItemProgrammingCircuit;

import appeng.api.AEApi;
import appeng.api.implementations.tiles.ICraftingMachine;

import codechicken.multipart.MultiPartRegistry;

import cpw.mods.fml.common.Mod;
import cpw.mods.fml.common.event.FMLInitializationEvent;
import cpw.mods.fml.common.event.FMLPostInitializationEvent;
import cpw.mods.fml.common.event.FMLPreInitializationEvent;
import cpw.mods.fml.common.registry.GameRegistry;

import gregtech.api.interfaces.tileentity.IMachineBlockUpdateable;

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
    public void init(FMLInitializationEvent event) {
        progcircuit = GameRegistry.registerItem(new ItemProgrammingCircuit(), "prog_circuit", MODID);
        AEApi.instance().partHelper()
                .registerNewLayer(LayerCraftingMachine.class.getName(), ICraftingMachine.class.getName());
        AEApi.instance().partHelper()
                .registerNewLayer(LayerUpdatable.class.getName(), IMachineBlockUpdateable.class.getName());
        PH_FMP fmp = new PH_FMP();
        MultiPartRegistry.registerParts(fmp, new String[0]);
        MultiPartRegistry.registerConverter(fmp);
    }

    @Mod.EventHandler
    public void postInit(FMLPostInitializationEvent event) {}
}
