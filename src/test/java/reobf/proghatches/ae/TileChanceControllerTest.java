/*
 * Tests the chance controller tile against an AE grid. Flint the controller was told to expect is
 * captured as deposits, and deposits pay a buffer's debt. Refills then draw whole runs from
 * storage or order the shortfall once from a crafting provider. Statistics, mode, NBT and the
 * dropped block item are kept across save and placement. Every test gets a fresh world, grid and
 * controller from the field initialisers and the constructor, and owingBuffer builds the hatch and
 * buffer state that most tests start from.
 */
package reobf.proghatches.ae;

import static org.junit.jupiter.api.Assertions.*;

import appeng.api.config.Actionable;
import appeng.api.networking.crafting.ICraftingPatternDetails;
import appeng.api.networking.crafting.ICraftingProvider;
import appeng.api.networking.crafting.ICraftingProviderHelper;
import appeng.api.networking.security.BaseActionSource;
import appeng.api.networking.storage.IStorageGrid;
import appeng.api.storage.IMEMonitor;
import appeng.api.storage.data.IAEItemStack;
import appeng.api.storage.data.IAEStack;
import appeng.me.Grid;
import appeng.tile.crafting.TileCraftingTile;
import appeng.tile.grid.AENetworkTile;
import appeng.util.item.AEItemStack;
import appeng.util.item.AEItemStackType;

import com.cleanroommc.modularui.factory.PosGuiData;
import com.cleanroommc.modularui.screen.ModularPanel;
import com.cleanroommc.modularui.screen.UISettings;
import com.cleanroommc.modularui.value.sync.ModularSyncManager;
import com.cleanroommc.modularui.value.sync.PanelSyncManager;
import com.cleanroommc.modularui.widget.WidgetTree;
import com.cleanroommc.modularui.widgets.ButtonWidget;
import com.glodblock.github.common.item.ItemFluidEncodedPattern;
import com.glodblock.github.util.FluidPatternDetails;

import gregtech.api.metatileentity.BaseMetaTileEntity;
import gregtech.api.util.GTRecipe;

import java.util.List;

import net.minecraft.block.Block;
import net.minecraft.entity.item.EntityItem;
import net.minecraft.init.Blocks;
import net.minecraft.init.Items;
import net.minecraft.inventory.InventoryCrafting;
import net.minecraft.item.Item;
import net.minecraft.item.ItemStack;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.nbt.NBTTagList;
import net.minecraft.util.AxisAlignedBB;
import net.minecraft.world.World;

import org.junit.jupiter.api.Test;

import reobf.proghatches.ae.TileChanceController.RefillMode;
import reobf.proghatches.gt.metatileentity.BufferedDualInputHatch;
import reobf.proghatches.gt.metatileentity.chance.ChanceData;
import reobf.proghatches.gt.metatileentity.chance.ChanceView;

class TileChanceControllerTest {

    /**
     * One source is shared by every injection, and no assertion depends on which source is used.
     */
    static final BaseActionSource SRC = new BaseActionSource();
    final World world = new World();
    final Grid grid = new Grid();
    final TileChanceController tile = new TileChanceController();
    final BlockChanceController block = new BlockChanceController();
    /**
     * These stay null until owingBuffer runs, and only the tests that call it touch hatch or
     * buffer.
     */
    BufferedDualInputHatch hatch;
    BufferedDualInputHatch.DualInvBuffer buffer;

    /**
     * Ties block and tile to 0, 64, 0 and joins the tile's proxy to the grid. Injections through
     * items() then reach the controller, as the first test shows.
     */
    TileChanceControllerTest() {
        world.func_147465_d(0, 64, 0, block, 0, 3);
        world.func_147455_a(0, 64, 0, tile);
        grid.join(tile.getProxy());
    }

    /**
     * Accepts either a Block or an Item; any other argument fails the cast to Item.
     */
    static IAEItemStack stack(Object what, long n) {
        ItemStack s = what instanceof Block b ? new ItemStack(b) : new ItemStack((Item) what);
        return (IAEItemStack) AEItemStack.create(s).setStackSize(n);
    }

