// Stand-in for ModularUI 2: the container of a GUI; holds its slots, player and sync manager. A shift-click moves
// a stack into the slots of the other slot groups that allow it, higher priority first, filling stacks before
// empty slots.
package com.cleanroommc.modularui.screen;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.inventory.Container;
import net.minecraft.inventory.Slot;
import net.minecraft.item.ItemStack;

import com.cleanroommc.modularui.factory.GuiData;
import com.cleanroommc.modularui.value.sync.ModularSyncManager;
import com.cleanroommc.modularui.widgets.slot.ModularSlot;
import com.cleanroommc.modularui.widgets.slot.SlotGroup;

public class ModularContainer extends Container {

    private EntityPlayer player;
    private ModularSyncManager syncManager;
    private GuiData guiData;
    ModularScreen screen;

    public void construct(EntityPlayer player, ModularSyncManager syncManager, UISettings settings, String mainPanelName,
            GuiData guiData) {
        this.player = player;
        this.syncManager = syncManager;
        this.guiData = guiData;
        syncManager.construct(this, mainPanelName);
    }

    public EntityPlayer getPlayer() {
        return player;
    }

    /** Null on the server. */
    public ModularScreen getScreen() {
        return screen;
    }

    public void registerSlot(String panelName, ModularSlot slot) {
        func_75146_a(slot);
    }

    @Override
    public void func_75142_b() {
        // Only the sync manager is polled here, always with false; unlike Container's own method,
        // no slot is compared and no change goes to listeners.
        if (syncManager != null) syncManager.detectAndSendChanges(false);
    }

    @Override
    public ItemStack func_82846_b(EntityPlayer player, int index) {
        if (!(field_75151_b.get(index) instanceof ModularSlot source) || source.func_75211_c() == null
                || !source.func_82869_a(player))
            return null;
        SlotGroup from = source.getSlotGroup();
        List<ModularSlot> targets = new ArrayList<>();
        for (Slot s : field_75151_b) if (s instanceof ModularSlot t && t.getSlotGroup() != null
                && t.getSlotGroup() != from && t.getSlotGroup().allowShiftTransfer()) targets.add(t);
        targets.sort(Comparator.comparingInt(t -> -t.getSlotGroup().getShiftClickPriority()));
        ItemStack original = source.func_75211_c().func_77946_l(), stack = original.func_77946_l();
        for (int pass = 0; pass < 2 && stack.field_77994_a > 0; pass++) {
            for (ModularSlot t : targets) {
                ItemStack in = t.func_75211_c();
                if ((in == null) != (pass == 1) || !t.func_75214_a(stack)) continue;
                int limit = Math.min(t.func_75219_a(), stack.func_77976_d());
                if (in == null) {
                    t.func_75215_d(stack.func_77979_a(Math.min(limit, stack.field_77994_a)));
                } else if (in.func_77969_a(stack) && ItemStack.func_77970_a(in, stack)) {
                    int n = Math.min(limit - in.field_77994_a, stack.field_77994_a);
                    if (n <= 0) continue;
                    ItemStack merged = in.func_77946_l();
                    merged.field_77994_a += n;
                    t.func_75215_d(merged);
                    stack.field_77994_a -= n;
                }
                if (stack.field_77994_a <= 0) break;
            }
        }
        int moved = original.field_77994_a - stack.field_77994_a;
        // Vanilla slotClick repeats a shift-click while this returns non-null and the source still
        // holds the same item, so null must come back when nothing moved.
        if (moved <= 0) return null;
        source.func_75209_a(moved);
        return original;
    }
}
