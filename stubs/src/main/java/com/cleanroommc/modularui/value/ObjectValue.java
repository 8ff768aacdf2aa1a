// Stand-in for ModularUI 2: a value holder.
package com.cleanroommc.modularui.value;

import java.util.function.Consumer;
import java.util.function.Supplier;

public abstract class ObjectValue<T> {

    public abstract T getValue();

    /** Reads through the getter; nothing writes the value here, so the setter is not kept. */
    public static class Dynamic<T> extends ObjectValue<T> {

        private final Supplier<T> getter;

        public Dynamic(Class<T> type, Supplier<T> getter, Consumer<T> setter) {
            this.getter = getter;
        }

        @Override
        public T getValue() {
            return getter.get();
        }
    }
}
