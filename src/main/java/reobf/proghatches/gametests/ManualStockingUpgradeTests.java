/*
 * Two game tests build a GregTech machine with a dual input hatch and install manual-stocking
 * upgrades through the hatch's shared object. They check the shared install limit, the slot lists
 * that grow with each upgrade, a ser/deser round trip, and that the running recipe drains both the
 * hatch's own slot and the shared manual slot. Each test does its setup first, then runs a helper
 * sequence whose wait steps repeat their assertions until they hold or the tick limit runs out.
 * The small helpers turn null stacks into zero so an emptied slot reads as zero.
 */
package reobf.proghatches.gametests;

import appeng.api.networking.IGridHost;
import appeng.api.networking.IGridNode;

import bartworks.system.material.WerkstoffLoader;

import com.glodblock.github.loader.ItemAndBlockHolder;
import com.gtnewhorizons.horizonqa.api.GameTestHelper;
import com.gtnewhorizons.horizonqa.api.annotation.GameTest;
import com.gtnewhorizons.horizonqa.api.annotation.GameTestHolder;

import gregtech.api.enums.Materials;
import gregtech.api.enums.OrePrefixes;
import gregtech.api.util.GTUtility;

import net.minecraft.item.ItemStack;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraftforge.common.util.ForgeDirection;
import net.minecraftforge.fluids.FluidStack;

import reobf.proghatches.gt.metatileentity.DualInputHatch;
import reobf.proghatches.main.Config;
import reobf.proghatches.main.MyMod;

/**
 * Exercises the manual-stocking upgrades on real hatches: their install limits, the slots they add,
 * saving through {@code ser}/{@code deser}, and feeding recipes from those slots.
 */
@GameTestHolder(value = "programmablehatches", templatePrefix = "chance")
public class ManualStockingUpgradeTests {

    /**
     * Item and fluid upgrades share the limit of four, so the upgrade beyond it stays in the hand.
     * The fluid slot survives a save and load, feeds its ammonia to the reactor, and is cleared
     * once emptied.
     */
    @GameTest(template = "palladium", timeoutTicks = 600)
    public static void manualFluidSlotFeedsTheRecipe(GameTestHelper helper) {

        // The meta is handed to buildReactor, and the assertInstanceOf below fails the test if the
        // block at CYCLIC is not a DualInputHatch.
        int meta = Config.metaTileEntityOffset + 0 + 3;
        PalladiumLineTests.buildReactor(helper, meta);
        DualInputHatch hatch = helper.assertInstanceOf(DualInputHatch.class, helper.gtnh().metaTileEntity(
            PalladiumLineTests.CYCLIC), "The dual input hatch should be placed");

        // A cell in slot 0 of the drive gives the ME network storage before the controller check
        // in the sequence.
        helper.setSlot("drive", 0, new ItemStack(ItemAndBlockHolder.CELL64K));

        // One meta-4 upgrade and one meta-5 upgrade go in first. The assertions below count meta 5
        // as a fluid upgrade, so two places are left under the shared limit of four.
        hatch.shared.install(new ItemStack(MyMod.upgrades, 1, 4));
        hatch.shared.install(new ItemStack(MyMod.upgrades, 1, 5));
        // A stack of three, where each install call takes one upgrade. The first two calls reach
        // the limit (1 item + 3 fluid = 4), and the third is refused, leaving 1 in the stack.
        ItemStack over = new ItemStack(MyMod.upgrades, 3, 5);
        hatch.shared.install(over);
        hatch.shared.install(over);
        hatch.shared.install(over);
        helper.assertEquals(3L, hatch.shared.manualFluidUpgrades, "The fluid upgrades share the limit of four");
        helper.assertEquals(1L, over.field_77994_a, "The upgrade beyond the limit stays in the hand");
        helper.assertEquals(3L, hatch.shared.manualFluids.size(), "Every fluid upgrade adds a slot");

        // The slot is filled, snapshotted and then cleared before deser, so the 1000 read back can
        // only come from the saved tag.
        hatch.shared.manualFluids.set(0, Materials.Ammonia.getGas(1000L));
        NBTTagCompound tag = hatch.shared.ser();
        hatch.shared.manualFluids.set(0, null);
        hatch.shared.deser(tag);
        helper.assertEquals(1000L, amount(hatch.shared.manualFluids.get(0)), "The slot's fluid is saved");

        helper.startSequence()
            .thenWaitUntil("wait for the ME network", 120, () -> {
                // This is polled until the controller's grid node exists and is active, because
                // the node can be null while the network is still forming.
                IGridNode node = helper.assertInstanceOf(IGridHost.class,
                    helper.assertTileEntityPresent("controller"))
                    .getGridNode(ForgeDirection.UNKNOWN);
                helper.assertTrue(node != null && node.isActive(), "The ME controller should be active");
            })
            .thenExecute("load the hatch: powder in its own slot, ammonia in the shared fluid slot", () -> {
                // Integrated circuit 1 goes in the circuit slot and one powder goes in slot 0. The
                // ammonia already sits in shared fluid slot 0 from the round trip above.
                hatch.func_70299_a(hatch.getCircuitSlot(), GTUtility.getIntegratedCircuit(1));
                hatch.func_70299_a(0, copy(WerkstoffLoader.PDMetallicPowder.get(OrePrefixes.dust), 1));
            })
            .thenWaitUntil("wait for the reactor to enrich the ammonia", 400, () -> {
                // Both checks must hold in the same poll. The size and amount helpers read an
                // emptied (null) slot as 0, so the wait ends once either slot is drained or
                // cleared.
                helper.assertEquals(0L, size(hatch.func_70301_a(0)), "The hatch's own powder should be used");
                helper.assertEquals(0L, amount(hatch.shared.manualFluids.get(0)), "The shared ammonia should be used");
            })
            .thenExecute("the emptied fluid slot is cleared", () -> helper.assertNull(
                hatch.shared.manualFluids.get(0), "An emptied manual fluid slot holds nothing"))
            .thenSucceed();
    }

