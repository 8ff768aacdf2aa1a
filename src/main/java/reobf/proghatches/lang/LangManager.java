/*
 * Thin static wrappers over StatCollector's plain and formatted translation calls.
 */
package reobf.proghatches.lang;

import net.minecraft.util.StatCollector;

public class LangManager {

    public static String translateToLocal(String key) {
        return StatCollector.func_74838_a(key);
    }

    public static String translateToLocalFormatted(String key, Object... args) {
        return StatCollector.func_74837_a(key, args);
    }
}
