// Stand-in for GregTech 5 Unofficial: the fluent builder behind GTValues.RA.stdBuilder().
package gregtech.api.util;

import java.util.Optional;

import net.minecraft.item.ItemStack;
import net.minecraftforge.fluids.FluidStack;

public class GTRecipeBuilder {

    private ItemStack[] inputs = new ItemStack[0], outputs = new ItemStack[0];
    /**
     * No setter fills fluidOutputs in this stub, so every built recipe has none; the real builder
     * has a fluidOutputs(...) method.
     */
    private FluidStack[] fluidInputs = new FluidStack[0], fluidOutputs = new FluidStack[0];
    private int[] chances;
    private int duration = -1;
    private long eut;

    public GTRecipeBuilder itemInputs(ItemStack... stacks) {
        inputs = stacks.clone();
        return this;
    }

    public GTRecipeBuilder itemOutputs(ItemStack... stacks) {
        outputs = stacks.clone();
        return this;
    }

    public GTRecipeBuilder fluidInputs(FluidStack... stacks) {
        fluidInputs = stacks.clone();
        return this;
    }

    public GTRecipeBuilder outputChances(int... chances) {
        this.chances = chances.clone();
        return this;
    }

    public GTRecipeBuilder duration(int ticks) {
        duration = ticks;
        return this;
    }

    public GTRecipeBuilder eut(long eut) {
        this.eut = eut;
        return this;
    }

    /** Empty when no duration was given or there are more chances than outputs. */
    public Optional<GTRecipe> build() {
        if (duration <= 0 || (chances != null && chances.length > outputs.length)) return Optional.empty();
        return Optional.of(new GTRecipe(inputs, outputs, chances, fluidInputs, fluidOutputs, duration, (int) eut));
    }
}
