// Stand-in for Applied Energistics 2: the link between a crafting CPU's job and its requester.
package appeng.crafting;

import java.util.UUID;

import appeng.api.networking.crafting.ICraftingLink;
import appeng.me.cluster.implementations.CraftingCPUCluster;

import net.minecraft.nbt.NBTTagCompound;

public class CraftingLink implements ICraftingLink {

    private final String id;
    /** The CPU running the job; null for a link read from NBT. */
    private final CraftingCPUCluster cpu;
    private boolean canceled;
    private boolean done;

    public CraftingLink(CraftingCPUCluster cpu) {
        this.id = UUID.randomUUID().toString();
        this.cpu = cpu;
    }

    public CraftingLink(NBTTagCompound tag) {
        this.id = tag.func_74779_i("CraftID");
        this.cpu = null;
        this.canceled = tag.func_74767_n("canceled");
        this.done = tag.func_74767_n("done");
    }

    @Override
    public boolean isCanceled() {
        return canceled;
    }

    @Override
    public boolean isDone() {
        return done;
    }

    /** Marks the job as finished. */
    public void markDone() {
        done = true;
    }

    /** Cancels the job: its CPU stops waiting for it. */
    @Override
    public void cancel() {
        if (canceled || done) return;
        canceled = true;
        if (cpu != null) cpu.cancel();
    }

    @Override
    public String getCraftingID() {
        return id;
    }

    @Override
    public void writeToNBT(NBTTagCompound tag) {
        tag.func_74778_a("CraftID", id);
        tag.func_74757_a("canceled", canceled);
        tag.func_74757_a("done", done);
    }
}
