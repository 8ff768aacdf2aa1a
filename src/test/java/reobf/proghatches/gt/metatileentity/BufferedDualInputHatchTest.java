/*
 * Checks how the buffered hatch splits pushed runs over its buffers, files ticked inputs into
 * them, and handles amounts past the int range. `takeRuns` places whole copies of a recipe's parts
 * into a buffer and returns how many it took. `DualInvBuffer` keeps run amounts as long stacks,
 * shows them to recipes as int pieces, and folds the pieces back in `updateSlots`. Its NBT must
 * round-trip, and old saves split into int tanks must load joined. The recipe bracket settles a
 * buffer's `ChanceData`.
 */
package reobf.proghatches.gt.metatileentity;

import static org.junit.jupiter.api.Assertions.*;

import appeng.api.storage.data.IAEFluidStack;

import gregtech.api.interfaces.metatileentity.IMetaTileEntity;
import gregtech.api.interfaces.tileentity.IGregTechTileEntity;
import gregtech.api.metatileentity.BaseMetaTileEntity;
import gregtech.api.metatileentity.implementations.MTEMultiBlockBase;

import java.util.List;

import net.minecraft.init.Blocks;
import net.minecraft.item.ItemStack;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraftforge.common.util.ForgeDirection;
import net.minecraftforge.fluids.FluidRegistry;
import net.minecraftforge.fluids.FluidStack;
import net.minecraftforge.fluids.FluidTank;

import org.junit.jupiter.api.Test;

import reobf.proghatches.gt.metatileentity.BufferedDualInputHatch.DualInvBuffer;
import reobf.proghatches.gt.metatileentity.bufferutil.FluidTankG;
import reobf.proghatches.gt.metatileentity.chance.ChanceData;
import reobf.proghatches.gt.metatileentity.util.LongStacks;
import reobf.proghatches.gt.metatileentity.util.PushStaging.Part;

class BufferedDualInputHatchTest {

    /** Tier 4: 16 item slots of 128, buffer slots of 256, two buffers. */
    static BufferedDualInputHatch hatch() {
        // The last argument gives two buffers here; `bigWaterBuffer` passes 1.
        return new BufferedDualInputHatch("test", (byte) 4, 17, new String[0], null, true, 2);
    }

    @Test
    void runsKeepTheirSharesUntilASlotIsFull() {
        BufferedDualInputHatch h = hatch();
        ItemStack clay = new ItemStack(Blocks.field_150406_ce, 1, 10);
        // One run is two parts of the same clay, 8 and 56, each kept in its own slot.
        List<Part> run = List.of(Part.item(clay, 8), Part.item(clay, 56));
        // All 6 runs fit. The 56-part needs 336, so 256 fill slot 1 and the other 80 join the
        // 8-part's 48 in slot 0, which makes 128.
        assertEquals(6, h.takeRuns(run, 6));
        DualInvBuffer b = h.buffers.get(0);
        // 6 * 56 = 336 does not fit the 256 of its slot; the rest goes to the other slot of the type.
        assertEquals(256, b.mStoredItemInternal[1].stackSize());
        assertEquals(128, b.mStoredItemInternal[0].stackSize());
        // 384 of the 512 are used, so 128 are left. A run needs 64, so only 2 of the 5 asked for
        // are taken, 8 runs in all.
        assertEquals(2, h.takeRuns(run, 5), "only the room of 512 in all is used");
        assertTrue(b.full());
        assertEquals(8, h.getPossibleCopies(b).num);

        // A fluid recipe goes to the second buffer, since the first one is locked to the clay
        // recipe.
        assertEquals(1, h.takeRuns(List.of(Part.fluid(new FluidStack(FluidRegistry.WATER, 1), 1000)), 1),
            "another recipe takes the free buffer");
        assertEquals(0, h.takeRuns(List.of(Part.item(new ItemStack(Blocks.field_150348_b), 1)), 1),
            "no buffer is free for a third recipe");
        // -1, unlike 0, means one run cannot fit any buffer at all: 17 parts of 128 need 17 slots,
        // and the hatch has 16.
        assertEquals(-1, h.takeRuns(List.of(Part.item(clay, 17 * 128)), 1), "17 chunks do not fit 16 slots");
    }

    @Test
    void aTickFilesTheInputsIntoABuffer() {
        BufferedDualInputHatch h = hatch();
        // `onPostTick` and `getBaseMetaTileEntity` need a base entity set first.
        h.setBaseMetaTileEntity(new BaseMetaTileEntity());
        for (int round = 1; round <= 2; round++) {
            // Each round puts 40 stone in input slot 0 and fills 1000 mB of water, then ticks
            // once, which moves both into a buffer.
            h.func_70299_a(0, new ItemStack(Blocks.field_150348_b, 40));
            assertEquals(1000, h.fill(ForgeDirection.UNKNOWN, new FluidStack(FluidRegistry.WATER, 1000), true));
            h.onPostTick(h.getBaseMetaTileEntity(), round);
            assertTrue(h.isInputEmpty());
        }
        DualInvBuffer b = h.inventories().next();
        // Both rounds joined one stack: 2 × 40 = 80 items and 2 × 1000 = 2000 mB.
        assertEquals(80, b.getItemInputs()[0].field_77994_a);
        assertEquals(2000, b.getFluidInputs()[0].amount);
        assertTrue(h.buffers.get(1).isEmpty(), "the same inputs join the same buffer");
    }

    /**
     * Equals 2 × `Integer.MAX_VALUE` + 536870914, which is why it splits into three int pieces
     * below.
     */
    static final long BIG = 4831838208L;

