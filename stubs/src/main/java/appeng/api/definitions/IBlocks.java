// Stand-in for Applied Energistics 2: the defined blocks.
package appeng.api.definitions;

public interface IBlocks {

    IBlockDefinition multiPart();

    IBlockDefinition craftingStorageSingularity();
}
