/*
 * Tests the long-amount stack helpers. Legacy recipes and stored contents that split one item or
 * fluid over several int-sized entries are merged into a single long entry, with the following
 * entries moved up and the leftovers cleared. Int views clamp to Integer.MAX_VALUE while groups
 * keep the full long amount.
 */
package reobf.proghatches.gt.metatileentity.util;

import static org.junit.jupiter.api.Assertions.*;

import appeng.api.storage.data.IAEFluidStack;
import appeng.api.storage.data.IAEItemStack;

import net.minecraft.item.Item;
import net.minecraft.item.ItemStack;
import net.minecraftforge.fluids.FluidRegistry;
import net.minecraftforge.fluids.FluidStack;

import org.junit.jupiter.api.Test;

import reobf.proghatches.gt.metatileentity.bufferutil.FluidTankG;
import reobf.proghatches.gt.metatileentity.bufferutil.ItemStackG;

class LongStacksTest {

    static final int MAX = Integer.MAX_VALUE;
    /**
     * Two fresh items, so A and B are of different types.
     */
    static final ItemStack A = new ItemStack(new Item(), 1, 0), B = new ItemStack(new Item(), 1, 0);

    static ItemStackG group(ItemStack type, long n) {
        return LongStacks.itemGroup(LongStacks.item(type, n));
    }

    @Test
    void joinsLegacySplitItemsWithTheirStoredContents() {
        IAEItemStack[] recipe = { LongStacks.item(A, MAX), LongStacks.item(A, 10), LongStacks.item(A, 5),
            LongStacks.item(B, 1) };
        ItemStackG[] stored = { group(A, MAX - 3L), group(A, 10), null, group(B, 1) };
        // The three A entries merge into the first: MAX + 10 + 5. B moves up to index 1, and the
        // rest become null. In stored, MAX - 3 and 10 give MAX + 7, and the null entry is skipped.
        LongStacks.joinLegacyItems(recipe, stored);
        assertEquals(MAX + 15L, recipe[0].getStackSize());
        assertTrue(recipe[1].isSameType(B));
        assertNull(recipe[2]);
        assertNull(recipe[3]);
        assertEquals(MAX + 7L, stored[0].stackSize());
        assertTrue(LongStacks.sameItem(B, stored[1].getStack()));
        assertNull(stored[2]);
    }

    @Test
    void joinsLegacySplitFluidsAndKeepsTanksNonNull() {
        FluidStack water = new FluidStack(FluidRegistry.WATER, 1);
        // The chunks sum to 2 × 2,147,483,647 + 536,870,914 = 4,831,838,208.
        int[] chunks = { MAX, MAX, 536870914 };
        IAEFluidStack[] recipe = new IAEFluidStack[4];
        FluidTankG[] stored = new FluidTankG[4];
        for (int i = 0; i < 4; i++) {
            recipe[i] = i < 3 ? LongStacks.fluid(water, chunks[i]) : null;
            // The first stored chunk is 147,456 short, so the merged tank holds 4,831,838,208 -
            // 147,456 = 4,831,690,752.
            stored[i] = LongStacks.fluidGroup(i < 3 ? LongStacks.fluid(water, chunks[i] - (i == 0 ? 147456 : 0)) : null);
        }
        LongStacks.joinLegacyFluids(recipe, stored);
        assertEquals(4831838208L, recipe[0].getStackSize());
        assertEquals(4831690752L, stored[0].getFluidAmount());
        assertNull(recipe[1]);
        // A tank emptied by the merge stays an object with amount 0 rather than becoming null.
        assertEquals(0L, stored[1].getFluidAmount());
    }

    @Test
    void intViewsSaturateWhileGroupsKeepTheLongAmount() {
        long big = 3_000_000_000L;
        // 3,000,000,000 exceeds the int range, so both the item view and the fluid view clamp to
        // Integer.MAX_VALUE.
        assertEquals(MAX, LongStacks.view(LongStacks.item(A, big)).field_77994_a);
        assertEquals(MAX, LongStacks.view(LongStacks.fluid(new FluidStack(FluidRegistry.WATER, 5), big)).amount);
        ItemStackG g = group(A, big);
        assertEquals(big, g.stackSize());
        assertEquals(MAX, g.getStack().field_77994_a);
    }
}