    IMEMonitor<IAEItemStack> items() {
        return grid.getCache(IStorageGrid.class).getItemInventory();
    }

    /**
     * Looks up the grid's stock with a one-item template and returns its size, or 0 when the grid
     * reports nothing.
     */
    long stored(Object what) {
        IAEItemStack s = items().getAvailableItem(stack(what, 1), 0);
        return s == null ? 0 : s.getStackSize();
    }

    /** A buffer holding one run of 2 gravel that owes {@code debt} flint, and 2 flint deposited. */
    void owingBuffer(long debt) {
        hatch = new BufferedDualInputHatch("test", (byte) 4, 17, new String[0], null, true, 2);
        hatch.setBaseMetaTileEntity(new BaseMetaTileEntity());
        // Two gravel go into slot 0, and classifyForce yields the buffer that holds them, which
        // the tests then inspect.
        hatch.func_70299_a(0, new ItemStack(Blocks.field_150351_n, 2));
        buffer = hatch.classifyForce();
        ChanceData c = new ChanceData();
        c.inputs.add(stack(Blocks.field_150351_n, 2));
        c.outputs.add(stack(Items.field_151145_ak, 1));
        // debt[0] counts flint still owed: in the refill tests the 2 deposited flint bring 6 down
        // to 4.
        c.debt = new long[] { debt };
        c.unit = new long[1];
        // pending marks the buffer as waiting for a refill. noneOnlyPaysTheDebt shows it staying
        // true when nothing is refilled.
        c.pending = true;
        buffer.chance = c;
        // Announcing 2 flint before injecting them makes the controller capture the injection as a
        // deposit instead of letting it reach storage.
        tile.expectSurplus(List.of(stack(Items.field_151145_ak, 2)));
        items().injectItems(stack(Items.field_151145_ak, 2), Actionable.MODULATE, SRC);
    }

    @Test
    void expectedSurplusIsCapturedUpToThePendingAmount() {
        tile.expectSurplus(List.of(stack(Items.field_151145_ak, 5)));
        // Offers 8 flint in SIMULATE through the controller's first item cell. 5 are expected, so
        // 3 come back.
        IAEStack<?> rest = tile.getCellArray(AEItemStackType.ITEM_STACK_TYPE).get(0)
                .injectItems(stack(Items.field_151145_ak, 8), Actionable.SIMULATE, SRC);
        assertEquals(3, rest.getStackSize());
        assertTrue(tile.deposits().isEmpty(), "SIMULATE books nothing");

        // In MODULATE through the whole grid, the grid accepts all 8 and returns null. 5 are
        // booked as deposits, which clears the pending expectation, and 3 go on to storage.
        assertNull(items().injectItems(stack(Items.field_151145_ak, 8), Actionable.MODULATE, SRC));
        assertEquals(5, ChanceData.amountOf(tile.deposits(), stack(Items.field_151145_ak, 1)));
        assertTrue(tile.pending().isEmpty());
        assertEquals(3, stored(Items.field_151145_ak), "the rest reaches storage");
    }

    @Test
    void debtIsPaidFromDepositsAndStockRefillsWholeRuns() {
        owingBuffer(6);
        items().injectItems(stack(Blocks.field_150351_n, 5), Actionable.MODULATE, SRC);
        // tryRefill first spends the 2 deposited flint on the debt, taking it from 6 to 4, and
        // then refills gravel from the 5 in storage.
        tile.tryRefill(hatch, buffer);
        assertTrue(tile.deposits().isEmpty());
        // The deposit list is empty, yet grid storage still reports 2 flint.
        assertEquals(2, stored(Items.field_151145_ak));
        assertEquals(4, buffer.chance.debt[0]);
        // 4 owed runs less the one held leave 3 short; 5 gravel make 2 whole runs of 2.
        assertEquals(1, stored(Blocks.field_150351_n));
        // The 2 gravel already held plus 4 refilled make 6, leaving 1 of the 5 in storage.
        // refilledRuns counts those 2 runs, and pending is cleared.
        assertEquals(6, ChanceData.amountOf(buffer.chanceContents(), stack(Blocks.field_150351_n, 1)));
        assertEquals(2, buffer.chance.refilledRuns);
        assertFalse(buffer.chance.pending);
    }

