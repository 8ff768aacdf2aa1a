/*
 * Two game tests exercise TileOrbSwitcher. One calls same directly on a bare tile to show that its
 * nbt flag decides whether two data orbs differing only in NBT match. The other stocks an iron orb
 * and a gold orb in a drive cell and places a dual hatch, an orb hatch reached by a storage bus
 * powered by its own creative controller, and the switcher. It then programs the hatch with each
 * orb in turn and checks where each orb ends up. Private switcher fields are set by reflection,
 * and stock counts come from simulated extraction on the network of the tagged controller.
 */
package reobf.proghatches.gametests;

import appeng.api.AEApi;
import appeng.api.config.Actionable;
import appeng.api.networking.IGridHost;
import appeng.api.networking.IGridNode;
import appeng.api.networking.security.BaseActionSource;
import appeng.api.networking.storage.IStorageGrid;
import appeng.api.parts.IPartHost;
import appeng.api.storage.IMEInventoryHandler;
import appeng.api.storage.data.IAEItemStack;
import appeng.api.util.AEColor;
import appeng.util.item.AEItemStack;
import appeng.util.item.AEItemStackType;

import com.gtnewhorizons.horizonqa.api.GameTestHelper;
import com.gtnewhorizons.horizonqa.api.TestPos;
import com.gtnewhorizons.horizonqa.api.annotation.GameTest;
import com.gtnewhorizons.horizonqa.api.annotation.GameTestHolder;

import gregtech.api.enums.ItemList;
import gregtech.api.util.GTUtility;
import gregtech.common.items.behaviors.BehaviourDataOrb;

import java.lang.reflect.Field;

import net.minecraft.block.Block;
import net.minecraft.item.ItemStack;
import net.minecraft.tileentity.TileEntity;
import net.minecraftforge.common.util.ForgeDirection;

import reobf.proghatches.ae.TileOrbSwitcher;
import reobf.proghatches.gt.metatileentity.AutoDataOrbHatch;
import reobf.proghatches.gt.metatileentity.DualInputHatch;
import reobf.proghatches.item.ItemProgrammingCircuit;
import reobf.proghatches.main.Config;
import reobf.proghatches.main.MyMod;

/**
 * Exercises the data orb switcher: matching with and without NBT, and following the orbs
 * programmed into a dual hatch.
 */
@GameTestHolder(value = "programmablehatches", templatePrefix = "chance")
public class OrbSwitcherTests {

    /**
     * These positions are relative to the test structure, and helper.absolute turns them into
     * world coordinates. The target bus is one block east of the switcher, the orb hatch is east
     * of the bus, and the target controller is above the bus.
     */
    private static final TestPos SWITCHER = TestPos.at(1, 1, 1);
    private static final TestPos HATCH = TestPos.at(1, 1, 2);
    private static final TestPos TARGET_BUS = TestPos.at(2, 1, 1);
    private static final TestPos TARGET_CONTROLLER = TestPos.at(2, 2, 1);
    private static final TestPos ORB_HATCH = TestPos.at(3, 1, 1);

    /**
     * One action source is reused for every injection and simulated extraction.
     */
    private static final BaseActionSource SOURCE = new BaseActionSource();

    /**
     * Both orbs get the same title and differ only in their data name, which is stored in NBT.
     * nbtMatchingComparesTags relies on that difference.
     */
    private static ItemStack orb(String knowledge) {
        ItemStack stack = ItemList.Tool_DataOrb.get(1L);
        BehaviourDataOrb.setDataTitle(stack, "Elemental-Scan");
        BehaviourDataOrb.setDataName(stack, knowledge);
        return stack;
    }

