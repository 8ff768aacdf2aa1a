// Stand-in for HorizonQA: the steps of a game test; neither kept nor run (there is no runner).
package com.gtnewhorizons.horizonqa.internal;

import com.gtnewhorizons.horizonqa.api.GameTestHelper;

public class GameTestSequence {

    public GameTestSequence(GameTestHelper helper) {}

    public GameTestSequence thenExecute(String name, Runnable action) {
        return this;
    }

    public GameTestSequence thenWaitUntil(String name, int timeoutTicks, Runnable condition) {
        return this;
    }

    public GameTestSequence thenExecuteFor(int ticks, Runnable action) {
        return this;
    }

    public GameTestSequence thenIdle(int ticks) {
        return this;
    }

    public void thenSucceed() {}
}
