/*
 * Drives Mui2GuiPreview on machine tiles saved to NBT. Clicks at given ticks open popups, bounds
 * reports the main panel or the latest popup, and measure returns their union plus a margin.
 * Adapters come from the static Mui2PreviewAdapter.ADAPTERS list. The tests put a watching adapter
 * first and remove it in finally, so that later tests see the list unchanged.
 */
package reobf.proghatches.client.guide;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.List;

import appeng.util.item.AEFluidStack;

import com.cleanroommc.modularui.api.widget.IWidget;
import com.cleanroommc.modularui.screen.ModularPanel;
import com.cleanroommc.modularui.value.sync.PanelSyncManager;

import gregtech.api.metatileentity.BaseMetaTileEntity;

import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.world.World;
import net.minecraftforge.fluids.FluidRegistry;
import net.minecraftforge.fluids.FluidStack;

import org.junit.jupiter.api.Test;

import reobf.proghatches.example.StartExample;
import reobf.proghatches.gt.metatileentity.BufferedDualInputHatch;
import reobf.proghatches.gt.metatileentity.DualInputHatch;
import reobf.proghatches.gt.metatileentity.PatternDualInputHatch;
import reobf.proghatches.gt.metatileentity.multi.LargeProgrammingCircuitProvider;
import reobf.proghatches.gt.metatileentity.util.mui2.SyncHandlerAEFluid;
import reobf.proghatches.main.Config;

class Mui2GuiPreviewTest {

    @Test
    void patternHatchFromNbtOpensItsPatternWindow() throws Exception {
        GuideNhIntegration.register();
        // The hatch is made with id 30069, the id the base tile below is given.
        new PatternDualInputHatch(30069, "preview", "Preview", 4, true, 1, true, 2, new String[0]);
        World world = new World();
        BaseMetaTileEntity tile = new BaseMetaTileEntity();
        tile.func_145834_a(world);
        tile.setInitialValuesAsNBT(null, (short) 30069);
        NBTTagCompound nbt = new NBTTagCompound();
        // The tile's saved tag is all the preview receives.
        tile.func_145841_b(nbt);

        var clicks = List.of(new Mui2GuiPreview.Click(20, "open_patterns", 0, 0, 0, false));
        try (Mui2GuiPreview preview = new Mui2GuiPreview(world, nbt)) {
            // Only the main panel is open: without it nothing is shown.
            assertNull(preview.bounds(false));
            Mui2GuiPreview.View main = preview.bounds(true);
            // Tick 19 comes before the click at 20, so no popup is open yet; at 20 the pattern
            // window opens.
            preview.advance(19, clicks);
            assertNull(preview.bounds(false));
            preview.advance(20, clicks);
            Mui2GuiPreview.View window = preview.bounds(false);
            assertTrue(window.width() >= 78 && window.height() >= 168, window.toString());
            // The measured view covers the screen before and after the click, plus the margin.
            var measured = Mui2GuiPreview.measure(world, nbt, clicks, true);
            // The margin of 6 is applied by grow.
            assertEquals(main.union(window).grow(6), measured);
        }
        var missing = List.of(new Mui2GuiPreview.Click(1, "open_nothing", 0, 0, 0, false));
        // A target that no adapter opens makes measure throw.
        assertThrows(IllegalStateException.class, () -> Mui2GuiPreview.measure(world, nbt, missing, true));
    }

    @Test
    void bufferedHatchOpensSharedWindowWithGuideStock() throws Exception {
        GuideNhIntegration.register();
        new BufferedDualInputHatch(30033, "preview.buffered", "Buffered", 1, 5, true, 4, false, new String[0]);
        World world = new World();
        BaseMetaTileEntity tile = new BaseMetaTileEntity();
        tile.func_145834_a(world);
        tile.setInitialValuesAsNBT(null, (short) 30033);
        DualInputHatch hatch = (DualInputHatch) tile.getMetaTileEntity();
        // One fluid upgrade and a marked water stack prepare the shared window's first fluid slot,
        // which is read back below as shared_fluid:0.
        hatch.shared.fluidMEUpgrades = 1;
        hatch.shared.markedFluids.add(new FluidStack(FluidRegistry.WATER, 1));
        NBTTagCompound nbt = new NBTTagCompound(), stocks = new NBTTagCompound(), stock = new NBTTagCompound();
        tile.func_145841_b(nbt);
        AEFluidStack water = AEFluidStack.create(new FluidStack(FluidRegistry.WATER, 1));
        // 5,000,000,000 is beyond the int range, so the later check shows the full long amount
        // reaching the sync handler.
        water.setStackSize(5_000_000_000L);
        water.writeToNBT(stock);
        stocks.func_74782_a("i0", stock);
        // The guide stock is stored under phGuideFluidStock, entry i0, in the tile's saved tag.
        nbt.func_74782_a("phGuideFluidStock", stocks);

        // The real adapter, watched: it keeps the sync manager its afterClick is handed.
        PanelSyncManager[] seen = new PanelSyncManager[1];
        Mui2PreviewAdapter spy = new DualInputGuiAdapter() {

            @Override
            public void afterClick(Object mte, Mui2GuiPreview.Click click, PanelSyncManager sync) throws java.io.IOException {
                super.afterClick(mte, click, sync);
                seen[0] = sync;
            }
        };
        // Index 0 places the spy ahead of the real adapter in the list.
        Mui2PreviewAdapter.ADAPTERS.add(0, spy);
        var clicks = List.of(new Mui2GuiPreview.Click(5, "open_shared", 0, 0, 0, false),
            new Mui2GuiPreview.Click(9, "open_buffer_3", 0, 0, 0, false));
        try (Mui2GuiPreview preview = new Mui2GuiPreview(world, nbt)) {
            assertNotNull(preview.bounds(true));
            assertNull(preview.bounds(false));
            preview.advance(5, clicks);
            // At tick 5 the shared window opens 54 high. The handler for its first fluid holds the
            // whole long amount of water.
            assertEquals(54, preview.bounds(false).height());
            SyncHandlerAEFluid handler = (SyncHandlerAEFluid) seen[0].getModularSyncManager()
                .getPanelSyncManager("shared_window").findSyncHandlerNullable("shared_fluid:0", 0);
            assertEquals(5_000_000_000L, handler.getValue().getStackSize());
            assertTrue(handler.getValue().isSameType(water));
            preview.advance(9, clicks);
            // At tick 9, bounds(false) reports the buffer 3 window, 176 wide.
            assertEquals(176, preview.bounds(false).width());
        } finally {
            Mui2PreviewAdapter.ADAPTERS.remove(spy);
        }
    }

