// Stand-in for HorizonQA: one named set of extra arguments for a parameterised game test.
package com.gtnewhorizons.horizonqa.api;

import java.util.List;

public record GameTestArguments(String name, List<Object> arguments) {

    public static GameTestArguments named(String name, Object... arguments) {
        return new GameTestArguments(name, List.of(arguments));
    }
}
