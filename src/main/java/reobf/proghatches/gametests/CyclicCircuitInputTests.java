/*
 * Game tests that check how the cyclic pattern dual input hatch handles programming circuits and
 * queued doses on a palladium test line. Every test builds a Line, waits up to 120 ticks for
 * assertReady, then runs one step. The first test publishes a cycle, checks that tampered crafting
 * grids are rejected without changing the cycSeeds or cycDoses tags, and then checks that a
 * correct grid is accepted. The other tests put one dose into the hatch's private doses collection
 * through a saved snapshot. They then call drainDoses, refundAll or onBlockDestroyed and compare
 * the circuit and stone counts held by the line.
 */
package reobf.proghatches.gametests;

import appeng.api.networking.crafting.ICraftingJob;
import appeng.api.networking.crafting.ICraftingPatternDetails;
import appeng.api.networking.security.BaseActionSource;
import appeng.api.storage.data.IAEFluidStack;
import appeng.api.storage.data.IAEItemStack;
import appeng.api.storage.data.IAEStack;
import appeng.container.ContainerNull;

import com.glodblock.github.common.item.ItemFluidPacket;
import com.gtnewhorizons.horizonqa.api.GameTestHelper;
import com.gtnewhorizons.horizonqa.api.annotation.GameTest;
import com.gtnewhorizons.horizonqa.api.annotation.GameTestHolder;

import gregtech.api.metatileentity.BaseMetaTileEntity;
import gregtech.api.util.GTUtility;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Collection;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import net.minecraft.init.Blocks;
import net.minecraft.inventory.InventoryCrafting;
import net.minecraft.item.ItemStack;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.nbt.NBTTagList;
import net.minecraft.tileentity.TileEntity;

import reobf.proghatches.gt.metatileentity.BufferedDualInputHatch;
import reobf.proghatches.gt.metatileentity.CyclicPatternDualInputHatch;
import reobf.proghatches.gt.metatileentity.DualInputHatch;
import reobf.proghatches.gt.metatileentity.bufferutil.ItemStackG;
import reobf.proghatches.item.ItemProgrammingCircuit;

@GameTestHolder(value = "programmablehatches", templatePrefix = "chance")
public class CyclicCircuitInputTests {

    /**
     * The 800-tick limit covers the 120-tick ME wait plus the 600-tick publish wait (720 ticks),
     * with some margin.
     */
    @GameTest(template = "palladium", timeoutTicks = 800)
    public static void requiresExactCircuitInputs(final GameTestHelper helper) {
        final PalladiumLineTests.Line line = new PalladiumLineTests.Line(helper, false);
        helper.startSequence()
            .thenWaitUntil("wait for ME", 120, line::assertReady)
            .thenExecute("install the cycle", line::installCycle)
            .thenWaitUntil(
                "wait for the published cycle",
                600,
                () -> helper.assertTrue(line.offered(line.raw), "The cycle should be published"))
            .thenExecute("reject unsupplied circuits and accept the full batch", () -> {
                line.assertCircuitInputs();
                line.syncSeeds();
                // Fetched only after the cycle is offered, so the pushes below use the same
                // pattern AE sees.
                final ICraftingPatternDetails pattern = line.publishedCycle();
                // Declared outside the try so the catch block can cancel a job that is still
                // running.
                Future<ICraftingJob> missing = null;
                try {
                    missing = line.crafting()
                        .beginCraftingJob(
                            helper.getWorld(),
                            line.cyclic.getProxy()
                                .getGrid(),
                            new BaseActionSource(),
                            ChancePatternTests.ae(line.raw, 2),
                            null);
                    // The five-second bound makes a planner that hangs fail this step instead of
                    // blocking the sequence.
                    helper.assertTrue(
                        missing.get(5, TimeUnit.SECONDS)
                            .isSimulation(),
                        "AE must report missing circuits when neither stock nor a provider can supply them");
                } catch (final Exception e) {
                    // Any exception from planning or from the timed get, including a timeout,
                    // cancels the job first and is then rethrown as a test failure.
                    if (missing != null) missing.cancel(true);
                    throw new AssertionError("The missing-circuit plan should complete", e);
                }

                // Every mode is compared against this one baseline, so a rejected push that
                // changed state would fail on that iteration or a later one.
                final NBTTagCompound before = saved(line);
                // Each mode selects one branch in table: missing drops circuit inputs, wrong swaps
                // circuit 9 for circuit 2, short and extra move circuit 1 by one, and unscaled
                // leaves circuit amounts at a single copy.
                for (final String mode : Arrays.asList("missing", "wrong", "short", "unscaled", "extra")) {
                    helper.assertFalse(
                        line.cyclic.pushPattern(pattern, table(pattern, 2, mode)),
                        "The cycle must reject " + mode + " programming circuits");
                    final NBTTagCompound after = saved(line);
                    helper.assertEquals(
                        before.func_74781_a("cycSeeds"),
                        after.func_74781_a("cycSeeds"),
                        "Rejected input must preserve seeds");
                    helper.assertEquals(
                        before.func_74781_a("cycDoses"),
                        after.func_74781_a("cycDoses"),
                        "Rejected input must preserve queued doses");
                }

                // "complete" matches no tampering branch, so each condensed input appears scaled
                // by two.
                helper
                    .assertTrue(line.cyclic.pushPattern(pattern, table(pattern, 2, "complete")), "Two fully supplied copies should be accepted without a provider");
                boolean one = false;
                boolean nine = false;
                // The one and nine flags are set across all buffers, so the two circuits may sit
                // in different buffers.
                for (final BufferedDualInputHatch.DualInvBuffer buffer : line.cyclic.buffers) {
                    for (final ItemStackG stored :
                        (ItemStackG[]) field(buffer, "mStoredItemInternal")) {
                        // Null entries are empty slots.
                        if (stored == null) continue;
                        final ItemStack item = stored.getStack();
                        helper.assertFalse(
                            item.func_77973_b() instanceof ItemProgrammingCircuit,
                            "Programming wrappers should be consumed by programming");
                        if (item.func_77969_a(GTUtility.getIntegratedCircuit(1))) one = true;
                        if (item.func_77969_a(GTUtility.getIntegratedCircuit(9))) nine = true;
                    }
                }
                helper.assertTrue(
                    one && nine,
                    "Each recipe buffer should retain its supplied circuit configuration");
            })
            .thenSucceed();
    }

