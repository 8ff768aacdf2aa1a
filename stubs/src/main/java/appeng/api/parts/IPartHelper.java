// Stand-in for Applied Energistics 2: registers interface layers of part hosts.
package appeng.api.parts;

public interface IPartHelper {

    /** Registers a LayerBase subclass for an interface; false when that layer is already registered. */
    boolean registerNewLayer(String layer, String layerInterface);
}
