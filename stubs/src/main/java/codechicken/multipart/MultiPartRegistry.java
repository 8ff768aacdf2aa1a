// Stand-in for Forge Multipart: keeps the part factories by part name and the converters by block.
package codechicken.multipart;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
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
    private static final Map<Block, List<IPartConverter>> CONVERTERS = new HashMap<>();

    private MultiPartRegistry() {}

    public static void registerParts(IPartFactory factory, String... names) {
        for (String name : names) FACTORIES.put(name, factory);
    }

    /** A converter naming no blocks (null or empty) is kept for none. */
    public static void registerConverter(IPartConverter converter) {
        Iterable<Block> blocks = converter.blockTypes();
        if (blocks == null) return;
        for (Block block : blocks) CONVERTERS.computeIfAbsent(block, b -> new ArrayList<>()).add(converter);
    }

    /** The part the factory registered for the name makes, or null. */
    public static TMultiPart createPart(String name, boolean client) {
        IPartFactory factory = FACTORIES.get(name);
        return factory == null ? null : factory.createPart(name, client);
    }

    /** The first part a converter registered for the block makes of it, or null. */
    public static TMultiPart convertBlock(World world, BlockCoord pos, Block block) {
        for (IPartConverter converter : CONVERTERS.getOrDefault(block, List.of())) {
            TMultiPart part = converter.convert(world, pos);
            if (part != null) return part;
        }
        return null;
    }
}
