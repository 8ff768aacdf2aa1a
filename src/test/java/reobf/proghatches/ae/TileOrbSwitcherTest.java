/*
 * Checks TileOrbSwitcher.same. While nbt is off, stacks of one Item match whatever their "name"
 * tag says. Once nbt is set, the tags must match as well. A different Item, or null, never
 * matches.
 */
package reobf.proghatches.ae;

import static org.junit.jupiter.api.Assertions.*;

import appeng.util.item.AEItemStack;

import net.minecraft.item.Item;
import net.minecraft.item.ItemStack;
import net.minecraft.nbt.NBTTagCompound;

import org.junit.jupiter.api.Test;

class TileOrbSwitcherTest {

    /**
     * Builds one item at damage 0 whose tag holds only the given name.
     */
    static ItemStack orb(Item item, String name) {
        ItemStack s = new ItemStack(item, 1, 0);
        NBTTagCompound tag = new NBTTagCompound();
        tag.func_74778_a("name", name);
        s.func_77982_d(tag);
        return s;
    }

    @Test
    void orbsMatchByTagOnlyWhenNbtMatchingIsOn() {
        Item item = new Item();
        TileOrbSwitcher tile = new TileOrbSwitcher();
        AEItemStack iron = AEItemStack.create(orb(item, "Iron"));
        assertTrue(tile.same(iron, orb(item, "Gold")));
        assertFalse(tile.same(iron, orb(new Item(), "Iron")));
        assertFalse(tile.same(iron, null));
        tile.nbt = true;
        assertTrue(tile.same(iron, orb(item, "Iron")));
        assertFalse(tile.same(iron, orb(item, "Gold")));
    }
}