    /**
     * Three hundred ticks leaves room after the 120-tick ME wait, because the step itself runs at
     * once.
     */
    @GameTest(template = "palladium", timeoutTicks = 300)
    public static void pendingDosesSurviveReloadAndRefund(final GameTestHelper helper) {
        final PalladiumLineTests.Line line = new PalladiumLineTests.Line(helper, false);
        helper.startSequence()
            .thenWaitUntil("wait for ME", 120, line::assertReady)
            .thenExecute("restore paid queued inputs", () -> {
                // A paid dose of three runs on lane 1, each run holding one stone, two of circuit
                // 1 and one of circuit 9.
                restoreDose(line, true, 3, 1);
                final NBTTagCompound saved = saved(line);
                // Reads the first dose of the saved list to check that the paid flag reached the
                // written state.
                helper.assertTrue(
                    saved.func_150295_c("cycDoses", 10)
                        .func_150305_b(0)
                        .func_74767_n("circuitsPaid"),
                    "Paid circuit provenance should be saved");
                // Reloads from the compound just written, so the refund acts on doses that went
                // through a save and a load.
                restoreSnapshot(line, saved);
                invoke(line.cyclic, "refundAll");
                // Three runs of one stone give 3 stone back, and no circuits are returned even
                // though the dose was marked paid.
                assertRefunded(helper, line, 0, 0, 3);
                // The second call must find nothing left, so the counts stay at 3 stone and not 6.
                invoke(line.cyclic, "refundAll");
                assertRefunded(helper, line, 0, 0, 3);
            })
            .thenSucceed();
    }

    @GameTest(template = "palladium", timeoutTicks = 300)
    public static void legacyQueueDoesNotCreateOrRefundCircuits(final GameTestHelper helper) {
        final PalladiumLineTests.Line line = new PalladiumLineTests.Line(helper, false);
        helper.startSequence()
            .thenWaitUntil("wait for ME", 120, line::assertReady)
            .thenExecute("restore a legacy queue without circuit provenance", () -> {
                // Without the circuitsPaid tag this dose stands for a legacy entry.
                restoreDose(line, false, 3, 1);
                invoke(line.cyclic, "drainDoses");
                // Only the three stone come back; no circuits are created for the unpaid dose.
                assertRefunded(helper, line, 0, 0, 3);
                helper.assertEquals(
                    0L,
                    saved(line)
                        .func_150295_c("cycDoses", 10)
                        .func_74745_c(),
                    "The unpaid legacy dose should be removed");
            })
            .thenSucceed();
    }