    @Test
    void noneOnlyPaysTheDebt() {
        owingBuffer(6);
        // In NONE mode the deposits still pay the debt, but nothing is drawn from storage, so all
        // 5 gravel stay there and pending stays true.
        tile.setMode(RefillMode.NONE);
        items().injectItems(stack(Blocks.field_150351_n, 5), Actionable.MODULATE, SRC);
        tile.tryRefill(hatch, buffer);
        assertEquals(4, buffer.chance.debt[0]);
        assertEquals(5, stored(Blocks.field_150351_n));
        assertTrue(buffer.chance.pending);
    }

    /** A grid machine offering one pattern. */
    static class Provider extends AENetworkTile implements ICraftingProvider {

        /**
         * Built once in the constructor and offered unchanged on every provideCrafting call.
         */
        final ICraftingPatternDetails pattern;

        Provider(ItemStack in, ItemStack out) {
            // Writes in and out into the "in" and "out" lists of a tag on a fluid encoded pattern
            // item, and FluidPatternDetails builds the pattern from that item.
            NBTTagCompound tag = new NBTTagCompound();
            NBTTagList i = new NBTTagList(), o = new NBTTagList();
            i.func_74742_a(in.func_77955_b(new NBTTagCompound()));
            o.func_74742_a(out.func_77955_b(new NBTTagCompound()));
            tag.func_74782_a("in", i);
            tag.func_74782_a("out", o);
            ItemStack p = new ItemStack(new ItemFluidEncodedPattern());
            p.func_77982_d(tag);
            pattern = new FluidPatternDetails(p);
        }

        @Override
        public void provideCrafting(ICraftingProviderHelper helper) {
            helper.addCraftingOption(this, pattern);
        }

        /**
         * Refuses every push and never reports busy. The test only needs the option to be visible
         * so that a job can be requested.
         */
        @Override
        public boolean pushPattern(ICraftingPatternDetails details, InventoryCrafting table) {
            return false;
        }

        @Override
        public boolean isBusy() {
            return false;
        }
    }

    @Test
    void whatStorageLacksIsOrderedOnce() {
        owingBuffer(6);
        // In STOCK_THEN_CRAFT mode, the refill takes what storage holds and orders the rest.
        tile.setMode(RefillMode.STOCK_THEN_CRAFT);
        // The pattern turns one of the input block into one gravel. The two crafting tiles give
        // the grid room for more than one job.
        grid.join(new Provider(new ItemStack(Blocks.field_150348_b), new ItemStack(Blocks.field_150351_n)).getProxy());
        for (int k = 0; k < 2; k++) grid.join(new TileCraftingTile().getProxy());
        // Stocks 20 of the pattern's input and only 2 gravel, which is one run's worth.
        items().injectItems(stack(Blocks.field_150348_b, 20), Actionable.MODULATE, SRC);
        items().injectItems(stack(Blocks.field_150351_n, 2), Actionable.MODULATE, SRC);

        // 2 gravel refill one of the 3 short runs; 4 gravel for the other two are ordered.
        tile.tryRefill(hatch, buffer);
        assertEquals(4, ChanceData.amountOf(buffer.chanceContents(), stack(Blocks.field_150351_n, 1)));
        // Three further ticks and refills, each with pending reset, must not place a second order.
        for (int t = 0; t < 3; t++) {
            world.func_72835_b();
            buffer.chance.pending = true; // as the next settlement leaves it
            tile.tryRefill(hatch, buffer);
        }
        assertEquals(1, tile.getRequestedJobs().size(), "one order, though another CPU is free");
        // 16 of the 20 inputs remain, because the single order took 4, one per gravel of the two
        // missing runs.
        assertEquals(16, stored(Blocks.field_150348_b));

        // When the 4 ordered gravel are delivered, the controller holds them for the buffer, so
        // none reach storage.
        items().injectItems(stack(Blocks.field_150351_n, 4), Actionable.MODULATE, SRC);
        assertEquals(4, ChanceData.amountOf(tile.held(), stack(Blocks.field_150351_n, 1)));
        assertEquals(0, stored(Blocks.field_150351_n), "the delivery is held for the buffer");
    }

