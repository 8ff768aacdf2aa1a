// Stand-in for ModularUI 2: a text field bound to a value; the text is checked and written to the value when the
// field loses focus.
package com.cleanroommc.modularui.widgets.textfield;

import com.cleanroommc.modularui.api.value.IStringValue;
import com.cleanroommc.modularui.api.widget.Interactable;
import com.cleanroommc.modularui.screen.viewport.ModularGuiContext;
import com.cleanroommc.modularui.widget.Widget;

public class TextFieldWidget extends Widget<TextFieldWidget> implements Interactable {

    private IStringValue<?> value;
    private String text;
    private boolean numbers, formatAsInteger;
    private long min, max;
    private int maxLength = Integer.MAX_VALUE, textColor;

    public TextFieldWidget value(IStringValue<?> value) {
        this.value = value;
        return this;
    }

    public TextFieldWidget formatAsInteger(boolean formatAsInteger) {
        this.formatAsInteger = formatAsInteger;
        return this;
    }

    public TextFieldWidget numbersInt(int min, int max) {
        return numbersLong(min, max);
    }

    public TextFieldWidget numbersLong(long min, long max) {
        this.numbers = true;
        this.min = min;
        this.max = max;
        return this;
    }

    public TextFieldWidget setMaxLength(int maxLength) {
        this.maxLength = maxLength;
        return this;
    }

    /**
     * Only stored: this stub draws no text with this color, while ModularUI does.
     */
    public TextFieldWidget setTextColor(int textColor) {
        this.textColor = textColor;
        return this;
    }

    public void setText(String text) {
        this.text = text.length() > maxLength ? text.substring(0, maxLength) : text;
    }

    /** Pressing the field takes the focus. */
    @Override
    public Result onMousePressed(int mouseButton) {
        ModularGuiContext context = getContext();
        if (context != null) context.focus(this);
        return Result.SUCCESS;
    }

    /** Number fields clamp to their range (unparsable text becomes the minimum), then the value takes the text. */
    public void onRemoveFocus(ModularGuiContext context) {
        if (text == null) return;
        if (numbers) {
            long v;
            try {
                v = Long.parseLong(text.trim());
            } catch (NumberFormatException e) {
                v = min;
            }
            text = String.valueOf(Math.max(min, Math.min(max, v)));
        }
        if (value != null) value.setStringValue(text);
    }

    @Override
    public String toString() {
        return text != null ? text : value != null ? value.getStringValue() : "";
    }
}
