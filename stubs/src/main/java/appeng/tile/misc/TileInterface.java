// Stand-in for Applied Energistics 2: an ME interface with its settings and pattern inventory.
package appeng.tile.misc;

import java.util.EnumMap;
import java.util.Map;

import appeng.api.config.Settings;
import appeng.api.util.IConfigManager;
import appeng.tile.grid.AENetworkTile;

import net.minecraft.inventory.IInventory;
import net.minecraft.inventory.InventoryBasic;
import net.minecraftforge.common.util.ForgeDirection;

public class TileInterface extends AENetworkTile {

    private final Map<Settings, Enum<?>> settings = new EnumMap<>(Settings.class);
    private final IConfigManager config = settings::put;
    private final IInventory patterns = new InventoryBasic("patterns", false, 36);

    public IConfigManager getConfigManager() {
        return config;
    }

    /** The inventory of that name ("patterns"), or null. */
    public IInventory getInventoryByName(String name) {
        return "patterns".equals(name) ? patterns : null;
    }

    /**
     * The body is empty, so no facing is kept. In AE2, the tile stores the forward and up
     * directions and marks itself for an update.
     */
    public void setOrientation(ForgeDirection forward, ForgeDirection up) {}
}
