// Stand-in for Applied Energistics 2: sees inserts into a grid monitor before its storage does.
package appeng.api.networking.storage;

import appeng.api.config.Actionable;
import appeng.api.networking.security.BaseActionSource;
import appeng.api.storage.data.IAEStack;

public interface IStorageInterceptor {

    boolean canAccept(IAEStack<?> stack);

    /** Takes what it wants; returns the rest, or null when it took all. */
    IAEStack<?> injectItems(IAEStack<?> input, Actionable type, BaseActionSource src);

    /** Asked before each insert; true drops the interceptor from the monitor. */
    boolean shouldRemoveInterceptor(IAEStack<?> stack);
}
