/*
 * Builds an ingredient distributor multiblock and loads a dual input hatch with three item slots
 * and two fluids while the controller is paused. It then resumes the controller and checks that
 * each item slot lands in its own output bus and each fluid in its own output hatch, in order. A
 * GuideSceneRecorder captures the formed structure and stages its rebuild. It patches in the hatch
 * contents before and after the transfer, then saves the scene.
 */
package reobf.proghatches.gametests;

import com.google.gson.JsonObject;
import com.gtnewhorizons.horizonqa.api.GameTestHelper;
import com.gtnewhorizons.horizonqa.api.TestPos;
import com.gtnewhorizons.horizonqa.api.annotation.GameTest;
import com.gtnewhorizons.horizonqa.api.annotation.GameTestHolder;

import gregtech.api.enums.ItemList;
import gregtech.api.interfaces.metatileentity.IMetaTileEntity;
import gregtech.api.metatileentity.implementations.MTEHatchEnergyDebug;
import gregtech.api.metatileentity.implementations.MTEHatchOutput;

import java.util.Arrays;

import net.minecraft.init.Items;
import net.minecraft.item.Item;
import net.minecraft.item.ItemStack;
import net.minecraftforge.common.util.ForgeDirection;
import net.minecraftforge.fluids.FluidRegistry;
import net.minecraftforge.fluids.FluidStack;

import reobf.proghatches.gt.metatileentity.DualInputHatch;
import reobf.proghatches.gt.metatileentity.multi.IngredientDistributor;
import reobf.proghatches.main.Config;

import tectech.thing.CustomItemList;

/**
 * guidenh is required because the recorder calls that mod's exporter and codec classes.
 */
@GameTestHolder(value = "programmablehatches", templatePrefix = "chance", requiredMods = "guidenh")
public class IngredientDistributorGuideTests {

    private static final TestPos CONTROL = TestPos.at(5, 1, 1);
    private static final TestPos INPUT = TestPos.at(4, 0, 1);
    /**
     * Output buses in slot order, stepping away from the input at x 4. The assertions expect slot
     * i to end up in BUSES[i].
     */
    private static final TestPos[] BUSES = { TestPos.at(3, 0, 1), TestPos.at(2, 0, 1), TestPos.at(1, 0, 1) };
    private static final TestPos[] FLUIDS = { TestPos.at(3, 0, 3), TestPos.at(2, 0, 3) };

