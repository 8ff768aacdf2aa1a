// Stand-in for Applied Energistics 2: a grid's crafting. Patterns come from the active crafting providers
// on each call. A job is planned plainly: copies of the first pattern that makes the type, and it is a
// simulation when storage lacks any of their inputs. A started job takes its inputs out of storage and
// its CPU then waits for the output (see CraftingCPUCluster).
package appeng.me;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Future;

import com.google.common.collect.ImmutableCollection;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;

import appeng.api.config.Actionable;
import appeng.api.config.CraftingAllow;
import appeng.api.networking.IGrid;
import appeng.api.networking.IGridNode;
import appeng.api.networking.crafting.ICraftingCPU;
import appeng.api.networking.crafting.ICraftingCallback;
import appeng.api.networking.crafting.ICraftingGrid;
import appeng.api.networking.crafting.ICraftingJob;
import appeng.api.networking.crafting.ICraftingLink;
import appeng.api.networking.crafting.ICraftingMedium;
import appeng.api.networking.crafting.ICraftingPatternDetails;
import appeng.api.networking.crafting.ICraftingProvider;
import appeng.api.networking.crafting.ICraftingProviderHelper;
import appeng.api.networking.crafting.ICraftingRequester;
import appeng.api.networking.security.BaseActionSource;
import appeng.api.networking.storage.IStorageGrid;
import appeng.api.storage.data.IAEStack;
import appeng.me.cluster.implementations.CraftingCPUCluster;
import appeng.util.Platform;

import net.minecraft.world.World;

final class GridCrafting implements ICraftingGrid {

    private record Job(IGrid grid, IAEStack<?> output, ICraftingPatternDetails pattern, long copies,
            boolean isSimulation) implements ICraftingJob {}

    private final Grid grid;

    GridCrafting(Grid grid) {
        this.grid = grid;
    }

    /** Asks the active crafting providers now: the patterns by the types they make, and the emitable types. */
    private void collect(Map<IAEStack<?>, List<ICraftingPatternDetails>> patterns, Set<IAEStack<?>> emitable) {
        ICraftingProviderHelper helper = new ICraftingProviderHelper() {

            @Override
            public void addCraftingOption(ICraftingMedium medium, ICraftingPatternDetails details) {
                for (IAEStack<?> o : details.getCondensedAEOutputs())
                    patterns.computeIfAbsent(o.copy(), k -> new ArrayList<>()).add(details);
            }

            @Override
            public void setEmitable(IAEStack<?> stack) {
                emitable.add(stack.copy());
            }
        };
        for (IGridNode n : grid.getNodes()) {
            if (n.isActive() && n.getMachine() instanceof ICraftingProvider p) p.provideCrafting(helper);
        }
    }

    @Override
    public Future<ICraftingJob> beginCraftingJob(World world, IGrid g, BaseActionSource src, IAEStack<?> what,
            ICraftingCallback callback) {
        // The job is planned at once on the caller's thread, and the callback runs before this
        // returns. AE2 plans a crafting job in the background, so its future may not be done yet.
        List<ICraftingPatternDetails> ps = getCraftingMultiPatterns().get(what);
        Job job;
        if (ps == null || ps.isEmpty()) {
            job = new Job(g, what.copy(), null, 0, true);
        } else {
            ICraftingPatternDetails d = ps.get(0);
            long per = 0;
            for (IAEStack<?> o : d.getCondensedAEOutputs()) if (o.equals(what)) per += o.getStackSize();
            long n = Math.max(1, what.getStackSize());
            long copies = n / per + (n % per == 0 ? 0 : 1);
            boolean missing = false;
            IStorageGrid sg = g.getCache(IStorageGrid.class);
            for (IAEStack<?> in : d.getCondensedAEInputs()) {
                long need = in.getStackSize() > Long.MAX_VALUE / copies ? -1 : in.getStackSize() * copies;
                IAEStack<?> have = need < 0 ? null
                        : move(sg, in.copy().setStackSize(need), src, Actionable.SIMULATE, true);
                if (have == null || have.getStackSize() < need) missing = true;
            }
            job = new Job(g, what.copy(), d, copies, missing);
        }
        if (callback != null) callback.calculationComplete(job);
        return CompletableFuture.completedFuture(job);
    }

    /** Extracts from or inserts into the storage of the stack's kind. */
    static IAEStack<?> move(IStorageGrid sg, IAEStack<?> s, BaseActionSource src, Actionable mode, boolean extract) {
        var inv = s.isItem() ? sg.getItemInventory() : sg.getFluidInventory();
        return extract ? Platform.poweredExtraction(null, inv, s, src, mode)
                : Platform.poweredInsert(null, inv, s, src);
    }

    @Override
    public ICraftingLink submitJob(ICraftingJob job, ICraftingRequester requester, ICraftingCPU target,
            boolean prioritizePower, BaseActionSource src) {
        // prioritizePower is ignored, and the first free CPU in grid order takes the job. AE2 uses
        // the flag to rank its free CPUs.
        if (!(job instanceof Job j) || j.isSimulation()) return null;
        for (CraftingCPUCluster cpu : grid.clusters()) {
            if (target != null && cpu != target || cpu.isBusy() || !cpu.isActive()) continue;
            if (requester != null && cpu.getCraftingAllowMode() == CraftingAllow.ONLY_PLAYER) continue;
            List<IAEStack<?>> taken = new ArrayList<>();
            IStorageGrid sg = j.grid().getCache(IStorageGrid.class);
            for (IAEStack<?> in : j.pattern().getCondensedAEInputs()) {
                IAEStack<?> req = in.copy().setStackSize(in.getStackSize() * j.copies());
                IAEStack<?> got = move(sg, req, src, Actionable.MODULATE, true);
                if (got != null) taken.add(got);
                if (got == null || got.getStackSize() < req.getStackSize()) {
                    for (IAEStack<?> t : taken) move(sg, t, src, Actionable.MODULATE, false);
                    return null;
                }
            }
            return cpu.start(j.output(), requester, src);
        }
        return null;
    }

    @Override
    public ImmutableSet<ICraftingCPU> getCpus() {
        return ImmutableSet.copyOf(grid.clusters());
    }

    @Override
    public ImmutableCollection<ICraftingPatternDetails> getCraftingFor(IAEStack<?> what,
            ICraftingPatternDetails details, int slot, World world) {
        List<ICraftingPatternDetails> ps = getCraftingMultiPatterns().get(what);
        return ps == null ? ImmutableList.of() : ImmutableList.copyOf(ps);
    }

    @Override
    public Map<IAEStack<?>, List<ICraftingPatternDetails>> getCraftingMultiPatterns() {
        Map<IAEStack<?>, List<ICraftingPatternDetails>> patterns = new LinkedHashMap<>();
        collect(patterns, new HashSet<>());
        return patterns;
    }

    @Override
    public boolean canEmitFor(IAEStack<?> what) {
        Set<IAEStack<?>> emitable = new HashSet<>();
        collect(new HashMap<>(), emitable);
        return emitable.contains(what);
    }

    @Override
    public boolean isRequesting(IAEStack<?> what) {
        for (CraftingCPUCluster cpu : grid.clusters()) if (cpu.isBusy() && cpu.canAccept(what)) return true;
        return false;
    }
}
