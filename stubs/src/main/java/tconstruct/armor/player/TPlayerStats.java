// Stand-in for Tinkers' Construct: a player's extra armor slots.
package tconstruct.armor.player;

import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.inventory.IInventory;
import net.minecraft.inventory.InventoryBasic;

public class TPlayerStats {

    private static final Map<EntityPlayer, TPlayerStats> STATS = new WeakHashMap<>();

    public final IInventory armor = new InventoryBasic("TConstruct armor", false, 4);

    public static TPlayerStats get(EntityPlayer player) {
        // Never null here; the real one reads extended properties, maybe null.
        return STATS.computeIfAbsent(player, p -> new TPlayerStats());
    }
}