    @GameTest(template = "palladium", timeoutTicks = 300)
    public static void circuitsAreConsumedWhenProgrammingIsDisabled(final GameTestHelper helper) {
        final PalladiumLineTests.Line line = new PalladiumLineTests.Line(helper, false);
        helper.startSequence()
            .thenWaitUntil("wait for ME", 120, line::assertReady)
            .thenExecute("dispatch with programming disabled", () -> {
                // Two paid runs on lane 0.
                restoreDose(line, true, 2, 0);
                try {
                    // The field is looked up on DualInputHatch, where it is declared, because
                    // getDeclaredField does not search superclasses.
                    final Field program = DualInputHatch.class.getDeclaredField("program");
                    program.setAccessible(true);
                    program.setBoolean(line.cyclic, false);
                } catch (final ReflectiveOperationException e) {
                    throw new AssertionError(e);
                }
                invoke(line.cyclic, "drainDoses");
                // Nothing returns at drain time, because both runs move into the buffer instead.
                assertRefunded(helper, line, 0, 0, 0);
                helper.assertEquals(
                    0L,
                    saved(line)
                        .func_150295_c("cycDoses", 10)
                        .func_74745_c(),
                    "Both runs should have entered the buffer");
                invoke(line.cyclic, "refundAll");
                // Refunding the buffer then returns the 2 stone, and the circuits stay at zero
                // because they were consumed.
                assertRefunded(helper, line, 0, 0, 2);
            })
            .thenSucceed();
    }

    @GameTest(template = "palladium", timeoutTicks = 300)
    public static void breakingHatchReturnsQueuedMaterials(final GameTestHelper helper) {
        final PalladiumLineTests.Line line = new PalladiumLineTests.Line(helper, false);
        helper.startSequence()
            .thenWaitUntil("wait for ME", 120, line::assertReady)
            .thenExecute("refund queued materials on destruction", () -> {
                restoreDose(line, true, 3, 1);
                // Destroying the block is expected to refund like refundAll: 3 stone and no
                // circuits.
                line.cyclic.onBlockDestroyed();
                assertRefunded(helper, line, 0, 0, 3);
                // A second destruction must not return the materials again.
                line.cyclic.onBlockDestroyed();
                assertRefunded(helper, line, 0, 0, 3);
            })
            .thenSucceed();
    }

    // Builds a crafting grid for the given number of copies, tampering with the circuit inputs according to mode.
    private static InventoryCrafting table(
        final ICraftingPatternDetails pattern,
        final int copies,
        final String mode) {
        // A 3 by 3 grid, so the pattern is assumed to have at most nine condensed inputs, one slot
        // each.
        final InventoryCrafting table = new InventoryCrafting(new ContainerNull(), 3, 3);
        int slot = 0;
        for (final IAEStack<?> input : pattern.getCondensedAEInputs()) {
            // A circuit input is recognised by the class of its item, not by its size or damage.
            final boolean circuit =
                input.isItem() && ((IAEItemStack) input).getItem() instanceof ItemProgrammingCircuit;
            if (circuit && mode.equals("missing")) continue;
            // For example, a circuit of size 1 with two copies becomes 2, but stays 1 in unscaled
            // mode; other inputs always scale.
            long amount = input.getStackSize() * (circuit && mode.equals("unscaled") ? 1 : copies);
            final ItemStack item;
            // This check compares against circuit 1 by equality, so short and extra touch only
            // that input, turning 2 into 1 or 3.
            if (input.equals(PalladiumLineTests.Line.circuit(1))) {
                if (mode.equals("short")) amount -= 1;
                if (mode.equals("extra")) amount += 1;
            }
            if (input.isFluid()) {
                // Works on a copy so the pattern's own fluid stack keeps its size, then wraps the
                // scaled amount as a packet item.
                final IAEFluidStack fluid = ((IAEFluidStack) input).copy();
                fluid.setStackSize(amount);
                item = ItemFluidPacket.newStack(fluid);
            } else {
                // In wrong mode the circuit 2 stack still receives circuit 9's scaled amount on
                // the next line.
                item = input.equals(PalladiumLineTests.Line.circuit(9)) && mode.equals("wrong")
                    ? PalladiumLineTests.Line.circuit(2).getItemStack()
                    : ((IAEItemStack) input).getItemStack()
                        .func_77946_l();
                // toIntExact throws rather than wrapping if the scaled amount exceeds the int
                // range.
                item.field_77994_a = Math.toIntExact(amount);
            }
            table.func_70299_a(slot++, item);
        }
        return table;
    }

