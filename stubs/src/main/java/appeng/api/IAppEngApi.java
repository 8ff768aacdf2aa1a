// Stand-in for Applied Energistics 2: the API entry points.
package appeng.api;

import appeng.api.definitions.IDefinitions;
import appeng.api.features.IRegistryContainer;
import appeng.api.parts.IPartHelper;
import appeng.api.storage.IStorageHelper;

public interface IAppEngApi {

    IDefinitions definitions();

    IRegistryContainer registries();

    IStorageHelper storage();

    IPartHelper partHelper();
}
