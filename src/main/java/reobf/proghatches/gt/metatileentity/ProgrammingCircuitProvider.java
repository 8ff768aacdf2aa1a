/*
 * Holds up to two template stacks and offers ME, for each one, a pattern with no inputs whose
 * single output is ItemProgrammingCircuit.wrap of that template. A push first checks that the
 * matching template is still in a slot, then queues the circuit in made. On each server tick,
 * onPostTick injects the queue into ME, and whatever ME refuses stays queued for the next tick.
 */
package reobf.proghatches.gt.metatileentity;

import appeng.api.config.Actionable;
import appeng.api.networking.IGridNode;
import appeng.api.networking.crafting.ICraftingPatternDetails;
import appeng.api.networking.crafting.ICraftingProvider;
import appeng.api.networking.crafting.ICraftingProviderHelper;
import appeng.api.networking.security.IActionHost;
import appeng.api.networking.security.MachineSource;
import appeng.api.storage.IMEMonitor;
import appeng.api.storage.data.IAEItemStack;
import appeng.api.storage.data.IAEStack;
import appeng.me.GridAccessException;
import appeng.me.helpers.AENetworkProxy;
import appeng.me.helpers.IGridProxyable;
import appeng.util.item.AEItemStack;

import gregtech.api.interfaces.metatileentity.IMetaTileEntity;
import gregtech.api.interfaces.tileentity.IGregTechTileEntity;
import gregtech.api.metatileentity.MetaTileEntity;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import net.minecraft.inventory.InventoryCrafting;
import net.minecraft.item.ItemStack;
import net.minecraftforge.common.util.ForgeDirection;

import reobf.proghatches.item.ItemProgrammingCircuit;

/**
 * Offers ME a pattern for each template in its two slots that makes a programming circuit wrapping
 * the template, out of nothing. A push makes the circuit; {@link #returnItems} hands the made
 * circuits to ME. The templates stay.
 */
public class ProgrammingCircuitProvider extends MetaTileEntity
    implements ICraftingProvider, IGridProxyable, IActionHost {

    /**
     * Created with the tile; getProxy and getGridNode both use it.
     */
    private final AENetworkProxy proxy = new AENetworkProxy(this);
    /** Circuits made by pushes and not yet taken by ME. */
    private final List<ItemStack> made = new ArrayList<>();

    public ProgrammingCircuitProvider(int id, String name, String nameRegional) {
        super(id, name, nameRegional, 2);
    }

    public ProgrammingCircuitProvider(String name) {
        super(name, 2);
    }

    @Override
    public IMetaTileEntity newMetaEntity(IGregTechTileEntity tile) {
        // A fresh instance; the made queue is not carried over.
        return new ProgrammingCircuitProvider(mName);
    }

    public boolean hasMui2Gui() {
        return true;
    }

    @Override
    public AENetworkProxy getProxy() {
        return proxy;
    }

    @Override
    public IGridNode getGridNode(ForgeDirection dir) {
        return proxy.getNode();
    }

    /**
     * Nothing to refresh on a grid change, because patterns are rebuilt from the slots every time
     * provideCrafting runs.
     */
    @Override
    public void gridChanged() {}

    @Override
    public void provideCrafting(ICraftingProviderHelper helper) {
        for (ItemStack t : mInventory) {
            // Empty slots are skipped; each template yields a new CircuitPattern, wrapped afresh
            // on every call.
            if (t != null) helper.addCraftingOption(this, new CircuitPattern(ItemProgrammingCircuit.wrap(t)));
        }
    }

    /** Makes the circuit when its template is still in a slot. */
    @Override
    public boolean pushPattern(ICraftingPatternDetails details, InventoryCrafting table) {
        // Patterns of any other kind are refused.
        if (!(details instanceof CircuitPattern p)) return false;
        for (ItemStack t : mInventory) {
            // The template is wrapped again and compared with the pattern's circuit through
            // ItemStack.func_77989_b. The first match queues one circuit; the table is never read,
            // and a template that was removed makes the push fail.
            if (t != null && ItemStack.func_77989_b(ItemProgrammingCircuit.wrap(t), p.circuit)) {
                made.add(p.circuit.func_77946_l());
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean isBusy() {
        // Never busy, since a push only appends to made.
        return false;
    }

    /** Made circuits go to ME every tick, so a crafting job receives them. */
    @Override
    public void onPostTick(IGregTechTileEntity tile, long tick) {
        // Runs only on the server, and only while circuits are queued.
        if (tile.isServerSide() && !made.isEmpty()) returnItems();
    }

    /** Puts the made circuits into ME; what ME refuses is kept for the next call. */
    public void returnItems() {
        IMEMonitor<IAEItemStack> me;
        try {
            me = proxy.getStorage().getItemInventory();
        } catch (GridAccessException e) {
            // Without a reachable grid, the queue is kept unchanged for a later tick.
            return;
        }
        for (Iterator<ItemStack> it = made.iterator(); it.hasNext();) {
            ItemStack s = it.next();
            // Each stack is injected with this tile as the machine source; a null remainder means
            // ME took all of it, so the stack leaves the queue.
            IAEItemStack rest = me.injectItems(AEItemStack.create(s), Actionable.MODULATE, new MachineSource(this));
            // Otherwise the stack shrinks to the remainder, narrowed to int, and stays queued: 5
            // injected with 2 refused leaves a stack of 2.
            if (rest == null) it.remove();
            else s.field_77994_a = (int) rest.getStackSize();
        }
    }

    /** A pattern with no inputs that makes one circuit. */
    record CircuitPattern(ItemStack circuit) implements ICraftingPatternDetails {

        @Override
        public ItemStack getPattern() {
            return circuit.func_77946_l();
        }

        @Override
        public boolean isCraftable() {
            // Reported as not craftable and, below, as not substitutable.
            return false;
        }

        @Override
        public boolean canSubstitute() {
            return false;
        }

        @Override
        public IAEStack<?>[] getAEInputs() {
            // No inputs, so a push needs nothing from ME.
            return new IAEStack<?>[0];
        }

        @Override
        public IAEStack<?>[] getCondensedAEInputs() {
            return new IAEStack<?>[0];
        }

        @Override
        public IAEStack<?>[] getCondensedAEOutputs() {
            // The same single stack as getOutputs, built anew on each call.
            return getOutputs();
        }

        @Override
        public IAEItemStack[] getOutputs() {
            // The output amount is the circuit stack's own size.
            return new IAEItemStack[] { AEItemStack.create(circuit) };
        }
    }
}
