// Stand-in for GregTech 5 Unofficial: a machine with a slot for a configuration circuit.
package gregtech.api.interfaces;

public interface IConfigurationCircuitSupport {

    int getCircuitSlot();
}
