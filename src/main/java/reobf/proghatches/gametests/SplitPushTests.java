/*
 * Checks how the buffered dual input hatch spreads pushed items over its buffer slots when one
 * push or run exceeds a single slot's capacity. Each test builds the sifter with a chosen hatch
 * and halts the controller so the buffer keeps what was pushed. It then pushes through the CM
 * path, the private takeRuns (reached by reflection), an ME interface adaptor or the GUI handler.
 * Finally it reads the buffer's private slot arrays by reflection and compares per-slot amounts,
 * capacity and the whole-number copy count against values computed from the hatch's limits.
 */
package reobf.proghatches.gametests;

import appeng.api.storage.data.IAEItemStack;
import appeng.container.ContainerNull;
import appeng.util.InventoryAdaptor;
import appeng.util.inv.MEInventoryCrafting;

import com.gtnewhorizons.horizonqa.api.GameTestHelper;
import com.gtnewhorizons.horizonqa.api.annotation.GameTest;
import com.gtnewhorizons.horizonqa.api.annotation.GameTestHolder;

import java.lang.reflect.Method;
import java.util.Collections;
import java.util.List;

import net.minecraft.init.Blocks;
import net.minecraft.item.ItemStack;
import net.minecraftforge.common.util.ForgeDirection;

import reobf.proghatches.gt.metatileentity.BufferedDualInputHatch;
import reobf.proghatches.gt.metatileentity.bufferutil.ItemStackG;
import reobf.proghatches.gt.metatileentity.util.AEInputItemHandler;
import reobf.proghatches.gt.metatileentity.util.LongStacks;
import reobf.proghatches.gt.metatileentity.util.PushStaging;
import reobf.proghatches.main.Config;

// Tests for how the buffered dual input hatch splits pushed inputs into its buffer slots.
@GameTestHolder(value = "programmablehatches", templatePrefix = "chance")
public class SplitPushTests {

    /**
     * Items per CM push; it must exceed one buffer slot's capacity so the push spans several
     * slots.
     */
    private static final int AMOUNT = 1000;

    /** Several chunks of one item type share the type's buffer slots, and a second run merges into
     *  those slots. */
    @GameTest(template = "sifter", timeoutTicks = 200)
    public static void cmPushSplitsAndSharesSameTypeCapacity(GameTestHelper h) {
        BufferedDualInputHatch hatch = hatch(h);
        ItemStack type = new ItemStack(Blocks.field_150406_ce, 1, 3);
        int limit = hatch.func_70297_j_();
        long cap = hatch.itemLimit();
        // Ceiling division gives the number of slots the push needs, e.g. a limit of 64 gives
        // (1000 + 63) / 64 = 16 chunks, the last holding 1000 - 15 * 64 = 40.
        int chunks = (AMOUNT + limit - 1) / limit;
        h.assertTrue(AMOUNT > cap && chunks <= 16, "The input needs several slots and fits the hatch");

        h.assertTrue(hatch.pushPatternCM(null, table(type), ForgeDirection.UNKNOWN),
                "CM mode accepts an input above one slot's capacity");

        // Only the first buffer is inspected, since this single-type push is expected to land
        // there.
        BufferedDualInputHatch.DualInvBuffer buffer = hatch.buffers.get(0);
        IAEItemStack[] single = (IAEItemStack[]) LongInputBufferTests
                .field(buffer, "mStoredItemInternalSingle");
        ItemStackG[] stored = (ItemStackG[]) LongInputBufferTests.field(buffer, "mStoredItemInternal");
        // Every chunk but the last is cut at the limit, and the last holds the remainder, so each
        // expected size is min(limit, AMOUNT - ix * limit).
        for (int ix = 0; ix < chunks; ix++) {
            h.assertEquals(Math.min(limit, AMOUNT - ix * limit), single[ix].getStackSize(),
                cmPushChunkMessage(ix));
        }
        h.assertNull(single[chunks], "No further slot is recorded");

        // Move the last slot's content into the first slot and leave the last slot empty.
        stored[0] = LongStacks.itemGroup(single[0].copy()
            .setStackSize(limit + stored[chunks - 1].stackSize()));
        stored[chunks - 1] = null;
        h.assertEquals(1L, copies(hatch, buffer), "Same-type slots are counted together");
        h.assertEquals(1L, buffer.space(), "Same-type slots share their free space");

        h.assertTrue(hatch.pushPatternCM(null, table(type), ForgeDirection.UNKNOWN), "A second run merges");
        // total also asserts that no slot is above cap, so the merge has to spread over the type's
        // slots and not overfill one.
        h.assertEquals(2L * AMOUNT, total(stored, chunks, cap, h), "The merged run is counted exactly");
        h.assertEquals(2L, copies(hatch, buffer), "The buffer holds two runs");

        // The emptied slot must not reserve anything: a refill may use every slot of the type.
        long room = buffer.chanceRoom(LongStacks.item(type, 1L));
        h.assertEquals(chunks * cap - 2L * AMOUNT, room, "A refill may use every slot of its type");
        // Adding exactly the reported room should fill all the type's slots to cap with nothing
        // left over.
        h.assertTrue(buffer.chanceAdd(Collections.singletonList(LongStacks.item(type, room))), "The refill fits");
        h.assertEquals(chunks * cap, total(stored, chunks, cap, h), "The refill fills the type's slots exactly");
        h.succeed();
    }