    @GameTest(template = "ingredient_distributor", timeoutTicks = 500)
    public static void keepsRepeatedIngredientsInTheirOrderedOutputs(GameTestHelper h) {
        IngredientDistributor machine = (IngredientDistributor) ChancePatternTests.place(h, CONTROL,
                Config.metaTileEntityOffset + 142, ForgeDirection.NORTH).getMetaTileEntity();
        machine.construct(new ItemStack(Items.field_151055_y, 2), false);
        DualInputHatch input = (DualInputHatch) ChancePatternTests.place(h, INPUT,
                Config.metaTileEntityOffset + 16 + 3, ForgeDirection.NORTH).getMetaTileEntity();

        ChancePatternTests.place(h, TestPos.at(6, 0, 1), CustomItemList.hatch_CreativeMaintenance,
                ForgeDirection.NORTH);
        MTEHatchEnergyDebug power = (MTEHatchEnergyDebug) ChancePatternTests.place(h, TestPos.at(6, 1, 1),
                ItemList.DebugEnergyHatch, ForgeDirection.NORTH).getMetaTileEntity();
        // Tier 4 at 2 amps, with the stored EU at its maximum so power cannot run out during the
        // test.
        power.setVoltageTier(4);
        power.setAmperage(2);
        power.setEUVar(Long.MAX_VALUE);
        for (TestPos p : BUSES) {
            ChancePatternTests.place(h, p, ItemList.Hatch_Output_Bus_LV, ForgeDirection.NORTH);
        }
        for (TestPos p : FLUIDS) {
            ChancePatternTests.place(h, p, ItemList.Hatch_Output_LV, ForgeDirection.SOUTH);
        }
        // Working is switched off right after forming, so nothing moves before the inputs are
        // loaded and the input frame is recorded. The first step switches it back on.
        h.assertTrue(h.gtnh().multiblock(CONTROL).forceStructureCheck(), "The distributor should form");
        machine.getBaseMetaTileEntity().disableWorking();

        // The 8 by 3 by 5 region covers x 0 to 7, y 0 to 2 and z 0 to 4, which includes every
        // position placed above.
        GuideSceneRecorder scene = new GuideSceneRecorder(h, "ingredient_distributor",
                "proghatches.guide.distributor", 8, 3, 5);
        h.startSequence().thenExecute("record the distributor structure", () -> {
            scene.capture();
            scene.frame(0, "overview", true);
            // Input, buses and fluid hatches go to stage 3 (hatches). Other blocks at x 4 or more
            // are stage 0 (head), x 0 is stage 2 (end), and the rest are stage 1 (outputs). For
            // example, the controller at (5, 1, 1) is stage 0 and shows at 140.
            scene.buildStages(60, 80, pos -> {
                if (pos.equals(INPUT)) {
                    return 3;
                }
                for (TestPos b : BUSES) {
                    if (pos.equals(b)) {
                        return 3;
                    }
                }
                for (TestPos f : FLUIDS) {
                    if (pos.equals(f)) {
                        return 3;
                    }
                }
                return pos.x() >= 4 ? 0 : pos.x() == 0 ? 2 : 1;
            }, "head", "outputs", "end", "hatches");

            // The same item sits in slots 0 and 2 with a different item between them, so a merged
            // repeat would be caught. The counts 2, 3 and 5 tell the slots apart.
            input.func_70299_a(0, new ItemStack(Items.field_151042_j, 2));
            input.func_70299_a(1, new ItemStack(Items.field_151043_k, 3));
            input.func_70299_a(2, new ItemStack(Items.field_151042_j, 5));
            // fill returns the amount it accepted, so equality means each fluid went in whole.
            h.assertEquals(1000L, input.fill(ForgeDirection.NORTH, new FluidStack(FluidRegistry.WATER, 1000), true),
                    "Water should enter the first tank");
            h.assertEquals(500L, input.fill(ForgeDirection.NORTH, new FluidStack(FluidRegistry.LAVA, 500), true),
                    "Lava should enter another tank");
            scene.patch(scene.frame(440, "input", true), INPUT);
            machine.getBaseMetaTileEntity().enableWorking();
        }).thenWaitUntil("distribute every input to its own output", 350, () -> {
            h.assertEquals(2L, count(h, BUSES[0], Items.field_151042_j), "First iron slot");
            h.assertEquals(3L, count(h, BUSES[1], Items.field_151043_k), "Middle gold slot");
            h.assertEquals(5L, count(h, BUSES[2], Items.field_151042_j), "Repeated iron slot");
            MTEHatchOutput first = (MTEHatchOutput) h.gtnh().gtTile(FLUIDS[0]).getMetaTileEntity();
            MTEHatchOutput second = (MTEHatchOutput) h.gtnh().gtTile(FLUIDS[1]).getMetaTileEntity();
            h.assertTrue(
                    first.getFluid() != null && first.getFluid().isFluidEqual(new FluidStack(FluidRegistry.WATER, 1000))
                            && first.getFluid().amount == 1000,
                    "The first fluid output should contain the water");
            h.assertTrue(
                    second.getFluid() != null && second.getFluid().isFluidEqual(new FluidStack(FluidRegistry.LAVA, 500))
                            && second.getFluid().amount == 500,
                    "The second fluid output should contain the lava");
            // Every input slot and tank must be empty or at zero, so the transfer moved the inputs
            // and left nothing behind.
            h.assertTrue(
                    Arrays.stream(input.theInv.getItemInputs())
                            .noneMatch(s -> s != null && s.field_77994_a > 0)
                            && Arrays.stream(input.theInv.getFluidInputs())
                                    .noneMatch(s -> s != null && s.amount > 0),
                    "The input should be consumed by the transfer");
        }).thenExecute("record ordered outputs", () -> {
            // Patches the input and all five outputs onto one frame, so the scene shows the
            // emptied input beside the filled outputs.
            JsonObject frame = scene.frame(600, "distributed", true);
            scene.patch(frame, INPUT);
            for (TestPos pos : BUSES) scene.patch(frame, pos);
            for (TestPos pos : FLUIDS) scene.patch(frame, pos);
            scene.frame(760, "sameItem", true);
            scene.frame(900, "done", true);
            scene.save(980);
        }).thenSucceed();
    }

    /**
     * Sums the sizes of the given item's stacks across every slot of the machine at p, skipping
     * empty slots.
     */
    private static int count(GameTestHelper h, TestPos p, Item item) {
        IMetaTileEntity machine = h.gtnh().gtTile(p).getMetaTileEntity();
        int result = 0;
        for (int i = 0; i < machine.func_70302_i_(); i++) {
            ItemStack stack = machine.func_70301_a(i);
            if (stack != null && stack.func_77973_b() == item) {
                result += stack.field_77994_a;
            }
        }
        return result;
    }
}