    /**
     * Null-tolerant, so an empty fluid slot reads as 0 instead of throwing.
     */
    private static int amount(FluidStack stack) {
        return stack == null ? 0 : stack.amount;
    }

    /**
     * Four stocking upgrades fit and a fifth stays in the hand. Every upgrade adds a shared slot,
     * the slot survives a save and load, the sifter uses both the hatch's own salt and the shared
     * salt, and the emptied slot is cleared.
     */
    @GameTest(template = "sifter", timeoutTicks = 400)
    public static void manualSlotFeedsTheRecipe(GameTestHelper helper) {

        int meta = Config.metaTileEntityOffset + 0 + 3;
        ChancePatternTests.buildSifter(helper, true, meta);
        DualInputHatch hatch = helper.assertInstanceOf(DualInputHatch.class, helper.gtnh().metaTileEntity(
            ChancePatternTests.HATCH), "The dual input hatch should be placed");

        ItemStack salt = WerkstoffLoader.PDSalt.get(OrePrefixes.dust);

        // Four item upgrades fill the limit on their own, so the fifth single upgrade is refused
        // and its count stays at 1.
        for (int i = 0; i < 4; i++) {
            hatch.shared.install(new ItemStack(MyMod.upgrades, 1, 4));
        }
        ItemStack fifth = new ItemStack(MyMod.upgrades, 1, 4);
        hatch.shared.install(fifth);
        helper.assertEquals(4L, hatch.shared.manualUpgrades, "Four stocking upgrades fit");
        helper.assertEquals(1L, fifth.field_77994_a, "A fifth stocking upgrade stays in the hand");
        helper.assertEquals(4L, hatch.shared.manualItems.size(), "Every upgrade adds a slot");

        // Same round trip as the fluid test: three salt go in, the tag is taken, the slot is
        // cleared, and deser must bring back 3.
        hatch.shared.manualItems.set(0, copy(salt, 3));
        NBTTagCompound tag = hatch.shared.ser();
        hatch.shared.manualItems.set(0, null);
        hatch.shared.deser(tag);
        helper.assertEquals(3L, size(hatch.shared.manualItems.get(0)), "The slot's items are saved");

        // The hatch's own slot 0 gets one salt, so the sifter must consume four salt in all,
        // including the three shared ones.
        hatch.func_70299_a(0, copy(salt, 1));

        helper.startSequence()
            .thenWaitUntil("wait for the sifter to use every salt", 300, () -> {
                helper.assertEquals(0L, size(hatch.func_70301_a(0)), "The hatch's own salt should be used");
                helper.assertEquals(0L, size(hatch.shared.manualItems.get(0)), "The shared salt should be used");
            })
            .thenExecute("the emptied slot is cleared", () -> helper.assertNull(
                hatch.shared.manualItems.get(0), "An emptied manual slot holds nothing"))
            .thenSucceed();
    }

    /**
     * Copies before resizing, so the template stack such as the salt dust keeps its own count.
     */
    private static ItemStack copy(ItemStack stack, int size) {
        ItemStack result = stack.func_77946_l();
        result.field_77994_a = size;
        return result;
    }

    /**
     * A null slot counts as size 0.
     */
    private static int size(ItemStack stack) {
        return stack == null ? 0 : stack.field_77994_a;
    }
}
