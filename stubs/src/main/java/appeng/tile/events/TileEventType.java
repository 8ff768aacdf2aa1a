// Stand-in for Applied Energistics 2: when a TileEvent method runs.
package appeng.tile.events;

/**
 * AE2 also has NETWORK_READ and NETWORK_WRITE, which this stub lacks.
 */
public enum TileEventType {
    TICK,
    WORLD_NBT_READ,
    WORLD_NBT_WRITE
}
