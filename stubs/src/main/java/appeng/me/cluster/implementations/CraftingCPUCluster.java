// Stand-in for Applied Energistics 2: a crafting CPU. A started job waits for its output; output inserted
// into the grid goes to the job's requester (or, with none, to storage once the job is done).
package appeng.me.cluster.implementations;

import java.util.ArrayList;
import java.util.List;

import appeng.api.config.Actionable;
import appeng.api.config.CraftingAllow;
import appeng.api.networking.crafting.ICraftingCPU;
import appeng.api.networking.crafting.ICraftingLink;
import appeng.api.networking.crafting.ICraftingRequester;
import appeng.api.networking.security.BaseActionSource;
import appeng.api.networking.storage.IStorageGrid;
import appeng.api.storage.data.IAEStack;
import appeng.crafting.CraftingLink;
import appeng.me.GridAccessException;
import appeng.tile.crafting.TileCraftingTile;
import appeng.util.Platform;

public class CraftingCPUCluster implements ICraftingCPU {

    private final TileCraftingTile tile;
    private CraftingAllow allow = CraftingAllow.ALLOW_ALL;
    private CraftingLink link;
    private ICraftingRequester requester;
    private BaseActionSource source;
    /** The output still awaited; null while idle. */
    private IAEStack<?> waiting;
    /** Output the requester did not take, handed to storage when the job ends. */
    private final List<IAEStack<?>> finished = new ArrayList<>();

    public CraftingCPUCluster(TileCraftingTile tile) {
        this.tile = tile;
    }

    /** Starts waiting for the output of a job whose inputs were taken; returns its link. */
    public ICraftingLink start(IAEStack<?> output, ICraftingRequester requester, BaseActionSource src) {
        this.waiting = output.copy();
        this.requester = requester;
        this.source = src;
        this.link = new CraftingLink(this);
        return link;
    }

    @Override
    public boolean isBusy() {
        return waiting != null;
    }

    public boolean isActive() {
        return tile.getProxy().isActive();
    }

    public CraftingAllow getCraftingAllowMode() {
        return allow;
    }

    public void setCraftingAllowMode(CraftingAllow allow) {
        this.allow = allow;
    }

    public ICraftingLink getLastCraftingLink() {
        return link;
    }

    /** Busy and waiting for this type. */
    public boolean canAccept(IAEStack<?> stack) {
        return waiting != null && stack != null && waiting.isSameType(stack);
    }

    /** Takes up to the awaited amount; returns the rest, or null when it took all. */
    public IAEStack<?> injectItems(IAEStack<?> input, Actionable mode, BaseActionSource src) {
        if (!canAccept(input)) return input;
        long n = Math.min(waiting.getStackSize(), input.getStackSize());
        if (mode == Actionable.MODULATE) {
            IAEStack<?> got = input.copy().setStackSize(n);
            IAEStack<?> left = requester == null ? got : requester.injectCraftedItems(link, got, Actionable.MODULATE);
            if (left != null && left.getStackSize() > 0) finished.add(left);
            waiting.setStackSize(waiting.getStackSize() - n);
            if (waiting.getStackSize() <= 0) end(false);
        }
        return n >= input.getStackSize() ? null : input.copy().setStackSize(input.getStackSize() - n);
    }

    /** Stops the job; its link reads as cancelled. */
    public void cancel() {
        // The inputs taken when the job started are not put back. AE2's cancel returns the CPU's
        // held items to storage.
        if (waiting == null) return;
        if (!link.isCanceled()) {
            link.cancel();
            return;
        }
        end(true);
    }

    private void end(boolean canceled) {
        waiting = null;
        if (!canceled) link.markDone();
        if (requester != null) requester.jobStateChange(link);
        try {
            IStorageGrid sg = tile.getProxy().getStorage();
            for (IAEStack<?> s : finished) {
                Platform.poweredInsert(null, s.isItem() ? sg.getItemInventory() : sg.getFluidInventory(), s, source);
            }
        } catch (GridAccessException e) {
            // off the grid: the output is lost with the job
        }
        finished.clear();
    }
}
