package reobf.proghatches.gt.metatileentity.util;

import appeng.api.networking.events.MENetworkStorageEvent;

/**
 * A single hook that receives an AE network storage event.
 */
public interface IMEStorageChangeAwareness {

    void storageChange(MENetworkStorageEvent evt);
}
