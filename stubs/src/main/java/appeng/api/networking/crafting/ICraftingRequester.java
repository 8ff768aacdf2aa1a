// Stand-in for Applied Energistics 2: a machine that submits crafting jobs and receives their results.
package appeng.api.networking.crafting;

import com.google.common.collect.ImmutableSet;

import appeng.api.config.Actionable;
import appeng.api.storage.data.IAEStack;

public interface ICraftingRequester {

    ImmutableSet<ICraftingLink> getRequestedJobs();

    /** Receives crafted output of the link's job; returns what it does not take. */
    IAEStack<?> injectCraftedItems(ICraftingLink link, IAEStack<?> stack, Actionable mode);

    /** The link's job finished or was cancelled. */
    void jobStateChange(ICraftingLink link);
}
