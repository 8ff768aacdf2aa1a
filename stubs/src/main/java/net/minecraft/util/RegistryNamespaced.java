// Stand-in for Minecraft 1.7.10: a two-way map between registry names ("mod:name") and objects.
package net.minecraft.util;

import java.util.HashMap;
import java.util.Map;

/**
 * Keeps no int ids, unlike Minecraft's registry, which numbers each object too.
 */
public class RegistryNamespaced {

    private final Map<String, Object> byName = new HashMap<>();
    private final Map<Object, String> names = new HashMap<>();

    /** Registers an object under a name; a name without a domain gets "minecraft:". */
    public void register(String name, Object obj) {
        if (name.indexOf(':') < 0) name = "minecraft:" + name;
        byName.put(name, obj);
        names.put(obj, name);
    }

    /** func_82594_a: the object registered under the name, or null. */
    public Object func_82594_a(String name) {
        return byName.get(name.indexOf(':') < 0 ? "minecraft:" + name : name);
    }

    /** func_148750_c: the name of a registered object, or null. */
    public String func_148750_c(Object obj) {
        return names.get(obj);
    }
}
