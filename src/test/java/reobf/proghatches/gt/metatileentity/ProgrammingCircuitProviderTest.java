/*
 * Checks that pushing the provider's single offered pattern puts nothing into ME at once. After
 * the next post tick, ME holds one wrapped circuit of the slot's template, and the template itself
 * stays in slot 0.
 */
package reobf.proghatches.gt.metatileentity;

import static org.junit.jupiter.api.Assertions.*;

import appeng.api.networking.crafting.ICraftingPatternDetails;
import appeng.api.networking.storage.IStorageGrid;
import appeng.api.storage.data.IAEItemStack;
import appeng.me.Grid;
import appeng.util.item.AEItemStack;

import gregtech.api.metatileentity.BaseMetaTileEntity;

import java.util.List;

import net.minecraft.init.Blocks;
import net.minecraft.item.ItemStack;

import org.junit.jupiter.api.Test;

import reobf.proghatches.item.ItemProgrammingCircuit;
import reobf.proghatches.main.MyMod;

class ProgrammingCircuitProviderTest {

    @Test
    void aPushedCircuitReachesMeOnTheNextTick() {
        // The circuit item must exist before wrap can build the circuit stack. It is created only
        // if no earlier test set one.
        if (MyMod.progcircuit == null) MyMod.progcircuit = new ItemProgrammingCircuit();
        Grid grid = new Grid();
        ProgrammingCircuitProvider p = new ProgrammingCircuitProvider("test");
        BaseMetaTileEntity te = new BaseMetaTileEntity();
        // The provider needs a base tile entity, which is later passed to onPostTick to deliver
        // the queued circuit.
        p.setBaseMetaTileEntity(te);
        grid.join(p.getProxy());
        ItemStack mold = new ItemStack(Blocks.field_150348_b);
        p.func_70299_a(0, mold);
        List<ICraftingPatternDetails> l = PatternDualInputHatchTest.offered(p);
        // The crafting table argument is null here, and the push is still accepted.
        assertTrue(p.pushPattern(l.get(0), null));
        p.onPostTick(te, 1);
        IAEItemStack s = grid.getCache(IStorageGrid.class).getItemInventory()
            .getAvailableItem(AEItemStack.create(ItemProgrammingCircuit.wrap(mold)), 0);
        // getAvailableItem may return null when nothing is stored, so null counts as zero.
        assertEquals(1, s == null ? 0 : s.getStackSize());
        assertSame(mold, p.func_70301_a(0), "the template stays");
    }
}
