// Stand-in for Applied Energistics 2: the API: defined blocks, items and parts, the cell registry, crafting
// links from NBT and the part layer registry.
package appeng.api;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import appeng.api.config.Actionable;
import appeng.api.definitions.IBlockDefinition;
import appeng.api.definitions.IBlocks;
import appeng.api.definitions.IDefinitions;
import appeng.api.definitions.IItemDefinition;
import appeng.api.definitions.IItems;
import appeng.api.definitions.IParts;
import appeng.api.features.IRegistryContainer;
import appeng.api.networking.crafting.ICraftingLink;
import appeng.api.networking.crafting.ICraftingRequester;
import appeng.api.parts.IPartHelper;
import appeng.api.storage.ICellHandler;
import appeng.api.storage.ICellRegistry;
import appeng.api.storage.IMEInventoryHandler;
import appeng.api.storage.ISaveProvider;
import appeng.api.storage.IStorageHelper;
import appeng.api.storage.data.IAEStack;
import appeng.api.storage.data.IAEStackType;
import appeng.api.util.AEColoredItemDefinition;
import appeng.crafting.CraftingLink;
import appeng.items.storage.ItemBasicStorageCell;
import appeng.me.storage.ListInventory;
import appeng.util.item.AEItemStackType;
import appeng.util.item.ItemList;

import com.glodblock.github.common.item.ItemFluidEncodedPattern;

import net.minecraft.block.Block;
import net.minecraft.item.Item;
import net.minecraft.item.ItemStack;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.nbt.NBTTagList;

public final class AEApi {

    private static final IAppEngApi API = new Api();

    private AEApi() {}

    public static IAppEngApi instance() {
        return API;
    }

    private static Item item(String name, Item item) {
        Item.field_150901_e.register("appliedenergistics2:" + name, item);
        return item;
    }

    private static IItemDefinition def(Item item) {
        return size -> Optional.of(new ItemStack(item, size));
    }

    private static IBlockDefinition def(String name) {
        Block block = new Block().func_149663_c(name);
        Block.field_149771_c.register("appliedenergistics2:" + name, block);
        return new IBlockDefinition() {

            @Override
            public Optional<Block> maybeBlock() { return Optional.of(block); }
            @Override
            public Optional<ItemStack> maybeStack(int size) {
                return Optional.of(new ItemStack(block, size));
            }
        };
    }

    private static final class Api implements IAppEngApi, IDefinitions, IBlocks, IItems, IParts, IRegistryContainer,
            ICellRegistry, ICellHandler, IStorageHelper, IPartHelper {

        private final IBlockDefinition multiPart = def("cable_bus");
        private final IBlockDefinition singularity = def("crafting_storage_singularity");
        private final IItemDefinition pattern = def(item("encoded_pattern", new ItemFluidEncodedPattern()));
        private final IItemDefinition cell64k = def(item("storage_cell_64k", new ItemBasicStorageCell()));
        private final IItemDefinition cell16384k = def(item("storage_cell_16384k", new ItemBasicStorageCell()));
        private final Item cable = item("glass_cable", new Item());
        private final IItemDefinition storageBus = def(item("storage_bus", new Item()));
        private final Map<String, String> layers = new HashMap<>();

        @Override
        public IDefinitions definitions() { return this; }
        @Override
        public IRegistryContainer registries() { return this; }
        @Override
        public IStorageHelper storage() { return this; }
        @Override
        public IPartHelper partHelper() { return this; }
        @Override
        public IBlocks blocks() { return this; }
        @Override
        public IItems items() { return this; }
        @Override
        public IParts parts() { return this; }
        @Override
        public IBlockDefinition multiPart() { return multiPart; }
        @Override
        public IBlockDefinition craftingStorageSingularity() { return singularity; }
        @Override
        public IItemDefinition encodedPattern() { return pattern; }
        @Override
        public IItemDefinition cell64k() { return cell64k; }
        @Override
        public IItemDefinition cell16384k() { return cell16384k; }

        /** The colour is the stack's damage. */
        @Override
        public AEColoredItemDefinition cableGlass() {
            return (color, size) -> new ItemStack(cable, size, color.ordinal());
        }

        @Override
        public IItemDefinition storageBus() { return storageBus; }
        @Override
        public ICellRegistry cell() { return this; }
        @Override
        public ICellHandler getHandler(ItemStack cell) {
            return cell != null && cell.func_77973_b() instanceof ItemBasicStorageCell ? this : null;
        }

        /** Items and fluids are kept under "items" and "fluids" in the cell's tag, as generic stack tags. */
        @Override
        @SuppressWarnings("unchecked")
        public <T extends IAEStack<T>> IMEInventoryHandler<T> getCellInventory(ItemStack cell, ISaveProvider host,
                IAEStackType<T> type) {
            String key = type == AEItemStackType.ITEM_STACK_TYPE ? "items" : "fluids";
            ListInventory<T> inv = new ListInventory<T>(type) {

                @Override
                protected void changed() {
                    NBTTagList l = new NBTTagList();
                    for (T s : getAvailableItems(new ItemList<>(), 0)) l.func_74742_a(s.toNBTGeneric());
                    if (!cell.func_77942_o()) cell.func_77982_d(new NBTTagCompound());
                    cell.func_77978_p().func_74782_a(key, l);
                    if (host != null) host.saveChanges(this);
                }
            };
            NBTTagList l = cell.func_77942_o() ? cell.func_77978_p().func_150295_c(key, 10) : new NBTTagList();
            for (int i = 0; i < l.func_74745_c(); i++) {
                inv.injectItems((T) IAEStack.fromNBTGeneric(l.func_150305_b(i)), Actionable.MODULATE, null);
            }
            return inv;
        }

        @Override
        public ICraftingLink loadCraftingLink(NBTTagCompound tag, ICraftingRequester requester) {
            // The requester is ignored here, unlike AE2, which builds the link around it.
            return tag == null || !tag.func_74764_b("CraftID") ? null : new CraftingLink(tag);
        }

        @Override
        public boolean registerNewLayer(String layer, String layerInterface) {
            // Only the two names are stored here, keyed by layer. AE2 loads the interface class,
            // keys by it, and returns false when the class is missing.
            return layers.putIfAbsent(layer, layerInterface) == null;
        }
    }
}
