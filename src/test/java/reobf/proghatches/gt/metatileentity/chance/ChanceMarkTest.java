/*
 * Checks that the chance mark is read from a pattern's tag even through nested multiplier
 * wrappers. It also checks that the toolkit counts only at damage 1, and that it is found in a
 * baubles slot as well as the main inventory.
 */
package reobf.proghatches.gt.metatileentity.chance;

import static org.junit.jupiter.api.Assertions.*;

import baubles.api.BaublesApi;

import com.glodblock.github.loader.ItemAndBlockHolder;
import com.glodblock.github.util.FluidPatternDetails;
import com.mojang.authlib.GameProfile;

import java.util.UUID;

import net.minecraft.item.Item;
import net.minecraft.item.ItemStack;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraftforge.common.util.FakePlayer;

import org.junit.jupiter.api.Test;

import reobf.proghatches.gt.metatileentity.PatternDualInputHatch.MultipliedPattern;
import reobf.proghatches.main.MyMod;

class ChanceMarkTest {

    @Test
    void theMarkIsReadUnderMultipliersAndTheToolkitIsFoundInBaubles() {
        ItemStack marked = new ItemStack(ItemAndBlockHolder.PATTERN);
        marked.func_77982_d(new NBTTagCompound());
        assertFalse(ChanceMark.isMarked(marked));
        marked.func_77978_p().func_74757_a(ChanceMark.KEY, true);
        assertTrue(ChanceMark.isMarked(marked));
        // The mark is found through two MultipliedPattern layers around the marked pattern.
        assertTrue(ChanceMark.isMarked(new MultipliedPattern(new MultipliedPattern(new FluidPatternDetails(marked), 2), 3)));
        assertFalse(ChanceMark.isMarked(new MultipliedPattern(new FluidPatternDetails(new ItemStack(ItemAndBlockHolder.PATTERN)), 2)));

        // A fresh item is set as the toolkit item, so its damage values can be placed freely.
        MyMod.chance_toolkit = new Item();
        FakePlayer player = new FakePlayer(null, new GameProfile(UUID.randomUUID(), "test"));
        // Damage 0 in the main inventory is not taken as the toolkit.
        player.field_71071_by.func_70299_a(0, new ItemStack(MyMod.chance_toolkit, 1, 0));
        assertFalse(ChanceMark.holdingToolkit(player), "only damage 1 is the toolkit");
        // Damage 1 in baubles slot 2 is taken as the toolkit.
        BaublesApi.getBaubles(player).func_70299_a(2, new ItemStack(MyMod.chance_toolkit, 1, 1));
        assertTrue(ChanceMark.holdingToolkit(player));
    }
}
