/*
 * Reorders the slot list of a panel sync manager's container so that shift-clicks try slots by
 * their group's priority, which lets a popup's slots win over the main panel's.
 */
package reobf.proghatches.util;

import com.cleanroommc.modularui.screen.ModularContainer;
import com.cleanroommc.modularui.value.sync.PanelSyncManager;
import com.cleanroommc.modularui.widgets.slot.ModularSlot;

import java.util.Comparator;

public class ProghatchesUtil {

    /**
     * A popup's slots come after the main panel's; this orders the GUI's slots by the shift-click priority of
     * their groups, highest first (slots without a group last), keeping the order within a priority.
     */
    public static void sortShiftTargetsOfPopup(PanelSyncManager sm) {
        ModularContainer c = sm.getContainer();
        if (c == null) return;
        // Negating the priority turns the ascending comparator into highest-first: a priority of 5
        // is keyed as -5 and so comes before a priority of 1, keyed as -1. Entries that are not
        // ModularSlot are keyed Integer.MAX_VALUE too.
        c.field_75151_b.sort(Comparator.comparingInt(s -> s instanceof ModularSlot m && m.getSlotGroup() != null
            ? -m.getSlotGroup().getShiftClickPriority() : Integer.MAX_VALUE));
    }
}
