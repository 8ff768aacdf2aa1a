// Stand-in for NotEnoughItems: a map keyed by item stack identity (item, damage and NBT tag; size ignored).
package codechicken.nei;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.item.Item;
import net.minecraft.item.ItemStack;
import net.minecraft.nbt.NBTTagCompound;

public class ItemStackMap<T> {

    private record Key(Item item, int damage, NBTTagCompound tag) {}

    private final Map<Key, T> map = new HashMap<>();

    private static Key key(ItemStack stack) {
        NBTTagCompound tag = stack.func_77978_p();
        return new Key(stack.func_77973_b(), stack.func_77960_j(),
            tag == null ? null : (NBTTagCompound) tag.func_74737_b());
    }

    public void put(ItemStack stack, T value) {
        map.put(key(stack), value);
    }

    /**
     * Only an exact item, damage and tag match is found. NEI's map also matches entries stored
     * under the wildcard damage.
     */
    public T get(ItemStack stack) {
        return map.get(key(stack));
    }
}
