/*
 * A ModularUI sync handler that mirrors one AE fluid stack, long amount included, from server to
 * client. On the server, detectAndSendChanges polls the supplier; on the first sync, or when the
 * type or amount changes, it stores a copy and sends it as length-prefixed compressed NBT under
 * the FULL id. readOnClient decodes that into the same cache field, which getValue returns on
 * either side.
 */
package reobf.proghatches.gt.metatileentity.util.mui2;

import com.cleanroommc.modularui.value.sync.SyncHandler;

import appeng.api.storage.data.IAEFluidStack;
import appeng.util.item.AEFluidStack;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.function.Supplier;

import net.minecraft.nbt.CompressedStreamTools;
import net.minecraft.nbt.NBTSizeTracker;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.network.PacketBuffer;

/** Shows the client an AE fluid stack with its long amount, such as the ME stock of a marked fluid. */
public class SyncHandlerAEFluid extends SyncHandler<SyncHandlerAEFluid> {

    /** A whole value: int length, then the compressed NBT of the stack (an empty compound for none). */
    public static final int FULL = 999;

    private final Supplier<IAEFluidStack> source;
    private IAEFluidStack cache;

    public SyncHandlerAEFluid(Supplier<IAEFluidStack> source) {
        this.source = source;
    }

    /** The last value sent or received; null for none. */
    public IAEFluidStack getValue() {
        return cache;
    }

    @Override
    public void detectAndSendChanges(boolean init) {
        IAEFluidStack now = source.get();
        // Skips the send when both values are null or when the type and amount equal the last
        // value sent; an init call always sends.
        if (!init && (now == null ? cache == null
            : cache != null && now.isSameType(cache) && now.getStackSize() == cache.getStackSize())) return;
        // A copy is kept so that later changes to the supplier's stack still register as changes.
        cache = now == null ? null : now.copy();
        syncToClient(FULL, buffer -> {
            NBTTagCompound tag = new NBTTagCompound();
            // When there is no stack, an empty compound is written.
            if (cache != null) cache.writeToNBT(tag);
            try {
                byte[] bytes = CompressedStreamTools.func_74798_a(tag);
                // The length goes first so the client knows how many bytes to read.
                buffer.writeInt(bytes.length);
                buffer.writeBytes(bytes);
            } catch (IOException e) {
                // Wrapped because the lambda can't throw a checked exception.
                throw new UncheckedIOException(e);
            }
        });
    }

    @Override
    public void readOnClient(int id, PacketBuffer buffer) throws IOException {
        // Ignores every id other than FULL.
        if (id != FULL) return;
        byte[] bytes = new byte[buffer.readInt()];
        buffer.readBytes(bytes);
        // The size tracker bounds how much NBT this read may take in.
        NBTTagCompound tag = CompressedStreamTools.func_152457_a(bytes, new NBTSizeTracker(2097152L));
        cache = AEFluidStack.loadFluidStackFromNBT(tag);
    }

    /** The client never sends. */
    @Override
    public void readOnServer(int id, PacketBuffer buffer) {}
}
