// Stand-in for Applied Energistics 2: a calculated crafting plan.
package appeng.api.networking.crafting;

public interface ICraftingJob {

    /** The plan lacks something, so it cannot be started. */
    boolean isSimulation();
}