    /** A buffer holding one run of 4,831,838,208 mB of water, past the int limit. */
    static DualInvBuffer bigWaterBuffer() {
        // Without the raised `fluidLimit`, an amount this large could be capped before it reaches
        // the buffer.
        BufferedDualInputHatch h = new BufferedDualInputHatch("test", (byte) 4, 17, new String[0], null, true, 1) {

            @Override
            public long fluidLimit() {
                return Long.MAX_VALUE;
            }
        };
        // The long stack is written into the input directly, so `refreshViews` must run before
        // `classifyForce` files it into a buffer.
        h.inputs().fluids[0] = LongStacks.fluid(new FluidStack(FluidRegistry.WATER, 1), BIG);
        h.inputs().refreshViews();
        return h.classifyForce();
    }

    @Test
    void longAmountsSurviveTagsAndOldSplitSavesAreJoined() {
        DualInvBuffer b = bigWaterBuffer();
        // Writing and reading the tag must keep the full long amount in both the run record and
        // the current tank.
        NBTTagCompound tag = b.toTag();
        b.fromTag(tag);
        assertEquals(BIG, b.mStoredFluidInternalSingle[0].getStackSize());
        assertEquals(BIG, b.mStoredFluidInternal[0].getFluidAmount());
        // A second write must give the same tag, so a load adds nothing.
        assertEquals(tag, b.toTag());

        // An old save: the recipe cut at Integer.MAX_VALUE into three tanks, one run's worth used.
        NBTTagCompound old = new NBTTagCompound();
        old.func_74757_a("recipeLocked", true);
        int[] chunks = { Integer.MAX_VALUE, Integer.MAX_VALUE, 536870914 };
        for (int k = 0; k < 3; k++) {
            FluidStack c = new FluidStack(FluidRegistry.WATER, chunks[k]);
            old.func_74782_a("mStoredFluidInternalSingle" + k, new FluidTank(c, Integer.MAX_VALUE).writeToNBT(new NBTTagCompound()));
            // The run record is written before the 1000 is taken off, so run 0 records the full
            // chunk while the current tank holds 1000 less.
            if (k == 0) c.amount -= 1000;
            FluidTankG t = new FluidTankG();
            t.setFluid(c);
            old.func_74782_a("mStoredFluidInternal" + k, t.writeToNBT(new NBTTagCompound()));
        }
        b.fromTag(old);
        IAEFluidStack[] runs = b.mStoredFluidInternalSingle;
        // The three int chunks join into one long run of `BIG`, and the now-unused second slot
        // stays null.
        assertEquals(BIG, runs[0].getStackSize());
        assertNull(runs[1]);
        assertEquals(BIG - 1000, b.mStoredFluidInternal[0].getFluidAmount());
        assertEquals(0, b.mStoredFluidInternal[1].getFluidAmount());
        // The joined form must be stable: loading it again must write the same tag.
        assertEquals(b.toTag(), tagAfterReload(b));
    }

    @Test
    void recipesSeeALongAmountInIntPieces() {
        DualInvBuffer b = bigWaterBuffer();
        FluidStack[] in = b.getFluidInputs();
        // `BIG` is shown as `MAX_VALUE`, `MAX_VALUE` and 536870914, in that order.
        assertEquals(3, in.length);
        assertEquals(536870914, in[2].amount);
        // A recipe that takes more than an int holds.
        in[0].amount = 0;
        in[1].amount -= 1000;
        b.hatch().updateSlots();
        assertEquals(BIG - Integer.MAX_VALUE - 1000L, b.mStoredFluidInternal[0].getFluidAmount());
    }

    private static NBTTagCompound tagAfterReload(DualInvBuffer b) {
        // Runs a full write, read, write cycle, so the caller can compare it with a single write.
        b.fromTag(b.toTag());
        return b.toTag();
    }

    @Test
    void theRecipeBracketSettlesTheChanceLedger() {
        BufferedDualInputHatch h = hatch();
        ItemStack gravel = new ItemStack(Blocks.field_150351_n);
        ItemStack glass = new ItemStack(Blocks.field_150359_w);
        // Three runs of one gravel fill the first buffer.
        assertEquals(3, h.takeRuns(List.of(Part.item(gravel, 1)), 3));
        DualInvBuffer b = h.buffers.get(0);
        ChanceData c = new ChanceData();
        c.inputs.add(LongStacks.item(gravel, 1));
        c.outputs.add(LongStacks.item(glass, 4));
        // Starts with 12 owed and an uncalibrated unit of 0.
        c.debt = new long[] { 12 };
        c.unit = new long[1];
        b.chance = c;
        MTEMultiBlockBase controller = new MTEMultiBlockBase("sifter") {

            @Override
            public boolean checkMachine(IGregTechTileEntity base, ItemStack stack) {
                return true;
            }

            @Override
            public IMetaTileEntity newMetaEntity(IGregTechTileEntity tile) {
                return this;
            }
        };
        // The controller reports 3 glass made, which is what settles against the debt.
        controller.mOutputItems = new ItemStack[] { new ItemStack(Blocks.field_150359_w, 3) };

        h.startRecipeProcessing();
        // Using one gravel between the start and the end of processing marks this buffer as used
        // by the recipe.
        b.getItemInputs()[0].field_77994_a--;
        h.endRecipeProcessing(controller);
        assertEquals(2, b.chanceContents().get(0).getStackSize());
        assertEquals(1, c.unit[0], "the use of one run is calibrated");
        // 12 owed − 3 glass made = 9.
        assertEquals(9, c.debt[0], "the three made pay the debt");
        assertTrue(c.pending, "two runs left cannot pay the nine still owed");

        // With no input taken in this bracket, the debt stays at 9.
        h.startRecipeProcessing();
        h.endRecipeProcessing(controller);
        assertEquals(9, c.debt[0], "a recipe that used nothing of the buffer settles nothing");
    }
}
