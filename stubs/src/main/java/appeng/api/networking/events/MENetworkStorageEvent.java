// Stand-in for Applied Energistics 2: grid event, the contents of a grid storage changed.
package appeng.api.networking.events;

public class MENetworkStorageEvent {}
