// Stand-in for Minecraft 1.7.10: parses text NBT such as {a:1,b:"x",c:[1b,2L],d:[I;1,2]}.
package net.minecraft.nbt;

public class JsonToNBT {

    private final String s;
    private int i;

    private JsonToNBT(String s) {
        this.s = s;
    }

    /** func_150315_a: the tag the text describes. */
    public static NBTBase func_150315_a(String text) throws NBTException {
        JsonToNBT p = new JsonToNBT(text);
        NBTBase tag = p.value();
        p.skip();
        if (p.i < text.length()) throw new NBTException("Unexpected trailing text at " + p.i + ": " + text);
        return tag;
    }

    private void skip() {
        while (i < s.length() && Character.isWhitespace(s.charAt(i))) i++;
    }

    private boolean eat(char c) {
        skip();
        if (i < s.length() && s.charAt(i) == c) {
            i++;
            return true;
        }
        return false;
    }

    private void expect(char c) throws NBTException {
        if (!eat(c)) throw new NBTException("Expected '" + c + "' at " + i + ": " + s);
    }

    private NBTBase value() throws NBTException {
        skip();
        if (eat('{')) {
            NBTTagCompound c = new NBTTagCompound();
            if (eat('}')) return c;
            do {
                String key = word();
                expect(':');
                c.func_74782_a(key, value());
            } while (eat(','));
            expect('}');
            return c;
        }
        if (eat('[')) {
            // The [I; prefix is read as an int array here, while a bracketed list of plain
            // integers becomes a list of int tags. Minecraft 1.7.10 has no I; prefix and makes an
            // int array from a bracketed list of plain integers.
            if (s.startsWith("I;", i)) {
                i += 2;
                java.util.List<Integer> v = new java.util.ArrayList<>();
                if (!eat(']')) {
                    do v.add(((NBTBase.NBTPrimitive) value()).func_150287_d()); while (eat(','));
                    expect(']');
                }
                return new NBTTagIntArray(v.stream().mapToInt(Integer::intValue).toArray());
            }
            NBTTagList l = new NBTTagList();
            if (eat(']')) return l;
            do {
                NBTBase t = value();
                if (l.func_74745_c() > 0 && t.id() != l.type) throw new NBTException("Mixed list at " + i + ": " + s);
                l.func_74742_a(t);
            } while (eat(','));
            expect(']');
            return l;
        }
        if (i < s.length() && s.charAt(i) == '"') return new NBTTagString(word());
        String w = word();
        try {
            char last = Character.toLowerCase(w.charAt(w.length() - 1));
            String num = w.substring(0, w.length() - 1);
            // Only the b, l and d suffixes have cases here. Minecraft 1.7.10 also reads s as a
            // short and f as a float. In this stub, 3s reaches the default branch,
            // Integer.parseInt("3s") throws, and the result is the string tag "3s".
            switch (last) {
                case 'b': return new NBTTagByte(Byte.parseByte(num));
                case 'l': return new NBTTagLong(Long.parseLong(num));
                case 'd': return new NBTTagDouble(Double.parseDouble(num));
                default: return w.contains(".") ? new NBTTagDouble(Double.parseDouble(w)) : new NBTTagInt(Integer.parseInt(w));
            }
        } catch (NumberFormatException e) {
            return new NBTTagString(w);
        }
    }

    /** A quoted string (with \ escapes) or a bare word up to , : } ]. */
    private String word() throws NBTException {
        skip();
        StringBuilder sb = new StringBuilder();
        if (i < s.length() && s.charAt(i) == '"') {
            for (i++; i < s.length() && s.charAt(i) != '"'; i++) {
                if (s.charAt(i) == '\\' && i + 1 < s.length()) i++;
                sb.append(s.charAt(i));
            }
            expect('"');
            return sb.toString();
        }
        while (i < s.length() && ",:}]".indexOf(s.charAt(i)) < 0) sb.append(s.charAt(i++));
        String w = sb.toString().trim();
        if (w.isEmpty()) throw new NBTException("Expected a value at " + i + ": " + s);
        return w;
    }
}
