// Stand-in for ModularUI 2: a value holder.
package com.cleanroommc.modularui.value;

import java.util.function.Consumer;
import java.util.function.Supplier;

public class ObjectValue<T> {

    private T value;

    public T getValue() {
        return value;
    }

    public void setValue(T value) {
        this.value = value;
    }

    /** Reads and writes through the given functions. */
    public static class Dynamic<T> extends ObjectValue<T> {

        private final Supplier<T> getter;
        private final Consumer<T> setter;

        public Dynamic(Class<T> type, Supplier<T> getter, Consumer<T> setter) {
            this.getter = getter;
            this.setter = setter;
        }

        @Override
        public T getValue() {
            return getter.get();
        }

        @Override
        public void setValue(T value) {
            setter.accept(value);
        }
    }
}
