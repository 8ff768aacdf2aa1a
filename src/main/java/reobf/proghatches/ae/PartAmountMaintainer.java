/*
 * Holds an ME part's network node and its stored settings. AENetworkProxy wraps this object and
 * provides the single node that every side reports. Settings writes its five values to NBT and
 * reads them back. PartItem is the item form, and it yields a new part with default settings.
 */
package reobf.proghatches.ae;

import appeng.api.networking.IGridNode;
import appeng.api.parts.IPart;
import appeng.api.parts.IPartItem;
import appeng.me.helpers.AENetworkProxy;
import appeng.me.helpers.IGridProxyable;

import net.minecraft.item.Item;
import net.minecraft.item.ItemStack;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraftforge.common.util.ForgeDirection;

/**
 * A part that keeps the marked item at a set amount in the inventory it faces, taking from and
 * returning to ME. Only its network node and its settings are here.
 */
public class PartAmountMaintainer implements IPart, IGridProxyable {

    /**
     * Built with this part as its host; getGridNode returns this same node whatever direction is
     * asked for.
     */
    private final AENetworkProxy proxy = new AENetworkProxy(this);
    private final Settings settings = new Settings();

    @Override
    public AENetworkProxy getProxy() {
        return proxy;
    }

    @Override
    public IGridNode getGridNode(ForgeDirection dir) {
        return proxy.getNode();
    }

    /**
     * Grid changes trigger nothing here.
     */
    @Override
    public void gridChanged() {}

    /**
     * Returns the live Settings object, so edits made through it change what writeToNBT saves.
     */
    public Settings getConfigManager() {
        return settings;
    }

    /** The marked item, the amount to keep, the check interval in ticks, the mode and the redstone mode. */
    public static class Settings {

        public ItemStack mark;
        public long amount;
        public int interval = 1, mode, rsmode;

        public void writeToNBT(NBTTagCompound tag) {
            // A null mark writes no key, and readFromNBT turns a missing key back into null, so an
            // unset mark survives a save and load.
            if (mark != null) tag.func_74782_a("mark", mark.func_77955_b(new NBTTagCompound()));
            tag.func_74772_a("amount", amount);
            tag.func_74768_a("interval", interval);
            tag.func_74768_a("mode", mode);
            tag.func_74768_a("rsmode", rsmode);
        }

        public void readFromNBT(NBTTagCompound tag) {
            mark = tag.func_74764_b("mark") ? ItemStack.func_77949_a(tag.func_74775_l("mark")) : null;
            amount = tag.func_74763_f("amount");
            interval = tag.func_74762_e("interval");
            mode = tag.func_74762_e("mode");
            rsmode = tag.func_74762_e("rsmode");
        }
    }

    /** The item that places the part. */
    public static class PartItem extends Item implements IPartItem {

        /**
         * The stack passed in is not read, so every part starts with a blank Settings.
         */
        @Override
        public IPart createPartFromItemStack(ItemStack is) {
            return new PartAmountMaintainer();
        }
    }
}
