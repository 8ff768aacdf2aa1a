// Stand-in for ModularUI 2: GL drawing helpers. The vertex callback runs on a buffer that draws nothing.
package com.cleanroommc.modularui.utils;

import java.util.function.Consumer;

import com.cleanroommc.modularui.drawable.BufferBuilder;

public class Platform {

    public enum DrawMode {
        TRIANGLES
    }

    public enum VertexFormat {
        POS_COLOR
    }

    /**
     * Empty in this stub, unlike ModularUI 2, where it sets up the GL state for drawing plain
     * colour.
     */
    public static void setupDrawColor() {}

    public static void endDrawColor() {}

    public static void startDrawing(DrawMode mode, VertexFormat format, Consumer<BufferBuilder> vertices) {
        vertices.accept(new BufferBuilder());
    }
}
