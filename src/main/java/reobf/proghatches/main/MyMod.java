/*
 * The Forge mod entry point. preInit loads the config first so that the meta id offset is set
 * before anything is registered. init registers the programming circuit item, builds the GregTech
 * machines at fixed offsets from that base, and registers the other items, blocks and tile
 * entities. It also adds two AE part layers and the multipart parts, and on the client it hooks up
 * the guide. postInit does nothing.
 */
package reobf.proghatches.main;

import net.minecraft.block.Block;
import net.minecraft.item.Item;
import net.minecraft.tileentity.TileEntity;
import net.minecraft.world.World;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import reobf.proghatches.ae.PartAmountMaintainer;
import reobf.proghatches.ae.TileOrbSwitcher;
import reobf.proghatches.ae.BlockChanceController;
import reobf.proghatches.ae.TileChanceController;
import reobf.proghatches.client.guide.GuideNhIntegration;
import reobf.proghatches.fmp.LayerCraftingMachine;
import reobf.proghatches.fmp.LayerUpdatable;
import reobf.proghatches.fmp.PH_FMP;
import reobf.proghatches.gt.metatileentity.AutoDataOrbHatch;
import reobf.proghatches.gt.metatileentity.BufferedDualInputHatch;
import reobf.proghatches.gt.metatileentity.CyclicPatternDualInputHatch;
import reobf.proghatches.gt.metatileentity.DualInputHatch;
import reobf.proghatches.gt.metatileentity.PatternDualInputHatch;
import reobf.proghatches.gt.metatileentity.ProgrammingCircuitProvider;
import reobf.proghatches.gt.metatileentity.SuperPatternDualInputHatch;
import reobf.proghatches.gt.metatileentity.multi.IngredientDistributor;
import reobf.proghatches.gt.metatileentity.multi.LargeProgrammingCircuitProvider;
import reobf.proghatches.item.ItemProgrammingCircuit;

import appeng.api.AEApi;
import appeng.api.implementations.tiles.ICraftingMachine;

import codechicken.multipart.MultiPartRegistry;

import com.google.common.collect.ImmutableMap;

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

    /**
     * These static handles are filled during init and stay null until then, so code such as
     * ItemProgrammingCircuit.wrap must run after init.
     */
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
        // Must run before init, which reads Config.metaTileEntityOffset.
        Config.load();
    }

    @Mod.EventHandler
    public void init(FMLInitializationEvent event) {
        // Registered first, and registerItem returns the item it registered, which fills the
        // handle.
        progcircuit = GameRegistry.registerItem(new ItemProgrammingCircuit(), "prog_circuit", MODID);
        // Dual input hatches at offset + tier, buffered ones at offset + 32 + tier.
        for (int t = 0; t < 15; t++) {
            // Example: t=0 gives 2, t=1 gives 5, t=2 gives 10, and t=3 or higher caps at 17. The
            // description's slots value is one less: 1, 4, 9, 16.
            int slots = Math.min(16, (t + 1) * (t + 1)) + 1;
            // Only {slots} and {buffers} are filled in the lang lines of both hatch types.
            ImmutableMap<String, Integer> vars = ImmutableMap.of("slots", slots - 1, "buffers", 4);
            // Tiers 0 to 14 fill offset+0..14 and offset+32..46; the other machines below sit
            // outside both ranges, so no two machines share an id.
            new DualInputHatch(Config.metaTileEntityOffset + t, "proghatches.dualinput." + t, "Dual Input Hatch", t,
                slots, true, Config.get("DualInputHatch", vars));
            new BufferedDualInputHatch(Config.metaTileEntityOffset + 32 + t, "proghatches.buffered." + t,
                "Buffered Dual Input Hatch", t, slots, true, 4, false, Config.get("BufferedDualInputHatch", vars));
        }
        // func_77655_b sets the unlocalized name and returns the item, so it chains straight into
        // registration.
        chance_toolkit = GameRegistry.registerItem(new Item().func_77655_b("proghatches.chance_toolkit"), "chance_toolkit", MODID);
        // Its vars include a boolean, which Config.get prints through String.valueOf as true.
        new PatternDualInputHatch(Config.metaTileEntityOffset + 69, "prog_pattern_hatch", "Pattern Dual Input Hatch", 10,
                true, 16, true, 2, Config.get("PDIH",
                        ImmutableMap.of("bufferNum", 16, "fluidSlots", 32, "mMultiFluid", true, "slots", 32)));
        new CyclicPatternDualInputHatch(Config.metaTileEntityOffset + 182, "prog_cyclic_pattern_hatch",
                "Cyclic Pattern Dual Input Hatch", 10, true, 16, true, 2);
        new SuperPatternDualInputHatch(Config.metaTileEntityOffset + 183, "prog_super_pattern_hatch",
                "Super Pattern Dual Input Hatch");
        new ProgrammingCircuitProvider(Config.metaTileEntityOffset + 48, "prog_circuit_provider",
                "Programming Circuit Provider");
        new AutoDataOrbHatch(Config.metaTileEntityOffset + 83, "auto_data_orb_hatch", "Auto Data Orb Hatch", 6, 17,
                new String[0]);
        new IngredientDistributor(Config.metaTileEntityOffset + 142, "ingredient_distributor", "Ingredient Distributor");
        new LargeProgrammingCircuitProvider(Config.metaTileEntityOffset + 143, "large_prog_circuit_provider",
                "Large Programming Circuit Provider");
        chance_controller = GameRegistry.registerBlock(new BlockChanceController(), "chance_controller", MODID);
        // Tile entity ids are prefixed with the mod id to keep them apart from other mods' ids.
        GameRegistry.registerTileEntity(TileChanceController.class, MODID + ":chance_controller");
        upgrades = GameRegistry.registerItem(new Item().func_77655_b("proghatches.prog_upgrades"), "prog_upgrades", MODID);
        smartarm = GameRegistry.registerItem(new Item().func_77655_b("proghatches.smartarm"), "smartarm", MODID);
        amountmaintainer = GameRegistry.registerItem(
                new PartAmountMaintainer.PartItem().func_77655_b("proghatches.amountmaintainer"), "amountmaintainer", MODID);
        exciter = GameRegistry.registerBlock(new Block().func_149663_c("proghatches.exciter"), "exciter", MODID);
        // The anonymous Block subclass gives every orb switcher block a TileOrbSwitcher; that
        // class is registered just after so the world can save and reload it.
        orbswitcher = GameRegistry.registerBlock(new Block() {

            @Override
            public boolean hasTileEntity(int metadata) {
                return true;
            }

            @Override
            public TileEntity createTileEntity(World world, int metadata) {
                return new TileOrbSwitcher();
            }
        }.func_149663_c("proghatches.orbswitcher"), "orbswitcher", MODID);
        GameRegistry.registerTileEntity(TileOrbSwitcher.class, MODID + ":orbswitcher");
        // Registers AE part layers by class name, pairing each layer class with the interface it
        // provides on part hosts.
        AEApi.instance().partHelper()
                .registerNewLayer(LayerCraftingMachine.class.getName(), ICraftingMachine.class.getName());
        AEApi.instance().partHelper()
                .registerNewLayer(LayerUpdatable.class.getName(), IMachineBlockUpdateable.class.getName());
        // Registers the PH_FMP factory with Forge Multipart under an empty array of part names.
        MultiPartRegistry.registerParts(new PH_FMP(), new String[0]);
        // The guide is client-only, so a dedicated server skips it.
        if (event.isClient()) GuideNhIntegration.register();
    }

    @Mod.EventHandler
    public void postInit(FMLPostInitializationEvent event) {}
}
