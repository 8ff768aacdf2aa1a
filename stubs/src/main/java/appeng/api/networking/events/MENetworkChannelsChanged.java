// Stand-in for Applied Energistics 2: grid event, channels of the grid were assigned anew.
package appeng.api.networking.events;

public class MENetworkChannelsChanged {}
