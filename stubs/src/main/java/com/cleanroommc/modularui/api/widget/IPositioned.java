// Stand-in for ModularUI 2: position and size setters of a widget.
package com.cleanroommc.modularui.api.widget;

public interface IPositioned<W> {

    W size(int width, int height);

    W height(int height);

    W pos(int x, int y);

    W left(int x);

    W top(int y);

    /** The size follows the children's extent. */
    W coverChildren();
}
