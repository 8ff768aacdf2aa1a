// Stand-in for ModularUI 2: a value that can be read and written as text.
package com.cleanroommc.modularui.api.value;

public interface IStringValue<T> {

    String getStringValue();

    void setStringValue(String value);
}
