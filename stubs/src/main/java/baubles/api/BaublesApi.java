// Stand-in for the Baubles API: each player's four bauble slots.
package baubles.api;

import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.inventory.IInventory;
import net.minecraft.inventory.InventoryBasic;

public class BaublesApi {

    private static final Map<EntityPlayer, IInventory> BAUBLES = new WeakHashMap<>();

    public static IInventory getBaubles(EntityPlayer player) {
        // Slots are held only in memory for each player object and accept any item. Baubles saves
        // its slots with the player and limits each slot to its bauble type.
        return BAUBLES.computeIfAbsent(player, p -> new InventoryBasic("Baubles", false, 4));
    }
}
