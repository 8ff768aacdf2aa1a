// Stand-in for Applied Energistics 2: the settings of a device.
package appeng.api.util;

import appeng.api.config.Settings;

public interface IConfigManager {

    /**
     * AE2's IConfigManager also has getSetting.
     */
    void putSetting(Settings setting, Enum<?> value);
}
