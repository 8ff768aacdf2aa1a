// Stand-in for ModularUI 2: a named group of slots; shift-clicks move stacks between groups that allow it.
package com.cleanroommc.modularui.widgets.slot;

public class SlotGroup {

    private final String name;
    private final int rowSize, shiftClickPriority;
    private final boolean allowShiftTransfer;

    public SlotGroup(String name, int rowSize, boolean allowShiftTransfer) {
        this(name, rowSize, 0, allowShiftTransfer);
    }

    public SlotGroup(String name, int rowSize, int shiftClickPriority, boolean allowShiftTransfer) {
        this.name = name;
        this.rowSize = rowSize;
        this.shiftClickPriority = shiftClickPriority;
        this.allowShiftTransfer = allowShiftTransfer;
    }

    public String getName() {
        return name;
    }

    public int getShiftClickPriority() {
        return shiftClickPriority;
    }

    public boolean allowShiftTransfer() {
        return allowShiftTransfer;
    }
}
