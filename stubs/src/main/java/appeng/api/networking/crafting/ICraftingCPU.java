// Stand-in for Applied Energistics 2: a crafting CPU.
package appeng.api.networking.crafting;

public interface ICraftingCPU {

    boolean isBusy();
}
