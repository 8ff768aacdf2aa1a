// Stand-in for Applied Energistics 2: configurable settings of a device.
package appeng.api.config;

public enum Settings {
    BLOCK
}
