// Stand-in for GregTech 5 Unofficial: a tiered part of a multiblock.
package gregtech.api.metatileentity.implementations;

import gregtech.api.interfaces.ITexture;
import net.minecraft.item.ItemStack;

public abstract class MTEHatch extends MTEBasicTank {

    public byte mTier;
    public String[] mDescriptionArray;
    /** Nothing is drawn here, so the registered hatch starts with no textures. */
    public ITexture[][][] mTextures;
    private ItemStack mCraftingIcon;

    public MTEHatch(int aID, String aName, String aNameRegional, int aTier, int aInvSlotCount,
            String[] aDescription) {
        super(aID, aName, aNameRegional, aInvSlotCount);
        mTier = (byte) aTier;
        mDescriptionArray = aDescription;
        mTextures = new ITexture[0][][];
    }

    public MTEHatch(String aName, int aTier, int aInvSlotCount, String[] aDescription, ITexture[][][] aTextures) {
        super(aName, aInvSlotCount);
        mTier = (byte) aTier;
        mDescriptionArray = aDescription;
        mTextures = aTextures;
    }

    /** The icon of the machine this hatch serves, as its controller set it. */
    public ItemStack getMachineCraftingIcon() {
        return mCraftingIcon;
    }

    public void updateCraftingIcon(ItemStack icon) {
        mCraftingIcon = icon;
    }
}
