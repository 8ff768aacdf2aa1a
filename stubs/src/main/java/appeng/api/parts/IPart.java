// Stand-in for Applied Energistics 2: a part on a side of a part host.
package appeng.api.parts;

public interface IPart {}
