// Stand-in for Applied Energistics 2: told when a crafting job's calculation is done.
package appeng.api.networking.crafting;

public interface ICraftingCallback {

    void calculationComplete(ICraftingJob job);
}
