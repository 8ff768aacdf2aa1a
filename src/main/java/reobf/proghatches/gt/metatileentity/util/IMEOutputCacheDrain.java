package reobf.proghatches.gt.metatileentity.util;

import appeng.api.storage.data.IAEStack;

import java.util.function.ObjLongConsumer;

/**
 * Declares one drain method that takes a callback accepting an AE stack together with a long
 * value.
 */
public interface IMEOutputCacheDrain {

    void proghatches$drainCache(ObjLongConsumer<IAEStack<?>> exportToBuffer);
}
