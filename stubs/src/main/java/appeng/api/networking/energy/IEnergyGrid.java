// Stand-in for Applied Energistics 2: a grid's energy (unmetered here).
package appeng.api.networking.energy;

public interface IEnergyGrid {}
