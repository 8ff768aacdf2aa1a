// Stand-in for GuideNH: text helpers for tag bodies.
package com.hfstudio.guidenh.guide.compiler.tags;

public final class DetailsContentExtractor {

    private DetailsContentExtractor() {}

    /** Removes the indentation common to all non-blank lines. */
    public static String dedent(String text) {
        String[] lines = text.split("\n", -1);
        int common = Integer.MAX_VALUE;
        for (String line : lines) {
            if (!line.isBlank()) common = Math.min(common, line.length() - line.stripLeading().length());
        }
        if (common == Integer.MAX_VALUE) return text;
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < lines.length; i++) {
            if (i > 0) out.append('\n');
            out.append(lines[i].isBlank() ? lines[i].strip() : lines[i].substring(common));
        }
        return out.toString();
    }
}
