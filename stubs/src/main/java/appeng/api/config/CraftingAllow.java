// Stand-in for Applied Energistics 2: which jobs a crafting CPU takes.
package appeng.api.config;

public enum CraftingAllow {
    ALLOW_ALL,
    ONLY_PLAYER
}
