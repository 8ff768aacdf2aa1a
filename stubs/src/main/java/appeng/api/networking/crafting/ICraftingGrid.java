// Stand-in for Applied Energistics 2: a grid's crafting: offered patterns, CPUs and jobs.
package appeng.api.networking.crafting;

import java.util.List;
import java.util.Map;
import java.util.concurrent.Future;

import com.google.common.collect.ImmutableCollection;
import com.google.common.collect.ImmutableSet;

import appeng.api.networking.IGrid;
import appeng.api.networking.security.BaseActionSource;
import appeng.api.storage.data.IAEStack;

import net.minecraft.world.World;

public interface ICraftingGrid {

    /** Plans a job for the stack on the grid's storage. */
    Future<ICraftingJob> beginCraftingJob(World world, IGrid grid, BaseActionSource src, IAEStack<?> what,
            ICraftingCallback callback);

    /** Starts the job on the CPU (or any free one); null when it cannot start. */
    ICraftingLink submitJob(ICraftingJob job, ICraftingRequester requester, ICraftingCPU target,
            boolean prioritizePower, BaseActionSource src);

    ImmutableSet<ICraftingCPU> getCpus();

    /** Offered patterns that make the stack. */
    ImmutableCollection<ICraftingPatternDetails> getCraftingFor(IAEStack<?> what, ICraftingPatternDetails details,
            int slot, World world);

    /** Offered patterns by the types they make. */
    Map<IAEStack<?>, List<ICraftingPatternDetails>> getCraftingMultiPatterns();

    boolean canEmitFor(IAEStack<?> what);

    /** A running job waits for the stack. */
    boolean isRequesting(IAEStack<?> what);
}
