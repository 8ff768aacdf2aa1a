// Stand-in for Minecraft 1.7.10: translation through the en_US.lang files found on the class path.
package net.minecraft.util;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.IllegalFormatException;
import java.util.Map;

public class StatCollector {

    private static Map<String, String> table;

    private static synchronized Map<String, String> table() {
        if (table == null) {
            table = new HashMap<>();
            try {
                // Only en_US is read, unlike Minecraft's client, which uses the selected language.
                for (String domain : new String[] { "proghatches", "programmablehatches", "minecraft" }) {
                    Enumeration<URL> urls = StatCollector.class.getClassLoader()
                        .getResources("assets/" + domain + "/lang/en_US.lang");
                    while (urls.hasMoreElements()) read(urls.nextElement());
                }
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        }
        return table;
    }

    private static void read(URL url) throws IOException {
        try (BufferedReader r = new BufferedReader(new InputStreamReader(url.openStream(), StandardCharsets.UTF_8))) {
            String line;
            while ((line = r.readLine()) != null) {
                int eq = line.indexOf('=');
                if (line.startsWith("#") || eq < 0) continue;
                // Values are kept as written, unlike Minecraft, which rewrites %d and %f
                // placeholders to %s.
                table.put(line.substring(0, eq), line.substring(eq + 1));
            }
        }
    }

    /** translateToLocal: the key itself when the table has no entry. */
    public static String func_74838_a(String key) {
        return table().getOrDefault(key, key);
    }

    /** translateToLocalFormatted */
    public static String func_74837_a(String key, Object... args) {
        String s = func_74838_a(key);
        try {
            return String.format(s, args);
        } catch (IllegalFormatException e) {
            return "Format error: " + s;
        }
    }
}
