// Stand-in for bartworks: a material by id, giving prefixed items (damage = id) and a fluid.
package bartworks.system.material;

import java.util.EnumMap;
import java.util.HashMap;
import java.util.Map;

import gregtech.api.enums.OrePrefixes;
import net.minecraft.item.Item;
import net.minecraft.item.ItemStack;
import net.minecraftforge.fluids.Fluid;
import net.minecraftforge.fluids.FluidRegistry;
import net.minecraftforge.fluids.FluidStack;

public class Werkstoff {

    public static final Map<Short, Werkstoff> werkstoffHashMap = new HashMap<>();
    private static final Map<OrePrefixes, Item> ITEMS = new EnumMap<>(OrePrefixes.class);

    private final short mID;
    private final String fluidName;

    public Werkstoff(short id, String name) {
        mID = id;
        fluidName = name.toLowerCase();
        werkstoffHashMap.put(id, this);
    }

    /** One item of the prefix; the bartworks item of each prefix is registered on first use. */
    public ItemStack get(OrePrefixes prefix) {
        Item item = ITEMS.computeIfAbsent(prefix, p -> {
            Item i = new Item().func_77655_b("bw." + p.name());
            Item.field_150901_e.register("bartworks:bw." + p.name(), i);
            return i;
        });
        return new ItemStack(item, 1, mID);
    }

    public FluidStack getFluidOrGas(int amount) {
        // The fluid is registered on the first request here. In bartworks, material fluids are
        // registered while the mod loads.
        if (!FluidRegistry.isFluidRegistered(fluidName)) FluidRegistry.registerFluid(new Fluid(fluidName));
        return new FluidStack(FluidRegistry.getFluid(fluidName), amount);
    }
}
