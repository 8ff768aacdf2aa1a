/*
 * A text widget that reports it cannot be hovered, so pointer input reaches whatever widget lies
 * beneath it.
 */
package reobf.proghatches.gt.metatileentity;

import com.cleanroommc.modularui.api.drawable.IKey;
import com.cleanroommc.modularui.widgets.TextWidget;

/** A label the mouse passes through, so it can lie over a slot. */
public class NonInteractiveText extends TextWidget {

    public NonInteractiveText(IKey key) {
        super(key);
    }

    @Override
    public boolean canHover() {
        return false;
    }
}
