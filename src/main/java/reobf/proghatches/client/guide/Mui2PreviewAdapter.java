/*
 * Lets specific GUI holders customize a preview: of picks the first registered adapter that
 * accepts the holder, or NONE if none does. Mui2GuiPreview calls the hooks during setup, on each
 * click, and while drawing the pointer.
 */
package reobf.proghatches.client.guide;

import com.cleanroommc.modularui.value.sync.PanelSyncManager;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.item.ItemStack;

public interface Mui2PreviewAdapter {

    /**
     * Adapters are tried in the order they were added, and the first that accepts wins. The
     * copy-on-write list allows adding while of() iterates.
     */
    List<Mui2PreviewAdapter> ADAPTERS = new CopyOnWriteArrayList<>();
    /**
     * Accepts everything and keeps every default, so holders with no adapter get no-op hooks.
     */
    Mui2PreviewAdapter NONE = mte -> true;

    static Mui2PreviewAdapter of(Object mte) {
        for (Mui2PreviewAdapter adapter : ADAPTERS) if (adapter.accepts(mte)) return adapter;
        return NONE;
    }

    boolean accepts(Object mte);

    default void fillSyncedState(Object mte) {}

    default void initialize(Object mte, PanelSyncManager sync) throws IOException {}

    default void afterClick(Object mte, Mui2GuiPreview.Click click, PanelSyncManager sync) throws IOException {}

    default String popupOpenedBy(String target) {
        return null;
    }

    default void pressOnServer(Object mte, Mui2GuiPreview.Click click, EntityPlayer player) {}

    /**
     * A non-null item lengthens the pointer approach and is drawn next to the pointer.
     */
    default ItemStack heldItem(Mui2GuiPreview.Click click) {
        return null;
    }
}
