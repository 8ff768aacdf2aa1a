// Stand-in for Applied Energistics 2: the defined items.
package appeng.api.definitions;

public interface IItems {

    IItemDefinition encodedPattern();

    IItemDefinition cell64k();

    IItemDefinition cell16384k();
}
