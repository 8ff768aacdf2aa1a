// Stand-in for Applied Energistics 2: grid event, the storage handlers of the grid's machines changed.
package appeng.api.networking.events;

public class MENetworkCellArrayUpdate {}
