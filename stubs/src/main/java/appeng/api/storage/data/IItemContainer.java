// Stand-in for Applied Energistics 2: a collection of stacks merged by type.
package appeng.api.storage.data;

/**
 * Only findPrecise is here; AE2 also offers findFuzzy, add and isEmpty.
 */
public interface IItemContainer<StackType extends IAEStack> {

    /** The stored stack of the same type, or null. */
    StackType findPrecise(StackType stack);
}
