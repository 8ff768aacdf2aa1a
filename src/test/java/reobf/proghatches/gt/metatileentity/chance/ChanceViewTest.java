/*
 * Tests how the chance screen data survives serialization: NBT with line positions stored relative
 * to an offset, and the packet adapters written back to back into one buffer. It also tests how
 * num formats numbers: at most two decimals, no trailing zeros, and always a decimal point
 * whatever the default locale.
 */
package reobf.proghatches.gt.metatileentity.chance;

import static org.junit.jupiter.api.Assertions.*;

import io.netty.buffer.Unpooled;

import java.util.List;
import java.util.Locale;

import net.minecraft.item.Item;
import net.minecraft.item.ItemStack;
import net.minecraft.network.PacketBuffer;
import net.minecraftforge.fluids.FluidRegistry;
import net.minecraftforge.fluids.FluidStack;

import org.junit.jupiter.api.Test;

class ChanceViewTest {

    /**
     * Uses a different registry name from ChanceDataTest's items, since the same registry holds
     * both.
     */
    static final Item FLINT = ChanceDataTest.item("view_flint");

    static ChanceView.Shown flint() {
        return ChanceView.Shown.of(ChanceData.of(new ItemStack(FLINT, 5, 0)));
    }

    static ChanceView.Screen screen(int x) {
        // x, y and z of the line are x, 64 and -3. The offset test below relies on these values.
        ChanceView.Line line = new ChanceView.Line(x, 64, -3, 2, 40L, 1.5, 6.0, true);
        ChanceView.Entry entry = new ChanceView.Entry(flint(), 40L, 3L, 1L, 10.0, 3.88, 3L, 0.5, 2.0, List.of(line));
        ChanceView.Held held = new ChanceView.Held(
            ChanceView.Shown.of(ChanceData.of(new FluidStack(FluidRegistry.WATER, 1000))), 5_000_000_000L, 7L);
        return new ChanceView.Screen(true, List.of(entry), List.of(held));
    }

    @Test
    void screenSurvivesNbtWithLinesRelativeToTheOffset() {
        assertEquals(screen(105), ChanceViewNbt.read(ChanceViewNbt.write(screen(105), 0, 0, 0)));
        // Line positions are written minus the offset: 105 - 100 = 5, 64 - 64 = 0, -3 - -3 = 0.
        ChanceView.Screen relative = ChanceViewNbt.read(ChanceViewNbt.write(screen(105), 100, 64, -3));
        ChanceView.Line line = relative.entries.get(0).lines.get(0);
        assertEquals(List.of(5, 0, 0), List.of(line.x, line.y, line.z));
    }

    @Test
    void screenAndBufferSurviveThePacketAdapters() throws Exception {
        // Both objects go into one buffer and are read back in the same order. An empty buffer at
        // the end shows that each adapter reads exactly what it wrote.
        PacketBuffer buf = new PacketBuffer(Unpooled.buffer());
        ChanceView.Screen.ADAPTER.serialize(buf, screen(7));
        ChanceView.Buffer buffer = new ChanceView.Buffer(true, 2.5, List.of(new ChanceView.Out(flint(), 12L, 0.25)));
        ChanceView.Buffer.ADAPTER.serialize(buf, buffer);
        assertEquals(screen(7), ChanceView.Screen.ADAPTER.deserialize(buf));
        assertEquals(buffer, ChanceView.Buffer.ADAPTER.deserialize(buf));
        assertFalse(buf.isReadable());
    }

    @Test
    void numDropsNoiseAndTrailingZeros() {
        // Two decimals are kept: 2.9999999 rounds to 3, and 1.001 to 1.00, which drops to 1.
        assertEquals("3", ChanceView.num(2.9999999));
        assertEquals("1.5", ChanceView.num(1.5));
        assertEquals("1", ChanceView.num(1.001));
        assertEquals("0.33", ChanceView.num(1 / 3.0));
    }

    @Test
    void numIgnoresADecimalCommaLocale() {
        Locale old = Locale.getDefault();
        // The German locale uses a comma as its decimal separator. num must still produce a point.
        Locale.setDefault(Locale.GERMANY);
        try {
            assertEquals("1", ChanceView.num(1.001));
            assertEquals("1.5", ChanceView.num(1.5));
        } finally {
            Locale.setDefault(old);
        }
    }
}
