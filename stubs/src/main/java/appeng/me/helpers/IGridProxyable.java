// Stand-in for Applied Energistics 2: a machine whose grid node is kept by an AENetworkProxy.
package appeng.me.helpers;

import appeng.api.networking.IGridHost;

/**
 * AE2's IGridProxyable also declares getLocation.
 */
public interface IGridProxyable extends IGridHost {

    AENetworkProxy getProxy();

    /** The machine's grid changed. */
    void gridChanged();
}