    private static NBTTagCompound saved(final PalladiumLineTests.Line line) {
        // A fresh compound is filled from the hatch's tile entity; callers read cycSeeds and
        // cycDoses from it.
        final NBTTagCompound nbt = new NBTTagCompound();
        ((TileEntity) line.cyclic.getBaseMetaTileEntity()).func_145841_b(nbt);
        return nbt;
    }

    private static void restoreDose(
        final PalladiumLineTests.Line line,
        final boolean paid,
        final long runs,
        final int lane) {
        // Starts from the live saved state so every tag other than cycDoses keeps its current
        // value.
        final NBTTagCompound nbt = saved(line);
        final NBTTagList doses = new NBTTagList();
        final NBTTagList inputs = new NBTTagList();
        // The dose inputs hold one stone, circuit 1 with size 2, and circuit 9 at its default
        // size.
        inputs.func_74742_a(ChancePatternTests.ae(new ItemStack(Blocks.field_150348_b), 1).toNBTGeneric());
        final IAEItemStack one = PalladiumLineTests.Line.circuit(1);
        one.setStackSize(2);
        inputs.func_74742_a(one.toNBTGeneric());
        inputs.func_74742_a(PalladiumLineTests.Line.circuit(9).toNBTGeneric());
        final NBTTagCompound dose = new NBTTagCompound();
        dose.func_74782_a("in", inputs);
        dose.func_74772_a("runs", runs);
        dose.func_74768_a("lane", lane);
        // The flag is written only for paid doses, and its absence is what marks a legacy dose.
        if (paid) dose.func_74757_a("circuitsPaid", true);
        doses.func_74742_a(dose);
        // Replaces any existing queue with exactly this one dose.
        nbt.func_74782_a("cycDoses", doses);
        restoreSnapshot(line, nbt);
    }

    // Loads the snapshot into a detached tile and copies its queued doses into the live hatch.
    private static void restoreSnapshot(final PalladiumLineTests.Line line, final NBTTagCompound nbt) {
        // A detached tile is given the world and loaded from the compound, so the hatch's own load
        // path builds the dose objects.
        final BaseMetaTileEntity unloaded = new BaseMetaTileEntity();
        unloaded.func_145834_a(line.helper.getWorld());
        unloaded.func_145839_a((NBTTagCompound) nbt.func_74737_b());
        @SuppressWarnings("unchecked")
        final Collection<Object> restored =
            (Collection<Object>) field(unloaded.getMetaTileEntity(), "doses");
        @SuppressWarnings("unchecked")
        final Collection<Object> pending = (Collection<Object>) field(line.cyclic, "doses");
        // Clearing first leaves the live hatch holding exactly the loaded doses, with none from
        // earlier steps.
        pending.clear();
        pending.addAll(restored);
    }

    private static Object field(final Object instance, final String name) {
        // Walks up the class chain because the field may be declared on a parent class; the first
        // class that declares the name wins.
        Class<?> type = instance.getClass();
        while (type != null) {
            try {
                final Field field = type.getDeclaredField(name);
                field.setAccessible(true);
                return field.get(instance);
            } catch (final NoSuchFieldException e) {
                type = type.getSuperclass();
            } catch (final IllegalAccessException e) {
                throw new AssertionError(e);
            }
        }
        // Reached only when no class in the chain declares the name.
        throw new AssertionError("Missing field " + name);
    }

    private static void assertRefunded(
        final GameTestHelper helper,
        final PalladiumLineTests.Line line,
        final long one,
        final long nine,
        final long stone) {
        // The three checks compare expected counts with what line.stored reports for circuit 1,
        // circuit 9 and stone.
        helper.assertEquals(
            one,
            line.stored(
                PalladiumLineTests.Line.circuit(1).getItemStack()),
            "Returned circuit 1 count");
        helper.assertEquals(
            nine,
            line.stored(
                PalladiumLineTests.Line.circuit(9).getItemStack()),
            "Returned circuit 9 count");
        helper.assertEquals(stone, line.stored(new ItemStack(Blocks.field_150348_b)), "Returned material count");
    }

    private static void invoke(final CyclicPatternDualInputHatch hatch, final String name) {
        try {
            // Only no-argument methods declared directly on CyclicPatternDualInputHatch are found,
            // because getDeclaredMethod does not search superclasses.
            final Method method = CyclicPatternDualInputHatch.class.getDeclaredMethod(name);
            method.setAccessible(true);
            method.invoke(hatch);
        } catch (final ReflectiveOperationException e) {
            // Reflection failures, including an exception thrown inside the invoked method, become
            // a test failure labelled with the method name.
            throw new AssertionError(name, e);
        }
    }
}
