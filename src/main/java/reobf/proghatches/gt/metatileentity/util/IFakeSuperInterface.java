package reobf.proghatches.gt.metatileentity.util;

import gregtech.api.interfaces.IDataCopyable;

/**
 * Extends IDataCopyable and adds no members of its own.
 */
public interface IFakeSuperInterface extends IDataCopyable {

}
