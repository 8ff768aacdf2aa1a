// Stand-in for Applied Energistics 2: inserts items into an inventory the way an ME interface does.
package appeng.util;

import net.minecraft.inventory.IInventory;
import net.minecraft.item.ItemStack;
import net.minecraftforge.common.util.ForgeDirection;

public abstract class InventoryAdaptor {

    public static final int ALLOW_ITEMS = 1;
    public static final int FOR_INSERTS = 2;

    /** Adds what fits; returns what did not, or null. */
    public abstract ItemStack addItems(ItemStack toBeAdded);

    /** What addItems would leave, without adding. */
    public abstract ItemStack simulateAdd(ItemStack toBeSimulated);

    public static InventoryAdaptor getAdaptor(Object te, ForgeDirection d) {
        return getAdaptor(te, d, ALLOW_ITEMS | FOR_INSERTS);
    }

    /** An adaptor over an IInventory, or null for anything else. */
    public static InventoryAdaptor getAdaptor(Object te, ForgeDirection d, int flags) {
        // The side d is never read, so an ISidedInventory's per-side slot rules are skipped. AE2
        // instead adapts such an inventory to the side it is given.
        if (!(te instanceof IInventory) || (flags & ALLOW_ITEMS) == 0) return null;
        IInventory inv = (IInventory) te;
        return new InventoryAdaptor() {

            @Override
            public ItemStack addItems(ItemStack toBeAdded) {
                return add(toBeAdded, true);
            }

            @Override
            public ItemStack simulateAdd(ItemStack toBeSimulated) {
                return add(toBeSimulated, false);
            }

            /** Fills stacks of the same item first, then empty slots the inventory accepts it in. */
            private ItemStack add(ItemStack in, boolean modulate) {
                if (in == null || in.field_77994_a <= 0) return null;
                int left = in.field_77994_a;
                int limit = Math.min(in.func_77976_d(), inv.func_70297_j_());
                for (int pass = 0; pass < 2 && left > 0; pass++) {
                    for (int i = 0; i < inv.func_70302_i_() && left > 0; i++) {
                        ItemStack s = inv.func_70301_a(i);
                        boolean same = s != null && s.func_77969_a(in) && ItemStack.func_77970_a(s, in);
                        if (pass == 0 ? !same : s != null || !inv.func_94041_b(i, in)) continue;
                        int n = Math.min(left, limit - (s == null ? 0 : s.field_77994_a));
                        if (n <= 0) continue;
                        left -= n;
                        if (!modulate) continue;
                        ItemStack put = in.func_77946_l();
                        put.field_77994_a = n + (s == null ? 0 : s.field_77994_a);
                        inv.func_70299_a(i, put);
                    }
                }
                if (modulate) inv.func_70296_d();
                if (left == 0) return null;
                ItemStack rest = in.func_77946_l();
                rest.field_77994_a = left;
                return rest;
            }
        };
    }
}
