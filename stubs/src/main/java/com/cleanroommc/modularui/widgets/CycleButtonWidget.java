// Stand-in for ModularUI 2: a button that steps through states.
package com.cleanroommc.modularui.widgets;

/**
 * A press steps through no states in this stub, unlike ModularUI's cycle button.
 */
public class CycleButtonWidget extends ButtonWidget<CycleButtonWidget> {}
