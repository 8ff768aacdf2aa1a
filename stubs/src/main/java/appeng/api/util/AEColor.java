// Stand-in for Applied Energistics 2: colours of cables.
package appeng.api.util;

/**
 * AE2's AEColor also lists sixteen dye colours.
 */
public enum AEColor {
    Transparent
}
