// Stand-in for Applied Energistics 2: the defined blocks, items and parts.
package appeng.api.definitions;

public interface IDefinitions {

    IBlocks blocks();

    IItems items();

    IParts parts();
}
