package reobf.proghatches.gt.metatileentity.chance;

import appeng.api.networking.crafting.ICraftingPatternDetails;

import baubles.api.BaublesApi;

import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.inventory.IInventory;
import net.minecraft.item.ItemStack;

import reobf.proghatches.gt.metatileentity.RecipeFilterCRIB;
import reobf.proghatches.main.MyMod;

import tconstruct.armor.player.TPlayerStats;

/**
 * The chance-toolkit gate. A pattern counts as chance only while its NBT
 * carries the {@code phChance} marker.
 */
public final class ChanceMark {

    public static final String KEY = "phChance";

    private ChanceMark() {}

    public static boolean isMarked(ItemStack stack) {
        // No tag, or a tag without the key, counts as unmarked.
        return stack != null && stack.func_77942_o() && stack.func_77978_p().func_74767_n(KEY);
    }

    /** Checks the marker on the base pattern; a pattern that can't be read
     *  counts as unmarked. */
    public static boolean isMarked(ICraftingPatternDetails details) {
        if (details == null) return false;
        try {
            // Any runtime failure while resolving the base pattern counts as unmarked rather than
            // propagating.
            return isMarked(RecipeFilterCRIB.basePattern(details).getPattern());
        } catch (RuntimeException re) {
            return false;
        }
    }

    /** {@code true} if the player carries the chance toolkit in the
     *  inventory, the baubles slots or the TConstruct armor slots. */
    public static boolean holdingToolkit(EntityPlayer player) {
        if (player == null) return false;
        if (scan(player.field_71071_by)) return true;
        try {
            // Each optional source has its own try, so a failure in one still lets the next be
            // checked.
            if (scan(BaublesApi.getBaubles(player))) return true;
        } catch (Exception ignored) {
            // Baubles unavailable — fall through.
        }
        try {
            TPlayerStats stats = TPlayerStats.get(player);
            if (stats != null && scan(stats.armor)) return true;
        } catch (Exception ignored) {
            // TConstruct unavailable — fall through.
        }
        return false;
    }

    private static boolean scan(IInventory inv) {
        if (inv == null) return false;
        for (int i = 0; i < inv.func_70302_i_(); i++) {
            ItemStack s = inv.func_70301_a(i);
            // Only the toolkit item with damage value 1 counts.
            if (s != null && s.func_77973_b() == MyMod.chance_toolkit && s.func_77960_j() == 1) return true;
        }
        return false;
    }
}