    /**
     * Gives a fresh base tile the id, then puts it at x, y, z in the world.
     */
    static BaseMetaTileEntity place(World world, int x, int y, int z, int id) {
        BaseMetaTileEntity tile = new BaseMetaTileEntity();
        tile.setInitialValuesAsNBT(null, (short) id);
        world.func_147455_a(x, y, z, tile);
        return tile;
    }

    @Test
    void largeProviderShowsItsStructureAndItsHatchesInTheParallelPopup() throws Exception {
        StartExample.start(true);
        World world = new World();
        // Offsets 143, 3 and 35 from Config.metaTileEntityOffset place the provider at the origin
        // and a hatch at each of 0, 1, 0 and 1, 0, 0.
        BaseMetaTileEntity tile = place(world, 0, 0, 0, Config.metaTileEntityOffset + 143);
        place(world, 0, 1, 0, Config.metaTileEntityOffset + 3);
        place(world, 1, 0, 0, Config.metaTileEntityOffset + 35);
        var provider = (LargeProgrammingCircuitProvider) tile.getMetaTileEntity();
        // 19 updates leave mMachine false, and the 20th runs the startup check that forms the
        // structure.
        for (int t = 0; t < 19; t++) tile.func_145845_h();
        assertFalse(provider.mMachine);
        tile.func_145845_h();
        assertTrue(provider.mMachine, "the startup check ran the structure check");
        NBTTagCompound nbt = new NBTTagCompound();
        tile.func_145841_b(nbt);

        // The real adapter, watched: it keeps the sync manager it is handed.
        Mui2PreviewAdapter real = Mui2PreviewAdapter.of(provider);
        PanelSyncManager[] seen = new PanelSyncManager[1];
        // Delegates every method to the real adapter and records the sync manager that initialize
        // receives. That manager leads to the screen's open panels.
        Mui2PreviewAdapter spy = new Mui2PreviewAdapter() {

            @Override
            public boolean accepts(Object mte) {
                return real.accepts(mte);
            }

            @Override
            public void fillSyncedState(Object mte) {
                real.fillSyncedState(mte);
            }

            @Override
            public void initialize(Object mte, PanelSyncManager sync) throws java.io.IOException {
                real.initialize(mte, sync);
                seen[0] = sync;
            }

            @Override
            public String popupOpenedBy(String target) {
                return real.popupOpenedBy(target);
            }
        };
        Mui2PreviewAdapter.ADAPTERS.add(0, spy);
        // Clicking lpcp_open_parallel at tick 1 opens the popup. The children of every open panel
        // are turned into strings, which must include the structure, power and hatch lines.
        var clicks = List.of(new Mui2GuiPreview.Click(1, "lpcp_open_parallel", 0, 0, 0, false));
        try (Mui2GuiPreview preview = new Mui2GuiPreview(world, nbt)) {
            preview.advance(1, clicks);
            List<String> shown = new ArrayList<>();
            for (ModularPanel panel : seen[0].getContainer().getScreen().getPanelManager().getOpenPanels())
                for (IWidget child : panel.getChildren()) shown.add(child.toString());
            assertTrue(shown.containsAll(List.of("Structure: formed", "Power draw: 60 EU/t", "",
                "Hatch 1 at 0, 1, 0", "Hatch 2 at 1, 0, 0")), shown.toString());
        } finally {
            Mui2PreviewAdapter.ADAPTERS.remove(spy);
        }
    }
}
