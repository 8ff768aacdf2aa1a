/*
 * Exercises PushStaging. split cuts a crafting table's contents into slot-sized and tank-sized
 * pieces, or gives null when it cannot. logical keeps an oversized item as one long stack, which
 * is staged once into an AEInputBuffer. realSize multiplies fluid packets out. The buffer checks
 * also cover sync, which folds changes in the visible slots and tanks back into the long counts,
 * and a save and load round trip.
 */
package reobf.proghatches.gt.metatileentity.util;

import static org.junit.jupiter.api.Assertions.*;

import appeng.api.storage.data.IAEFluidStack;
import appeng.api.storage.data.IAEStack;
import appeng.container.ContainerNull;
import appeng.util.inv.MEInventoryCrafting;

import com.glodblock.github.common.item.ItemFluidPacket;

import java.util.List;
import java.util.stream.Collectors;

import net.minecraft.inventory.InventoryCrafting;
import net.minecraft.item.Item;
import net.minecraft.item.ItemStack;
import net.minecraftforge.fluids.FluidRegistry;
import net.minecraftforge.fluids.FluidStack;

import org.junit.jupiter.api.Test;

class PushStagingTest {

    static final ItemStack GRAVEL = new ItemStack(new Item(), 1, 0);

    static {
        // Gives the test item a registry entry, which ItemStack NBT writing looks up by item id.
        Item.field_150901_e.register("test:staged_gravel", GRAVEL.func_77973_b());
    }

    /**
     * Fills from slot 0 in argument order, so more than nine stacks would overflow the 3x3 table.
     */
    static MEInventoryCrafting table(IAEStack<?>... stacks) {
        MEInventoryCrafting t = new MEInventoryCrafting(new ContainerNull(), 3, 3);
        for (int i = 0; i < stacks.length; i++) t.setInventorySlotContents(i, stacks[i]);
        return t;
    }

    static IAEStack<?> gravel(long n) {
        return LongStacks.item(GRAVEL, n);
    }

    static IAEStack<?> water(long mB) {
        return LongStacks.fluid(new FluidStack(FluidRegistry.WATER, 1), mB);
    }

    @Test
    void splitChopsInputsAtTheSlotLimit() {
        // 150 gravel at 64 per slot gives 64+64+22, and 2500 mB at 1000 per tank gives
        // 1000+1000+500.
        PushStaging s = PushStaging.split(table(gravel(150), water(2500)), 64, true, i -> i < 4, 1000, true, 3);
        assertEquals(List.of(64, 64, 22), s.items.stream().map(i -> i.field_77994_a).collect(Collectors.toList()));
        assertEquals(22L, s.longItems.get(2).getStackSize());
        assertEquals(List.of(1000, 1000, 500), s.fluids.stream().map(f -> f.amount).collect(Collectors.toList()));
    }

    @Test
    void splitRefusesWhatCannotBeSplitOrPlaced() {
        // These calls give null in three ways: item splitting is off while 150 exceeds 64; only
        // slots 0 and 1 pass the predicate but three are needed; 2500 mB needs three tanks but the
        // last argument allows two.
        assertNull(PushStaging.split(table(gravel(150)), 64, false, i -> i < 4, 1000, true, 2));
        assertNull(PushStaging.split(table(gravel(150)), 64, true, i -> i < 2, 1000, true, 2));
        assertNull(PushStaging.split(table(water(2500)), 64, true, i -> i < 4, 1000, true, 2));
    }

    @Test
    void logicalStagingKeepsOneLongStackBehindSaturatedViews() {
        // 5,000,000,000 is above Integer.MAX_VALUE, so no plain ItemStack can hold it.
        PushStaging s = PushStaging.logical(table(gravel(5_000_000_000L)), Long.MAX_VALUE, i -> i < 32, Long.MAX_VALUE, 32);
        assertEquals(1, s.longItems.size());
        assertTrue(s.items.isEmpty());

        ItemStack[] slots = new ItemStack[32];
        ListeningFluidTank[] tanks = new ListeningFluidTank[4];
        int[] fills = new int[1];
        // Each tank's listener counts its fills in the shared fills[0].
        for (int i = 0; i < tanks.length; i++) tanks[i] = new ListeningFluidTank(8000, () -> fills[0]++);
        AEInputBuffer buffer = new AEInputBuffer(slots, 32, tanks);
        s.stageInto(buffer);
        assertEquals(5_000_000_000L, buffer.items[0].getStackSize());
        // The visible slot saturates while buffer.items[0] keeps the full long count.
        assertEquals(Integer.MAX_VALUE, slots[0].field_77994_a);
        // A PushStaging stages only once.
        assertThrows(IllegalStateException.class, () -> s.stageInto(buffer));

        slots[0].field_77994_a -= 64;
        tanks[1].fill(new FluidStack(FluidRegistry.WATER, 300), true);
        // The 64 taken from the visible slot is subtracted from the long count. Only the test's
        // own fill fired a listener, so staging and sync fired none.
        buffer.sync();
        assertEquals(5_000_000_000L - 64, buffer.items[0].getStackSize());
        assertEquals(300L, buffer.fluids[1].getStackSize());
        assertEquals(1, fills[0]);
        // Shares the tanks but gets new slots, so load alone must rebuild the item state for the
        // saves to match.
        AEInputBuffer copy = new AEInputBuffer(new ItemStack[32], 32, tanks);
        copy.load(buffer.save());
        assertEquals(buffer.save(), copy.save());
    }

    @Test
    void realSizeOfAFluidPacketIsItsFluidTimesThePackets() {
        InventoryCrafting t = new InventoryCrafting(new ContainerNull(), 3, 3);
        t.func_70299_a(0, ItemFluidPacket.newStack((IAEFluidStack) water(1000)));
        t.func_70301_a(0).field_77994_a = 3;
        // The packet encodes 1000 mB and the stack holds 3 packets, so the result is 3 × 1000 =
        // 3000.
        assertEquals(3000L, PushStaging.realSize(t, 0, t.func_70301_a(0)));
    }
}
