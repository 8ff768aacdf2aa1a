// Stand-in for Applied Energistics 2: what a storage handler allows.
package appeng.api.config;

/**
 * AE2's enum also has NO_ACCESS, which is missing here.
 */
public enum AccessRestriction {
    READ,
    WRITE,
    READ_WRITE
}
