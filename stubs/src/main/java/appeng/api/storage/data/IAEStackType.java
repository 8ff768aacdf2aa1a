// Stand-in for Applied Energistics 2: the kind of stack (item or fluid) a storage handles.
package appeng.api.storage.data;

public interface IAEStackType<T extends IAEStack<T>> {}