    /**
     * Only fields declared on TileOrbSwitcher itself are found. Any reflection failure becomes an
     * AssertionError, so the test fails instead of going on with a wrong setup.
     */
    private static void set(TileOrbSwitcher tile, String field, Object value) {
        try {
            Field f = TileOrbSwitcher.class.getDeclaredField(field);
            f.setAccessible(true);
            f.set(tile, value);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    @GameTest(template = "sifter", timeoutTicks = 100)
    public static void nbtMatchingComparesTags(GameTestHelper helper) {

        // A bare tile that is never placed in the world is enough, because same is called
        // directly. The first two assertions expect nbt to start off.
        TileOrbSwitcher tile = new TileOrbSwitcher();
        ItemStack iron = orb("Iron");
        ItemStack gold = orb("Gold");
        // The stored side is an AE stack of the iron orb, compared against plain stack copies.
        IAEItemStack stored = AEItemStack.create(iron);

        helper.assertTrue(
            tile.same(stored, iron.func_77946_l()),
            "An orb matches itself with NBT matching off");
        helper.assertTrue(
            tile.same(stored, gold.func_77946_l()),
            "Orbs differ only by NBT, so they match with NBT matching off");

        set(tile, "nbt", true);
        helper.assertTrue(
            tile.same(stored, iron.func_77946_l()),
            "An orb matches itself with NBT matching on");
        // Only with nbt on does the differing data name make the two orbs unequal.
        helper.assertFalse(
            tile.same(stored, gold.func_77946_l()),
            "Two different orbs differ with NBT matching on");

        helper.succeed();
    }

    /**
     * Programming the dual hatch with an orb makes the switcher move that orb from the stock
     * network into the orb hatch; programming another orb swaps them and returns the first one.
     */
    @GameTest(template = "palladium", timeoutTicks = 800)
    public static void orbFollowsTheProgrammedHatch(GameTestHelper helper) {

        // Each orb is stocked once in the drive cell, so the counts below move only between 0 and
        // 1.
        ItemStack iron = orb("Iron");
        ItemStack gold = orb("Gold");
        helper.setSlot("drive", 0, cell(helper, iron, gold));

        DualInputHatch hatch = (DualInputHatch) ChancePatternTests.place(helper, HATCH,
            Config.metaTileEntityOffset + 0 + 1, ForgeDirection.NORTH)
            .getMetaTileEntity();

        AutoDataOrbHatch orbHatch = (AutoDataOrbHatch) ChancePatternTests.place(helper, ORB_HATCH,
            Config.metaTileEntityOffset + 83, ForgeDirection.EAST)
            .getMetaTileEntity();
        // Circuit 1 is set on the orb hatch, and the waits below read what it holds through
        // getOrbByCircuit.
        orbHatch.func_70299_a(orbHatch.getCircuitSlot(), GTUtility.getIntegratedCircuit(1));
        buildTargetNetwork(helper);
        placeSwitcher(helper);

        // The sequence waits until the drive cell is visible through the controller before any
        // programming.
        helper.startSequence()
            .thenWaitUntil("wait for the stock network", 120, () -> helper
                .assertEquals(1L, stored(helper, iron), "Iron should be stocked"))
            .thenExecute("program the iron orb", () -> {
                program(hatch, iron);
            })
            .thenWaitUntil("wait for the iron orb", 300, () -> {
                helper.assertTrue(
                    same(orbHatch.getOrbByCircuit(), iron),
                    "The orb hatch should hold the iron orb");
                helper.assertEquals(0L, stored(helper, iron), "The iron orb should leave the stock network");
                helper.assertEquals(1L, stored(helper, gold), "The gold orb should stay in the stock network");
            })
            .thenExecute("program the gold orb", () -> {
                // Programming gold should make the switcher swap, returning iron to stock and
                // moving gold into the orb hatch.
                program(hatch, gold);
            })
            .thenWaitUntil("wait for the gold orb", 300, () -> {
                helper.assertTrue(
                    same(orbHatch.getOrbByCircuit(), gold),
                    "The orb hatch should hold the gold orb");
                helper.assertEquals(1L, stored(helper, iron), "The iron orb should return to the stock network");
                helper.assertEquals(0L, stored(helper, gold), "The gold orb should leave the stock network");
            })
            .thenSucceed();
    }

    /* Puts the orb, wrapped in a programming circuit, into the hatch and programs it. */
    private static void program(DualInputHatch hatch, ItemStack orb) {

        // The orb is wrapped in a programming circuit, placed in slot 0, and program() is called
        // right away.
        hatch.func_70299_a(0, ItemProgrammingCircuit.wrap(orb));
        hatch.program();
    }

    /**
     * Only the first stack is null-checked, because the orb hatch may still be empty. The tag
     * comparison keeps iron and gold from counting as the same orb.
     */
    private static boolean same(ItemStack a, ItemStack b) {
        return a != null && ItemStack.func_77970_a(a, b);
    }

    private static TileOrbSwitcher placeSwitcher(GameTestHelper helper) {

        TestPos pos = helper.absolute(SWITCHER);
        // Flag 3 notifies neighbours and sends the block change to clients.
        helper.getWorld().func_147465_d(pos.x(), pos.y(), pos.z(), MyMod.orbswitcher, 0, 3);
        TileOrbSwitcher tile = (TileOrbSwitcher) helper.getWorld().func_147438_o(pos.x(), pos.y(), pos.z());
        // dirorb points east at the target storage bus, and nbt is on so iron and gold are told
        // apart. facing is assigned directly, while the other fields go through reflection.
        tile.facing = ForgeDirection.SOUTH;
        set(tile, "dirorb", ForgeDirection.EAST);
        set(tile, "dirstocking", ForgeDirection.WEST);
        set(tile, "nbt", true);
        return tile;
    }

    /* A glass cable and a storage bus facing east onto the orb hatch, powered by a creative
       energy controller above. */
    private static void buildTargetNetwork(GameTestHelper helper) {

        // The AE2 cable-bus block is the multipart host for the cable and the storage bus.
        Block cableBus = AEApi.instance().definitions().blocks().multiPart()
            .maybeBlock().get();

        TestPos bus = helper.absolute(TARGET_BUS);
        TestPos controller = helper.absolute(TARGET_CONTROLLER);

        helper.getWorld().func_147465_d(bus.x(), bus.y(), bus.z(), cableBus, 0, 3);
        TileEntity te = helper.getWorld().func_147438_o(bus.x(), bus.y(), bus.z());
        IPartHost host = helper.assertInstanceOf(IPartHost.class, te,
            "The target network should host a storage bus");

        // addPart returns the side the part went on. The cable goes in the centre (UNKNOWN) and
        // the bus goes on EAST, toward the orb hatch at x=3.
        helper.assertEquals(
            ForgeDirection.UNKNOWN, host.addPart(
                AEApi.instance().definitions().parts().cableGlass().stack(AEColor.Transparent, 1), ForgeDirection.UNKNOWN,
                null),
            "The cable should be placed");
        helper
            .assertEquals(ForgeDirection.EAST, host.addPart(AEApi.instance().definitions().parts().storageBus()
                .maybeStack(1).get(), ForgeDirection.EAST, null), "The storage bus should face the orb hatch");

        // The creative energy controller goes above the bus to power the target network.
        helper.getWorld().func_147465_d(controller.x(), controller.y(), controller.z(),
            Block.func_149684_b("appliedenergistics2:tile.BlockCreativeEnergyController"), 1, 3);
    }

    private static ItemStack cell(GameTestHelper helper, ItemStack... orbs) {

        // Orbs go straight into the cell's inventory before the cell reaches the drive.
        // injectItems returns what was not accepted, so null means the orb was taken.
        ItemStack cell = AEApi.instance().definitions().items().cell64k()
            .maybeStack(1).get();
        IMEInventoryHandler<IAEItemStack> inv = AEApi.instance().registries().cell()
            .getHandler(cell).getCellInventory(cell, null, AEItemStackType.ITEM_STACK_TYPE);

        for (ItemStack o : orbs) {
            helper.assertNull(inv.injectItems(ChancePatternTests.ae(o, 1L), Actionable.MODULATE, SOURCE),
                "The cell should take the orb");
        }
        return cell;
    }

    private static long stored(GameTestHelper helper, ItemStack orb) {

        TileEntity tile = helper.assertTileEntityPresent("controller");
        IGridNode node = helper.assertInstanceOf(IGridHost.class, tile)
            .getGridNode(ForgeDirection.UNKNOWN);
        helper.assertNotNull(node, "The stock network should have a node");
        IStorageGrid storage = node.getGrid().getCache(IStorageGrid.class);

        // A simulated extract of Long.MAX_VALUE reports how many matching orbs the network holds
        // without removing any, and a null result means none.
        IAEItemStack stock = storage.getItemInventory().extractItems(
            ChancePatternTests.ae(orb, Long.MAX_VALUE), Actionable.SIMULATE, SOURCE);
        return stock == null ? 0L : stock.getStackSize();
    }
}
