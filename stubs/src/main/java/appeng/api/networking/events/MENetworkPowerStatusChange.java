// Stand-in for Applied Energistics 2: grid event, the grid's power went on or off.
package appeng.api.networking.events;

public class MENetworkPowerStatusChange {}
