// Stand-in for ModularUI 1: short number labels with K/M/G suffixes (one truncated decimal).
package com.gtnewhorizons.modularui.api;

public class NumberFormatMUI {

    private static final String[] SUFFIXES = { "", "K", "M", "G" };

    /** 999 stays "999", 1500 gives "1.5K", 2000 "2K", Integer.MAX_VALUE "2.1G". */
    public String formatWithSuffix(int number) {
        long abs = Math.abs((long) number), scale = 1;
        int i = 0;
        while (i < SUFFIXES.length - 1 && abs >= scale * 1000) {
            scale *= 1000;
            i++;
        }
        if (i == 0) return Integer.toString(number);
        long tenths = abs * 10 / scale;
        return (number < 0 ? "-" : "") + tenths / 10 + (tenths % 10 == 0 ? "" : "." + tenths % 10) + SUFFIXES[i];
    }
}
