// Stand-in for Forge Multipart: the registry that part factories and block converters are handed to.
package codechicken.multipart;

import java.util.HashMap;
import java.util.Map;

import codechicken.lib.vec.BlockCoord;

import net.minecraft.block.Block;
import net.minecraft.world.World;

public final class MultiPartRegistry {

    public interface IPartFactory {

        TMultiPart createPart(String name, boolean client);
    }

    public interface IPartConverter {

        Iterable<Block> blockTypes();

        TMultiPart convert(World world, BlockCoord pos);
    }

    private static final Map<String, IPartFactory> FACTORIES = new HashMap<>();
    private static final Map<Block, IPartConverter> CONVERTERS = new HashMap<>();

    private MultiPartRegistry() {}

    /** Keeps the factory under each part name it makes. */
    public static void registerParts(IPartFactory factory, String... names) {
        // Here a repeated name replaces the earlier factory. Forge Multipart refuses to register a
        // part name twice.
        for (String name : names) FACTORIES.put(name, factory);
    }

    /** Keeps the converter for each block type it converts. */
    public static void registerConverter(IPartConverter converter) {
        for (Block block : converter.blockTypes()) CONVERTERS.put(block, converter);
    }
}
