// Stand-in for Minecraft 1.7.10: the slots of an open screen and the cursor clicks on them.
package net.minecraft.inventory;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.entity.player.InventoryPlayer;
import net.minecraft.item.ItemStack;

public abstract class Container {

    /** inventorySlots */
    public List<Slot> field_75151_b = new ArrayList<>();

    /** addSlotToContainer */
    protected Slot func_75146_a(Slot slot) {
        field_75151_b.add(slot);
        return slot;
    }

    /** detectAndSendChanges */
    public void func_75142_b() {}

    /** transferStackInSlot (shift click): moves nothing here. */
    public ItemStack func_82846_b(EntityPlayer player, int index) {
        // Minecraft's base version returns the slot's stack (also without moving it), where this
        // stub returns null.
        return null;
    }

    /**
     * slotClick. Mode 0: button 0 picks up the whole stack (at most a normal stack) or places the cursor,
     * button 1 picks up half or places one. Mode 1: shift click through func_82846_b. Returns the slot's
     * stack copy.
     */
    public ItemStack func_75144_a(int index, int button, int mode, EntityPlayer player) {
        if (index < 0 || index >= field_75151_b.size()) return null;
        Slot slot = field_75151_b.get(index);
        if (mode == 1) return func_82846_b(player, index);
        // Index -999 and modes 2 to 6 (number keys, pick block, drop, drag, double click) do
        // nothing here, unlike Minecraft.
        if (mode != 0 || button > 1) return null;
        InventoryPlayer inv = player.field_71071_by;
        ItemStack cur = inv.func_70445_o(), in = slot.func_75211_c();
        if (cur == null) {
            if (in == null || !slot.func_82869_a(player)) return null;
            int n = button == 0 ? Math.min(in.field_77994_a, in.func_77976_d()) : (in.field_77994_a + 1) / 2;
            ItemStack taken = slot.func_75209_a(n);
            inv.func_70437_b(taken);
            return taken == null ? null : taken.func_77946_l();
        }
        if (!slot.func_75214_a(cur)) return null;
        int limit = Math.min(slot.func_75219_a(), cur.func_77976_d());
        if (in == null) {
            int n = Math.min(button == 0 ? cur.field_77994_a : 1, limit);
            slot.func_75215_d(cur.func_77979_a(n));
        } else if (in.func_77969_a(cur) && ItemStack.func_77970_a(in, cur)) {
            int n = Math.min(button == 0 ? cur.field_77994_a : 1, limit - in.field_77994_a);
            if (n <= 0) return in.func_77946_l();
            cur.field_77994_a -= n;
            in.field_77994_a += n;
            slot.func_75215_d(in);
        } else if (cur.field_77994_a <= limit && slot.func_82869_a(player)) {
            slot.func_75215_d(cur);
            inv.func_70437_b(in);
            return in.func_77946_l();
        }
        if (cur.field_77994_a <= 0) inv.func_70437_b(null);
        ItemStack now = slot.func_75211_c();
        return now == null ? null : now.func_77946_l();
    }
}
