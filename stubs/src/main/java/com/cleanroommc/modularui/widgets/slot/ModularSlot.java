// Stand-in for ModularUI 2: a Minecraft slot over an item handler slot, with put/take permissions and a slot group.
package com.cleanroommc.modularui.widgets.slot;

import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.inventory.Slot;
import net.minecraft.item.ItemStack;

import com.cleanroommc.modularui.utils.item.IItemHandler;
import com.cleanroommc.modularui.utils.item.IItemHandlerModifiable;
import com.cleanroommc.modularui.value.sync.ItemSlotSH;

public class ModularSlot extends Slot {

    private final IItemHandler handler;
    private final int index;
    private boolean canPut = true, canTake = true;
    private SlotGroup slotGroup;
    private String slotGroupName;
    private final ItemSlotSH syncHandler = new ItemSlotSH(this);

    public ModularSlot(IItemHandler handler, int index) {
        super(null, index, 0, 0);
        this.handler = handler;
        this.index = index;
    }

    public ModularSlot accessibility(boolean canPut, boolean canTake) {
        this.canPut = canPut;
        this.canTake = canTake;
        return this;
    }

    public ModularSlot slotGroup(SlotGroup slotGroup) {
        this.slotGroup = slotGroup;
        this.slotGroupName = slotGroup.getName();
        return this;
    }

    /** Resolved through the sync manager the slot is registered with. */
    public ModularSlot slotGroup(String name) {
        this.slotGroupName = name;
        return this;
    }

    public SlotGroup getSlotGroup() {
        if (slotGroup == null && slotGroupName != null && syncHandler.getSyncManager() != null)
            slotGroup = syncHandler.getSyncManager().getSlotGroup(slotGroupName);
        return slotGroup;
    }

    public ItemSlotSH getSyncHandler() {
        return syncHandler;
    }

    @Override
    public ItemStack func_75211_c() {
        return handler.getStackInSlot(index);
    }

    /**
     * Unlike a vanilla Slot, putting a stack here never calls onSlotChanged, so no inventory is
     * marked dirty.
     */
    @Override
    public void func_75215_d(ItemStack stack) {
        ((IItemHandlerModifiable) handler).setStackInSlot(index, stack);
    }

    @Override
    public ItemStack func_75209_a(int amount) {
        return handler.extractItem(index, amount, false);
    }

    @Override
    public boolean func_75214_a(ItemStack stack) {
        return canPut && handler.isItemValid(index, stack);
    }

    @Override
    public boolean func_82869_a(EntityPlayer player) {
        return canTake && handler.extractItem(index, 1, true) != null;
    }

    @Override
    public int func_75219_a() {
        return handler.getSlotLimit(index);
    }
}