    /** Runs of one staged part are taken only as long as they fit the shared capacity. */
    @GameTest(template = "sifter", timeoutTicks = 200)
    public static void laneRunsSplitAtSlotLimit(GameTestHelper h) {
        BufferedDualInputHatch hatch = hatch(h);
        ItemStack type = new ItemStack(Blocks.field_150406_ce, 1, 4);
        long cap = hatch.itemLimit();
        int chunks = (AMOUNT + hatch.func_70297_j_() - 1) / hatch.func_70297_j_();

        // Asks for three runs of one 1000-item part; the expected two are the runs that fit the
        // type's shared slot capacity.
        long taken = takeRuns(hatch, Collections.singletonList(PushStaging.Part.item(type, 1000L)), 3L);
        h.assertEquals(2L, taken, "One run is staged and one more fits the shared capacity");
        ItemStackG[] stored = (ItemStackG[]) LongInputBufferTests.field(hatch.buffers.get(0), "mStoredItemInternal");
        h.assertEquals(2L * AMOUNT, total(stored, chunks, cap, h), "Both runs are in the buffer");
        h.succeed();
    }

    /** In the superfluid hatch an input slot holds what one buffer slot holds; a CM push of 128 items
     *  is recorded as two chunks of 64. */
    @GameTest(template = "sifter", timeoutTicks = 200)
    public static void superfluidCmChunksFitItsBufferSlots(GameTestHelper h) {
        // Offset 68 selects the hatch variant whose input slot limit equals its buffer slot
        // capacity, which is the precondition asserted next.
        BufferedDualInputHatch hatch = place(h, Config.metaTileEntityOffset + 68);
        h.assertEquals(hatch.itemLimit(), hatch.func_70297_j_(), "An input slot holds what one buffer slot holds");
        ItemStack type = new ItemStack(Blocks.field_150406_ce, 1, 5);

        h.assertTrue(hatch.pushPatternCM(null, table(type, 128L), ForgeDirection.UNKNOWN),
                "CM mode accepts the input");
        h.assertTrue(hatch.isInputEmpty(), "The input is filed into a buffer");
        // 128 items are split at that shared capacity into two records of 64 and nothing more.
        assertRecorded(h, hatch, 64L, 64L);
        h.succeed();
    }

    /** A batch of 128 inserted through a normal ME interface adaptor is filed into two records of 64. */
    @GameTest(template = "sifter", timeoutTicks = 200)
    public static void superfluidInterfaceChunksFitItsBufferSlots(GameTestHelper h) {
        BufferedDualInputHatch hatch = place(h, Config.metaTileEntityOffset + 68);
        ItemStack type = new ItemStack(Blocks.field_150406_ce, 1, 6);
        // The adaptor is taken from the hatch's base tile on its west side, the side a
        // neighbouring ME interface would insert through.
        InventoryAdaptor adaptor = InventoryAdaptor.getAdaptor(hatch.getBaseMetaTileEntity(),
            ForgeDirection.WEST);

        h.assertNull(adaptor.addItems(ChancePatternTests.sized(type, 128)), "A normal ME interface inserts the batch");
        // classifyForce files the input slots into a buffer immediately, so the check does not
        // have to wait for the hatch's own tick.
        h.assertNotNull(hatch.classifyForce(), "The inserted batch is filed into a buffer");
        h.assertTrue(hatch.isInputEmpty(), "Nothing stays in the input slots");
        assertRecorded(h, hatch, 64L, 64L);
        h.succeed();
    }

