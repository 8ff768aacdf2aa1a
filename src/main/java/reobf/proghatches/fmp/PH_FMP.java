package reobf.proghatches.fmp;

import codechicken.lib.vec.BlockCoord;
import codechicken.multipart.MultiPartRegistry;
import codechicken.multipart.TMultiPart;

import net.minecraft.block.Block;
import net.minecraft.world.World;

/**
 * This class handles part conversion and part instantiation for codechickenlib. In most cases the methods used here
 * serve no purpose other than a sane default; implement when needed.
 *
 */
public class PH_FMP implements MultiPartRegistry.IPartConverter, MultiPartRegistry.IPartFactory {

    /**
     * Every method returns null, so this class neither creates nor converts parts. Callers must
     * accept null results.
     */
    @Override
    public TMultiPart createPart(String name, boolean client) {
        return null;
    }

    @Override
    public Iterable<Block> blockTypes() {
        return null;
    }

    @Override
    public TMultiPart convert(World world, BlockCoord pos) {
        return null;
    }

}
