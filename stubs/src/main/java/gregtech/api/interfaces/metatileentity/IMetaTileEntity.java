// Stand-in for GregTech 5 Unofficial: the machine logic carried by a GregTech tile.
package gregtech.api.interfaces.metatileentity;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import com.cleanroommc.modularui.utils.item.IItemHandlerModifiable;

import gregtech.api.interfaces.tileentity.IGregTechTileEntity;
import net.minecraft.inventory.IInventory;
import net.minecraft.nbt.NBTTagCompound;

public interface IMetaTileEntity extends IInventory {

    /** Marks a machine class whose tooltip is not generated from its recipe map. */
    @Retention(RetentionPolicy.RUNTIME)
    @Target(ElementType.TYPE)
    @interface SkipGenerateDescription {}

    /** A new instance of this machine for the given tile; the registered one is the prototype. */
    IMetaTileEntity newMetaEntity(IGregTechTileEntity tile);

    void setBaseMetaTileEntity(IGregTechTileEntity tile);

    /** The metadata of the machine block the tile is placed with. */
    byte getTileEntityBaseType();

    void saveNBTData(NBTTagCompound nbt);

    void loadNBTData(NBTTagCompound nbt);

    void onFirstTick(IGregTechTileEntity tile);

    void onPostTick(IGregTechTileEntity tile, long tick);

    void onRemoval();

    void onUnload();

    void onBlockDestroyed();

    IItemHandlerModifiable getInventoryHandler();

    long maxEUStore();
}