    /** The GUI handler uses the input slot's stack limit and returns the rest of an oversized stack. */
    @GameTest(template = "sifter", timeoutTicks = 200)
    public static void guiUsesTheInputSlotCapacity(GameTestHelper h) {
        BufferedDualInputHatch hatch = hatch(h);
        AEInputItemHandler gui = (AEInputItemHandler) hatch.getInventoryHandler();
        int limit = hatch.func_70297_j_();
        h.assertEquals(limit, gui.getSlotLimit(0), "The GUI slot holds what the input slot holds");

        ItemStack rest = gui.insertItem(0, ChancePatternTests.sized(
            new ItemStack(Blocks.field_150406_ce, 1, 7), 200), false);
        // A null return means everything was inserted, which counts as a rest of 0; with a limit
        // below 200 the rest is 200 - limit.
        h.assertEquals(200 - limit, rest == null ? 0L : rest.field_77994_a, "The rest stays on the cursor");
        h.assertEquals(limit, gui.amount(0), "The slot is filled to its capacity");
        h.succeed();
    }

    /** Extra runs keep the slot shares recorded by the first run. */
    @GameTest(template = "sifter", timeoutTicks = 200)
    public static void extraRunsKeepTheRecordedSlotShares(GameTestHelper h) {
        // Offset 38 selects a hatch variant other than the default one from hatch(h), for a run
        // with two item types.
        BufferedDualInputHatch hatch = place(h, Config.metaTileEntityOffset + 32 + 6);
        ItemStack wire = new ItemStack(Blocks.field_150406_ce, 1, 8);
        ItemStack rod = new ItemStack(Blocks.field_150406_ce, 1, 9);
        List<PushStaging.Part> run = List.of(
            PushStaging.Part.item(wire, 64L), PushStaging.Part.item(wire, 64L), PushStaging.Part.item(rod, 1L));

        // Each run pushes two 64-stacks of the first type and one item of the second, so ten runs
        // should give 640, 640 and 10 in the first three slots.
        h.assertEquals(10L, takeRuns(hatch, run, 10L), "Ten runs fit the buffer");
        ItemStackG[] stored = (ItemStackG[]) LongInputBufferTests.field(hatch.buffers.get(0), "mStoredItemInternal");
        h.assertEquals(640L, stored[0].stackSize(), "The first wire slot holds its share of every run");
        h.assertEquals(640L, stored[1].stackSize(), "The second wire slot holds its share of every run");
        h.assertEquals(10L, stored[2].stackSize(), "The rod slot holds one per run");
        h.assertEquals(10L, copies(hatch, hatch.buffers.get(0)), "The buffer holds ten runs");
        h.succeed();
    }

    /** Only a slot that reaches its capacity diverts from the recorded shares: the large slot stops at
     *  its capacity and the small slot takes the rest. */
    @GameTest(template = "sifter", timeoutTicks = 200)
    public static void extraRunsSpillOnlyPastASlotsCapacity(GameTestHelper h) {
        BufferedDualInputHatch hatch = hatch(h);
        ItemStack type = new ItemStack(Blocks.field_150406_ce, 1, 10);
        long cap = hatch.itemLimit();
        List<PushStaging.Part> run = List.of(
            PushStaging.Part.item(type, 8L), PushStaging.Part.item(type, 56L));

        // A run is 8 + 56 = 64 items of one type, so six runs bring 384. Going by its share, slot
        // 1 would take 6 * 56 = 336; it is clamped at cap, and slot 0 takes 384 - cap.
        h.assertEquals(6L, takeRuns(hatch, run, 6L), "Six runs fit the shared capacity");
        ItemStackG[] stored = (ItemStackG[]) LongInputBufferTests.field(hatch.buffers.get(0), "mStoredItemInternal");
        h.assertEquals(cap, stored[1].stackSize(), "The large slot stops at its capacity");
        h.assertEquals(6L * 64 - cap, stored[0].stackSize(), "The small slot takes what the large one cannot");
        h.assertEquals(6L, copies(hatch, hatch.buffers.get(0)), "The buffer holds six runs");
        h.succeed();
    }

    /**
     * Checks the first buffer's recorded slot sizes in order against chunks and asserts the slot
     * right after them is empty. The array must therefore be longer than chunks.
     */
    private static void assertRecorded(GameTestHelper h, BufferedDualInputHatch hatch, long... chunks) {
        IAEItemStack[] single = (IAEItemStack[]) LongInputBufferTests.field(hatch.buffers.get(0),
            "mStoredItemInternalSingle");
        for (int ix = 0; ix < chunks.length; ix++) {
            h.assertEquals(chunks[ix], LongStacks.amount(single[ix]), recordedSlotMessage(ix));
        }
        h.assertNull(single[chunks.length], "No further slot is recorded");
    }

