// Stand-in for Applied Energistics 2: whether a storage operation really happens or is only simulated.
package appeng.api.config;

public enum Actionable {
    MODULATE,
    SIMULATE
}
