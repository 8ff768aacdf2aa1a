// Stand-in for HorizonQA: a block position, relative to a test's origin or absolute.
package com.gtnewhorizons.horizonqa.api;

public record TestPos(int x, int y, int z) {

    public static TestPos at(int x, int y, int z) {
        return new TestPos(x, y, z);
    }
}
