// Stand-in for HorizonQA: the ordered steps of a game test; kept, not run (there is no runner).
package com.gtnewhorizons.horizonqa.internal;

import java.util.ArrayList;
import java.util.List;

import com.gtnewhorizons.horizonqa.api.GameTestHelper;

public class GameTestSequence {

    /** kind is execute, waitUntil, executeFor, idle or succeed; ticks is the time limit or span. */
    public record Step(String kind, String name, int ticks, Runnable action) {}

    private final GameTestHelper helper;
    private final List<Step> steps = new ArrayList<>();

    public GameTestSequence(GameTestHelper helper) {
        this.helper = helper;
    }

    private GameTestSequence add(String kind, String name, int ticks, Runnable action) {
        steps.add(new Step(kind, name, ticks, action));
        return this;
    }

    public GameTestSequence thenExecute(String name, Runnable action) {
        return add("execute", name, 0, action);
    }

    public GameTestSequence thenWaitUntil(String name, int timeoutTicks, Runnable condition) {
        return add("waitUntil", name, timeoutTicks, condition);
    }

    public GameTestSequence thenExecuteFor(int ticks, Runnable action) {
        return add("executeFor", null, ticks, action);
    }

    public GameTestSequence thenIdle(int ticks) {
        return add("idle", null, ticks, () -> {});
    }

    public void thenSucceed() {
        add("succeed", null, 0, helper::succeed);
    }

    public List<Step> steps() {
        return steps;
    }
}