    /** A buffer with no slot records is empty and not full; filled to its capacity it is full. */
    @GameTest(template = "sifter", timeoutTicks = 200)
    public static void aBufferWithNothingRecordedIsNotFull(GameTestHelper h) {
        BufferedDualInputHatch hatch = hatch(h);
        BufferedDualInputHatch.DualInvBuffer buffer = hatch.buffers.get(0);
        // Rebuilds the buffer's slot records before full() and isEmpty() are queried, here with
        // nothing stored yet.
        buffer.updateSlots();
        h.assertFalse(buffer.full(), "A buffer with nothing recorded is not full");
        h.assertTrue(buffer.isEmpty(), "A buffer with nothing recorded is empty");

        ItemStack type = new ItemStack(Blocks.field_150406_ce, 1, 10);
        List<PushStaging.Part> run = List.of(
            PushStaging.Part.item(type, 8L), PushStaging.Part.item(type, 56L));
        // Each run is 64 items of one type spread over two slots of itemLimit each, so 2 *
        // itemLimit / 64 runs fill both slots; the integer division drops a partial run.
        long runs = 2L * hatch.itemLimit() / 64L;
        h.assertEquals(runs, takeRuns(hatch, run, runs), "The runs that fill the shared capacity are taken");
        buffer.updateSlots();
        h.assertTrue(buffer.full(), "A buffer at its capacity is full");
        h.assertFalse(buffer.isEmpty(), "A stocked buffer is not empty");
        h.succeed();
    }

    /**
     * Default hatch variant for most tests: offset 36 from the mod's meta tile entity base.
     */
    private static BufferedDualInputHatch hatch(GameTestHelper h) {
        return place(h, Config.metaTileEntityOffset + 32 + 4);
    }

    private static BufferedDualInputHatch place(GameTestHelper h, int id) {
        // Builds the sifter with the given hatch id, then disables the controller so the machine
        // does not consume buffered inputs while the test inspects them.
        ChancePatternTests.buildSifter(h, true, id);
        h.gtnh().multiBlockController(ChancePatternTests.SIFTER).getBaseMetaTileEntity().disableWorking();
        return h.gtnh().metaTileEntity(ChancePatternTests.HATCH);
    }

    private static MEInventoryCrafting table(ItemStack type) {
        return table(type, AMOUNT);
    }

    private static MEInventoryCrafting table(ItemStack type, long amount) {
        // A 1x1 crafting inventory with a null container is enough to carry one long-sized stack
        // into pushPatternCM.
        MEInventoryCrafting table = new MEInventoryCrafting(new ContainerNull(), 1, 1);
        table.setInventorySlotContents(0, LongStacks.item(type, amount));
        return table;
    }

    /**
     * Sums the first slots entries, counting null as 0, and asserts along the way that every one
     * of them is within cap.
     */
    private static long total(ItemStackG[] stored, int slots, long cap, GameTestHelper h) {
        long total = 0;
        for (int ix = 0; ix < slots; ix++) {
            long now = stored[ix] == null ? 0 : stored[ix].stackSize();
            h.assertTrue(now <= cap, slotWithinCapacityMessage(ix));
            total += now;
        }
        return total;
    }

    /** num/den of the buffer's possible copies as a whole number, or -1 if it is not one. */
    private static long copies(BufferedDualInputHatch hatch, BufferedDualInputHatch.DualInvBuffer buffer) {
        // The possible copies come back as a fraction; a denominator of 1 means a whole number of
        // runs, e.g. 2/1 gives 2, while 3/2 gives -1 so the equality checks fail.
        Object copies = hatch.getPossibleCopies(buffer);
        long num = (Long) LongInputBufferTests.field(copies, "num");
        long den = (Long) LongInputBufferTests.field(copies, "den");
        return den == 1 ? num : -1;
    }

    /** Calls the hatch's private takeRuns and returns the number of runs it took. */
    private static long takeRuns(BufferedDualInputHatch hatch, List<PushStaging.Part> run,
        long runs) {
        try {
            // takeRuns is private, so it is looked up by its exact parameter types; any reflection
            // failure becomes an AssertionError and fails the test.
            Method m = BufferedDualInputHatch.class.getDeclaredMethod("takeRuns",
                List.class, long.class);
            m.setAccessible(true);
            return (Long) m.invoke(hatch, run, runs);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    private static String cmPushChunkMessage(int i) {
        return "Chunk " + i + " is cut at the slot stack limit";
    }

    private static String recordedSlotMessage(int i) {
        return "Recorded slot " + i;
    }

    private static String slotWithinCapacityMessage(int i) {
        return "Slot " + i + " stays within its capacity";
    }
}
