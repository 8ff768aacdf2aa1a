/*
 * Holds the meta id offset, which preInit may override from a JVM system property. Also builds
 * machine description lines from numbered lang keys with {name} placeholders.
 */
package reobf.proghatches.main;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import reobf.proghatches.lang.LangManager;

public class Config {

    /** Base GregTech meta id of the mod's machines; each machine sits at this offset plus its own number. */
    public static int metaTileEntityOffset = 22000;

    static void load() {
        // Integer.getInteger keeps the current value when the property is absent or not a number.
        // load must run before init reads the offset.
        metaTileEntityOffset = Integer.getInteger("proghatches.metaTileEntityOffset", metaTileEntityOffset);
    }

    /**
     * The description lines of a machine: lang keys {@code proghatches.desc.<key>.0}, {@code .1}, ... in order,
     * with each {@code {name}} replaced by the value of that name in {@code vars}.
     */
    @SuppressWarnings("unchecked")
    public static <T> T get(String key, Map<String, ?> vars) {
        List<String> lines = new ArrayList<>();
        for (int i = 0;; i++) {
            String k = "proghatches.desc." + key + "." + i;
            String line = LangManager.translateToLocal(k);
            // The loop treats a translation equal to its own key as missing and stops there. Lines
            // must therefore be numbered from 0 without gaps, and a missing .0 gives an empty
            // array.
            if (line.equals(k)) break;
            for (Map.Entry<String, ?> e : vars.entrySet()) {
                // Every var is tried on every line, and placeholders without a var stay as
                // written. Example: with slots=16, "{slots} slots" becomes "16 slots".
                line = line.replace("{" + e.getKey() + "}", String.valueOf(e.getValue()));
            }
            lines.add(line);
        }
        // The cast is unchecked, so the caller must take the result as a String[].
        return (T) lines.toArray(new String[0]);
    }
}
