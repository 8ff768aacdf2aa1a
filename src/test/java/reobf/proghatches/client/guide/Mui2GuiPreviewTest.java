package reobf.proghatches.client.guide;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;

import gregtech.api.metatileentity.BaseMetaTileEntity;

import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.world.World;

import org.junit.jupiter.api.Test;

import reobf.proghatches.gt.metatileentity.PatternDualInputHatch;

class Mui2GuiPreviewTest {

    @Test
    void patternHatchFromNbtOpensItsPatternWindow() throws Exception {
        GuideNhIntegration.register();
        new PatternDualInputHatch(30069, "preview", "Preview", 4, true, 1, true, 2, new String[0]);
        World world = new World();
        BaseMetaTileEntity tile = new BaseMetaTileEntity();
        tile.func_145834_a(world);
        tile.setInitialValuesAsNBT(null, (short) 30069);
        NBTTagCompound nbt = new NBTTagCompound();
        tile.func_145841_b(nbt);

        var clicks = List.of(new Mui2GuiPreview.Click(20, "open_patterns", 0, 0, 0, false));
        try (Mui2GuiPreview preview = new Mui2GuiPreview(world, nbt)) {
            // Only the main panel is open: without it nothing is shown.
            assertNull(preview.bounds(false));
            Mui2GuiPreview.View main = preview.bounds(true);
            preview.advance(19, clicks);
            assertNull(preview.bounds(false));
            preview.advance(20, clicks);
            Mui2GuiPreview.View window = preview.bounds(false);
            assertTrue(window.width() >= 78 && window.height() >= 168, window.toString());
            // The measured view covers the screen before and after the click, plus the margin.
            var measured = Mui2GuiPreview.measure(world, nbt, clicks, true);
            assertEquals(main.union(window).grow(6), measured);
        }
        var missing = List.of(new Mui2GuiPreview.Click(1, "open_nothing", 0, 0, 0, false));
        assertThrows(IllegalStateException.class, () -> Mui2GuiPreview.measure(world, nbt, missing, true));
    }
}
