// Stand-in for Applied Energistics 2: a list of stacks merged by type.
package appeng.api.storage.data;

/**
 * AE2's IItemList also has addCrafting, addRequestable, getFirstItem and size.
 */
public interface IItemList<StackType extends IAEStack> extends IItemContainer<StackType>, Iterable<StackType> {

    /** Adds a stack that is in storage; merged like add. */
    void addStorage(StackType stack);
}
