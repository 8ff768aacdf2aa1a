/*
 * Checks right-clicking a dual input hatch that holds upgrade items. `StartExample.start` loads
 * the mod first. A hatch is built from its id on a base entity, and a fake player holds stacks in
 * hotbar slot 0. Upgrades of the right kind are fitted up to the hatch's room, and the rest stays
 * in the hand. A plain block is refused and left untouched.
 */
package reobf.proghatches.gt.metatileentity;

import static org.junit.jupiter.api.Assertions.*;

import com.mojang.authlib.GameProfile;

import gregtech.api.metatileentity.BaseMetaTileEntity;

import java.util.UUID;

import net.minecraft.entity.player.InventoryPlayer;
import net.minecraft.init.Blocks;
import net.minecraft.item.ItemStack;
import net.minecraftforge.common.util.FakePlayer;
import net.minecraftforge.common.util.ForgeDirection;

import org.junit.jupiter.api.Test;

import reobf.proghatches.example.StartExample;
import reobf.proghatches.main.Config;
import reobf.proghatches.main.MyMod;

class DualInputHatchTest {

    @Test
    void rightClickFitsTheHeldUpgradesAndKeepsTheRestInTheHand() throws Exception {
        // Runs the mod's lifecycle handlers once; the hatch id and `MyMod.upgrades` are used only
        // after this.
        StartExample.start(false);
        BaseMetaTileEntity te = new BaseMetaTileEntity();
        te.setInitialValuesAsNBT(null, (short) (Config.metaTileEntityOffset + 3));
        DualInputHatch hatch = (DualInputHatch) te.getMetaTileEntity();
        FakePlayer player = new FakePlayer(null, new GameProfile(UUID.randomUUID(), "test"));
        InventoryPlayer inv = player.field_71071_by;

        inv.func_70299_a(0, new ItemStack(MyMod.upgrades, 5, 4));
        assertTrue(hatch.onRightclick(te, player, ForgeDirection.NORTH, 0, 0, 0));
        assertEquals(4, hatch.shared.manualUpgrades);
        // 5 held, 4 fitted, 1 left in the hand.
        assertEquals(1, inv.func_70448_g().field_77994_a, "the fifth stays in the hand");

        ItemStack stone = new ItemStack(Blocks.field_150348_b, 3);
        inv.func_70299_a(0, stone);
        // Stone is refused: the click returns false, the held stack keeps its 3, and the manual
        // items stay at 4.
        assertFalse(hatch.onRightclick(te, player, ForgeDirection.NORTH, 0, 0, 0));
        assertEquals(3, stone.field_77994_a);
        assertEquals(4, hatch.shared.manualItems.size());

        inv.func_70299_a(0, new ItemStack(MyMod.upgrades, 1, 2));
        assertTrue(hatch.onRightclick(te, player, ForgeDirection.NORTH, 0, 0, 0));
        assertEquals(1, hatch.shared.fluidMEUpgrades);
        // A single upgrade is counted in `fluidMEUpgrades`, and the hand slot that held it ends as
        // null rather than an empty stack.
        assertNull(inv.func_70448_g(), "an emptied hand slot is cleared");
    }
}