    @Test
    void statisticsShowOnTheScreenAndApplySetsTheMode() {
        owingBuffer(6);
        GTRecipe recipe = new GTRecipe(null, new ItemStack[] { new ItemStack(Items.field_151145_ak, 2) },
                new int[] { 2500 }, null, null, 20, 2);
        // Records 2 runs that produced one flint. The multiplier 1.5 lifts the recipe's 2500
        // chance to the 3750 used in the assertion message.
        tile.recordRuns(buffer.chance, 2, List.of(stack(Items.field_151145_ak, 1)), recipe, 1.5);
        ChanceView.Entry e = tile.screen().entries.get(0);
        assertEquals(2.0, e.planned);
        assertEquals(1.5, e.recipeExpected, "2 x 3750/10000 per run");
        assertEquals(1, e.produced);
        // The 2 deposited flint come from owingBuffer.
        assertEquals(2, e.deposit);

        // Builds the controller's panel with its own sync manager and presses the mode button,
        // then the apply button. mode() moves from the default STOCK to CRAFT.
        ModularPanel panel = tile.buildUI(new PosGuiData(null, 0, 64, 0),
                new PanelSyncManager(new ModularSyncManager(false), false), new UISettings());
        ((ButtonWidget<?>) WidgetTree.findFirstWithNameNullable(panel, "chance_mode")).onMousePressed(0);
        ((ButtonWidget<?>) WidgetTree.findFirstWithNameNullable(panel, "chance_apply")).onMousePressed(0);
        assertEquals(RefillMode.CRAFT, tile.mode(), "a click steps on from STOCK");
    }

    @Test
    void nbtAndTheBlockItemKeepTheController() {
        owingBuffer(6);
        // Adds 7 pending flint and one recorded run, so that deposits, pending and statistics all
        // reach the saved tag.
        tile.expectSurplus(List.of(stack(Items.field_151145_ak, 7)));
        tile.recordRuns(buffer.chance, 1, List.of(), null, 1);
        NBTTagCompound data = new NBTTagCompound();
        // The tag written by tile is read into a second controller at 1, 64, 0, whose mode and
        // screen entries must match.
        tile.func_145841_b(data);
        TileChanceController copy = new TileChanceController();
        world.func_147455_a(1, 64, 0, copy);
        copy.func_145839_a(data);
        assertEquals(RefillMode.STOCK, copy.mode());
        assertEquals(tile.screen().entries, copy.screen().entries, "deposits, pending and statistics");

        // dropTag leaves the mode out while it is the default, so the mode is set to CRAFT before
        // the block item is made.
        assertFalse(tile.dropTag().func_74764_b("phMode"), "the default mode is left out");
        tile.setMode(RefillMode.CRAFT);
        // The call on the block at 0, 64, 0 leaves an item entity in the cube at 0..1, 64..65,
        // 0..1. Its stack is then handed to a fresh block and controller at 2, 64, 0.
        block.func_149749_a(world, 0, 64, 0, block, 0);
        EntityItem drop = (EntityItem) world
                .func_72872_a(EntityItem.class, AxisAlignedBB.func_72330_a(0, 64, 0, 1, 65, 1)).get(0);

        world.func_147465_d(2, 64, 0, block, 0, 3);
        TileChanceController placed = (TileChanceController) block.createTileEntity(world, 0);
        world.func_147455_a(2, 64, 0, placed);
        block.func_149689_a(world, 2, 64, 0, null, drop.func_92059_d());
        // The new controller gets the 2 deposited flint and the CRAFT mode, but not the 7 pending
        // flint.
        assertEquals(2, ChanceData.amountOf(placed.deposits(), stack(Items.field_151145_ak, 1)));
        assertEquals(RefillMode.CRAFT, placed.mode());
        assertTrue(placed.pending().isEmpty(), "pending amounts stay with the world save");
    }
}
