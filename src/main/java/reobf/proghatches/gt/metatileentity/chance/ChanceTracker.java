package reobf.proghatches.gt.metatileentity.chance;

import appeng.api.networking.IGridHost;
import appeng.api.networking.IGridNode;
import appeng.api.storage.data.IAEStack;
import appeng.me.GridAccessException;
import appeng.me.helpers.IGridProxyable;

import gregtech.api.metatileentity.implementations.MTEMultiBlockBase;
import gregtech.api.util.GTRecipe;
import gregtech.common.tileentities.machines.IDualInputInventory;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.item.ItemStack;
import net.minecraftforge.fluids.FluidStack;

import reobf.proghatches.ae.TileChanceController;
import reobf.proghatches.gt.metatileentity.BufferedDualInputHatch;

/**
 * The chance-accounting bridge around the dual-hatch inventory: a snapshot
 * before consumption, the consumption diff after it, and settlement once
 * the controller's outputs are known.
 */
public final class ChanceTracker {

    /** The recipe about to be started, captured by {@link #applied} and
     *  handed to the buffer's ledger in {@link #after}. */
    private static GTRecipe appliedRecipe;
    /** Chance multiplier captured alongside {@link #appliedRecipe}. */
    private static double appliedChanceMult = 1.0;

    private ChanceTracker() {}

    /** Capture the recipe about to be started and its chance multiplier. */
    public static void applied(GTRecipe recipe, double chanceMult) {
        appliedRecipe = recipe;
        appliedChanceMult = chanceMult;
    }

    /** Pre-consumption snapshot for a chance buffer, {@code null} otherwise. */
    public static Object before(IDualInputInventory slot) {
        if (slot instanceof BufferedDualInputHatch.DualInvBuffer) {
            BufferedDualInputHatch.DualInvBuffer b = (BufferedDualInputHatch.DualInvBuffer) slot;
            if (b.chance != null) {
                // stale-start guard: only this run's capture may reach the ledger
                appliedRecipe = null;
                appliedChanceMult = 1.0;
                return b.chanceContents();
            }
        }
        return null;
    }

    /** Post-consumption diff → onConsumed; returns the buffer as the settle token. */
    public static Object after(IDualInputInventory slot, Object snapshot, int parallels) {
        // Precondition: slot is the chance buffer for which before() returned the snapshot. Any
        // other slot throws a ClassCastException here.
        BufferedDualInputHatch.DualInvBuffer b = (BufferedDualInputHatch.DualInvBuffer) slot;
        if (b.chance == null) return null;
        List<IAEStack<?>> before = (List<IAEStack<?>>) snapshot;
        List<IAEStack<?>> now = b.chanceContents();
        List<IAEStack<?>> diff = new ArrayList<>();
        for (IAEStack<?> s : before) {
            // Only decreases count as consumption; inputs that grew or appeared during the run are
            // ignored.
            long n = s.getStackSize() - ChanceData.amountOf(now, s);
            if (n <= 0) continue;
            IAEStack<?> d = s.copy();
            d.setStackSize(n);
            diff.add(d);
        }
        b.chance.onConsumed(diff, parallels);
        // Shared static state: each before/applied/after sequence must complete without
        // interleaving with another.
        b.chance.lastRecipe = appliedRecipe;
        b.chance.lastChanceMult = appliedChanceMult;
        return b;
    }

    /** Settlement + reporting. The token is the buffer {@link #after}
     *  returned; anything else is ignored. */
    public static void settle(MTEMultiBlockBase controller, Object token) {
        if (token instanceof BufferedDualInputHatch.DualInvBuffer) {
            BufferedDualInputHatch.DualInvBuffer b = (BufferedDualInputHatch.DualInvBuffer) token;
            ChanceData c = b.chance;
            if (c == null) return;
            List<IAEStack<?>> produced = new ArrayList<>();
            if (controller.mOutputItems != null) {
                // Built through add(), so null outputs are skipped and repeated stacks merge
                // before settling.
                for (ItemStack s : controller.mOutputItems) ChanceData.add(produced, ChanceData.of(s));
            }
            if (controller.mOutputFluids != null) {
                for (FluidStack f : controller.mOutputFluids) ChanceData.add(produced, ChanceData.of(f));
            }
            List<IAEStack<?>> surplus = c.settle(produced);
            BufferedDualInputHatch hatch = b.hatch();
            // Debt is settled even with no active controller; only the reporting is skipped.
            TileChanceController t = findController(hatch);
            if (t != null) {
                t.recordRuns(c, c.lastRuns, produced, c.lastRecipe, c.lastChanceMult);
                t.expectSurplus(surplus);
            }
            // The captured recipe belongs to this run only.
            c.lastRecipe = null;
            // Recomputed after settlement, against the contents left after consumption.
            c.pending = c.needsRefill(b.chanceContents());
            // Fully paid → reset the counters.
            if (!c.owed()) {
                c.refilledRuns = 0;
                c.idle = 0;
            }
            hatch.func_70296_d();
        }
    }

    /** Is the hatch's AE link up? A hatch without a grid proxy counts as online. */
    public static boolean online(BufferedDualInputHatch hatch) {
        if (hatch instanceof IGridProxyable) {
            IGridProxyable gp = (IGridProxyable) hatch;
            // An inactive proxy counts as offline.
            if (!gp.getProxy().isActive()) return false;
        }
        return true;
    }

    /**
     * Find an ACTIVE chance controller on the hatch's AE grid, or
     * {@code null} if there is none or the grid can't be reached.
     */
    public static TileChanceController findController(BufferedDualInputHatch hatch) {
        if (hatch instanceof IGridProxyable) {
            IGridProxyable gp = (IGridProxyable) hatch;
            try {
                // Returns the first active controller. A grid that cannot be reached yields null
                // instead of an exception.
                for (IGridNode n : gp.getProxy().getGrid().getMachines(TileChanceController.class)) {
                    IGridHost machine = n.getMachine();
                    if (machine instanceof TileChanceController) {
                        TileChanceController t = (TileChanceController) machine;
                        if (t.getProxy().isActive()) return t;
                    }
                }
                return null;
            } catch (GridAccessException e) {
                return null;
            }
        }
        return null;
    }
}
