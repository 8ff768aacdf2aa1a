/*
 * Value types for a screen that lists item and fluid kinds with counts, plus the code that writes
 * them to a PacketBuffer and reads them back. Shown names one item or fluid kind; Out rows sit
 * inside a Buffer, and Line rows sit inside an Entry, which a Screen holds alongside Held rows.
 * Buffer.ADAPTER and Screen.ADAPTER write fields in a fixed order and read them back in that exact
 * order, with Shown.write and Shown.read handling each nested stack. Every type compares by value,
 * so each adapter's areEqual can tell an identical snapshot from a changed one. num turns the
 * doubles held here into short display text.
 */
package reobf.proghatches.gt.metatileentity.chance;

import appeng.api.storage.data.IAEFluidStack;
import appeng.api.storage.data.IAEItemStack;
import appeng.api.storage.data.IAEStack;

import com.cleanroommc.modularui.api.drawable.IDrawable;
import com.cleanroommc.modularui.drawable.FluidDrawable;
import com.cleanroommc.modularui.drawable.ItemDrawable;
import com.cleanroommc.modularui.network.NetworkUtils;
import com.cleanroommc.modularui.utils.serialization.IByteBufAdapter;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

import net.minecraft.item.ItemStack;
import net.minecraft.network.PacketBuffer;
import net.minecraftforge.fluids.FluidStack;

public final class ChanceView {

    private ChanceView() {
    }

    /**
     * Both of and read fill exactly one of item and fluid and leave the other null; name, icon,
     * write, equals and hashCode all branch on whether item is null.
     */
    public static final class Shown {

        public final ItemStack item;
        public final FluidStack fluid;
        /**
         * Built lazily and cached per instance; it takes no part in equals, hashCode or the wire
         * format, so a Shown that has been read back starts without one.
         */
        private IDrawable icon;

        private Shown(ItemStack item, FluidStack fluid) {
            this.item = item;
            this.fluid = fluid;
        }

        public static Shown of(IAEStack<?> s) {
            if (s instanceof IAEItemStack) {
                IAEItemStack i = (IAEItemStack) s;
                ItemStack st = i.getItemStack();
                // As with amount on the fluid below, field_77994_a is set to 1 on the stack
                // returned by getItemStack before it is stored.
                st.field_77994_a = 1;
                return new Shown(st, null);
            }

            // Any stack that is not an IAEItemStack is cast to IAEFluidStack, so any other
            // IAEStack type fails here with a ClassCastException.
            FluidStack f = ((IAEFluidStack) s).getFluidStack();
            // isFluidStackIdentical in equals also compares amounts, so pinning the amount to 1
            // makes two Shown values of the same fluid equal whatever quantity they came from.
            f.amount = 1;
            return new Shown(null, f);
        }

        public String name() {
            return item != null ? item.func_82833_r() : fluid.getLocalizedName();
        }

        public IDrawable icon() {
            if (icon == null) {
                icon = item != null ? new ItemDrawable(item) : new FluidDrawable(fluid);
            }

            return icon;
        }

        /**
         * The leading boolean tells read which branch to take, so write and read must keep the
         * same flag-then-stack layout.
         */
        void write(PacketBuffer b) throws IOException {
            b.writeBoolean(item != null);
            if (item != null) NetworkUtils.writeItemStack(b, item);
            else NetworkUtils.writeFluidStack(b, fluid);
        }

        static Shown read(PacketBuffer b) throws IOException {
            return b.readBoolean() ? new Shown(NetworkUtils.readItemStack(b), null)
                    : new Shown(null, NetworkUtils.readFluidStack(b));
        }

        @Override
        public boolean equals(Object o) {
            // The branch is chosen by this.item; an item Shown never equals a fluid Shown, because
            // the other side's matching field is null.
            if (o instanceof Shown) {
                Shown s = (Shown) o;
                if (item != null) return s.item != null && ItemStack.func_77989_b(item, s.item);
                return s.fluid != null && fluid.isFluidStackIdentical(s.fluid);
            }

            return false;
        }

        @Override
        public int hashCode() {
            // Items hash only from func_77973_b and func_77960_j, and fluids only from their fluid
            // ID. This is coarser than equals, which keeps the contract, because equal values
            // share these parts.
            return item != null ? item.func_77973_b().hashCode() * 31 + item.func_77960_j() : fluid.getFluidID();
        }
    }

    /**
     * One output row of a Buffer. expected is a whole count and refilled is fractional.
     */
    public static final class Out {

        public final Shown shown;
        public final long expected;
        public final double refilled;

        public Out(Shown shown, long expected, double refilled) {
            this.shown = shown;
            this.expected = expected;
            this.refilled = refilled;
        }

        @Override
        public boolean equals(Object o) {
            if (o instanceof Out) {
                Out x = (Out) o;
                // All three fields must match exactly, and the doubles are compared with == rather
                // than within a tolerance.
                if (x.shown.equals(shown) && x.expected == expected && x.refilled == refilled) return true;
            }

            return false;
        }

        @Override
        public int hashCode() {
            return Objects.hash(shown, expected, refilled);
        }
    }

    public static final class Buffer {

        /**
         * Shared default: not pending, zero copies and no outs, so isChance is false.
         */
        public static final Buffer NONE = new Buffer(false, 0, Collections.emptyList());
        public final boolean pending;
        public final double copies;
        public final List<Out> outs;

        public Buffer(boolean pending, double copies, List<Out> outs) {
            this.pending = pending;
            this.copies = copies;
            this.outs = outs;
        }

        public boolean isChance() {
            return !outs.isEmpty();
        }

        @Override
        public boolean equals(Object o) {
            if (o instanceof Buffer) {
                Buffer x = (Buffer) o;
                if (x.pending == pending && x.copies == copies && x.outs.equals(outs)) return true;
            }

            return false;
        }

        @Override
        public int hashCode() {
            return Objects.hash(pending, copies, outs);
        }

        /**
         * Wire layout: pending, copies, the out count, then for each out its Shown, expected and
         * refilled. deserialize must read the fields in exactly this order.
         */
        public static final IByteBufAdapter<Buffer> ADAPTER = new IByteBufAdapter<Buffer>() {

            @Override
            public Buffer deserialize(PacketBuffer b) throws IOException {
                boolean pending = b.readBoolean();
                double copies = b.readDouble();
                // This is the count written by func_150787_b in serialize, and it sizes both the
                // list and the loop.
                int n = b.func_150792_a();
                List<Out> outs = new ArrayList<>(n);
                for (int i = 0; i < n; i++) {
                    // Java evaluates constructor arguments left to right, so the stack, the long
                    // and the double are read in the same order serialize wrote them.
                    outs.add(new Out(Shown.read(b), b.readLong(), b.readDouble()));
                }

                return new Buffer(pending, copies, outs);
            }

            @Override
            public void serialize(PacketBuffer b, Buffer v) throws IOException {
                b.writeBoolean(v.pending);
                b.writeDouble(v.copies);
                b.func_150787_b(v.outs.size());
                for (Out o : v.outs) {
                    o.shown.write(b);
                    b.writeLong(o.expected);
                    b.writeDouble(o.refilled);
                }
            }

            @Override
            public boolean areEqual(Buffer a, Buffer b) {
                // Value comparison through Buffer.equals, so two separately built buffers with
                // identical contents count as unchanged.
                return Objects.equals(a, b);
            }
        };
    }

    /**
     * One detail row under an Entry. x, y and z are integer coordinates, which ChanceViewNbt
     * stores as offsets from an origin.
     */
    public static final class Line {

        public final int x;
        public final int y;
        public final int z;
        public final int index;
        public final long expected;
        public final double copies;
        public final double items;
        public final boolean pending;

        public Line(int x, int y, int z, int index, long expected, double copies, double items, boolean pending) {
            this.x = x;
            this.y = y;
            this.z = z;
            this.index = index;
            this.expected = expected;
            this.copies = copies;
            this.items = items;
            this.pending = pending;
        }

        @Override
        public boolean equals(Object o) {
            if (o instanceof Line) {
                Line l = (Line) o;
                if (l.x == x && l.y == y && l.z == z && l.index == index && l.expected == expected
                        && l.copies == copies && l.items == items && l.pending == pending) return true;
            }

            return false;
        }

        @Override
        public int hashCode() {
            return Objects.hash(x, y, z, index, expected, copies, items, pending);
        }
    }

    /**
     * One row of the Screen for a single Shown kind, with whole-number counters, fractional
     * amounts and its Line rows.
     */
    public static final class Entry {

        public final Shown shown;
        public final long expected;
        public final long deposit;
        public final long pending;
        public final long produced;
        public final double planned;
        public final double recipeExpected;
        public final double refillCopies;
        public final double refillItems;
        public final List<Line> lines;

        /**
         * The parameter order differs from the field order: produced comes seventh, after
         * recipeExpected. The adapter and the NBT reader both pass it in that position.
         */
        public Entry(Shown shown, long expected, long deposit, long pending, double planned, double recipeExpected,
                     long produced, double refillCopies, double refillItems, List<Line> lines) {
            this.shown = shown;
            this.expected = expected;
            this.deposit = deposit;
            this.pending = pending;
            this.planned = planned;
            this.recipeExpected = recipeExpected;
            this.produced = produced;
            this.refillCopies = refillCopies;
            this.refillItems = refillItems;
            this.lines = lines;
        }

        public String ratio() {
            // produced * 100L is divided as a double. For example, produced 3 and recipeExpected
            // 4.0 give 300 / 4.0 = 75.0, shown as "75.0%". A recipeExpected of zero or below
            // yields "-" instead of dividing.
            return recipeExpected > 0 ? String.format("%.1f%%", produced * 100L / recipeExpected) : "-";
        }

        @Override
        public boolean equals(Object o) {
            if (o instanceof Entry) {
                Entry e = (Entry) o;
                if (e.shown.equals(shown) && e.expected == expected && e.deposit == deposit && e.pending == pending
                        && e.produced == produced && e.planned == planned && e.recipeExpected == recipeExpected
                        && e.refillCopies == refillCopies && e.refillItems == refillItems && e.lines.equals(lines))
                    return true;
            }

            return false;
        }

        @Override
        public int hashCode() {
            // This hash skips refillCopies and refillItems, which equals does compare. Equal
            // entries still hash alike, because the hash uses only fields that equals also checks.
            return Objects.hash(shown, expected, deposit, pending, produced, planned, recipeExpected, lines);
        }
    }

    /**
     * One row of the held list, pairing a Shown with two whole counts.
     */
    public static final class Held {

        public final Shown shown;
        public final long held;
        public final long ordered;

        public Held(Shown shown, long held, long ordered) {
            this.shown = shown;
            this.held = held;
            this.ordered = ordered;
        }

        @Override
        public boolean equals(Object o) {
            if (o instanceof Held) {
                Held h = (Held) o;
                if (h.shown.equals(shown) && h.held == held && h.ordered == ordered) return true;
            }

            return false;
        }

        @Override
        public int hashCode() {
            return Objects.hash(shown, held, ordered);
        }
    }

    public static final class Screen {

        /**
         * Shared default: offline, with no entries and no held rows.
         */
        public static final Screen EMPTY = new Screen(false, Collections.emptyList(), Collections.emptyList());
        public final boolean online;
        public final List<Entry> entries;
        public final List<Held> held;

        public Screen(boolean online, List<Entry> entries, List<Held> held) {
            this.online = online;
            this.entries = entries;
            this.held = held;
        }

        @Override
        public boolean equals(Object o) {
            if (o instanceof Screen) {
                Screen s = (Screen) o;
                if (s.online == online && s.entries.equals(entries) && s.held.equals(held)) return true;
            }

            return false;
        }

        @Override
        public int hashCode() {
            return Objects.hash(online, entries, held);
        }

        /**
         * Wire layout: online, the held count and each held row, then the entry count and each
         * entry with its nested lines. serialize and deserialize must list these in the same
         * order.
         */
        public static final IByteBufAdapter<Screen> ADAPTER = new IByteBufAdapter<Screen>() {

            @Override
            public Screen deserialize(PacketBuffer b) throws IOException {
                boolean online = b.readBoolean();
                // Held rows come before entries on the wire, although the Screen constructor takes
                // entries first.
                int h = b.func_150792_a();
                List<Held> held = new ArrayList<>(h);
                for (int i = 0; i < h; i++) held.add(new Held(Shown.read(b), b.readLong(), b.readLong()));
                int n = b.func_150792_a();
                List<Entry> entries = new ArrayList<>(n);
                for (int i = 0; i < n; i++) {
                    Shown shown = Shown.read(b);
                    long expected = b.readLong();
                    long deposit = b.readLong();
                    long pending = b.readLong();
                    double planned = b.readDouble();
                    double recipeExpected = b.readDouble();
                    long produced = b.readLong();
                    double refillCopies = b.readDouble();
                    double refillItems = b.readDouble();
                    int m = b.func_150792_a();
                    List<Line> lines = new ArrayList<>(m);
                    for (int k = 0; k < m; k++) {
                        // These reads rely on left-to-right evaluation of the arguments to match
                        // the x, y, z, index, expected, copies, items, pending order written in
                        // serialize.
                        lines.add(new Line(b.readInt(), b.readInt(), b.readInt(), b.func_150792_a(),
                                b.readLong(), b.readDouble(), b.readDouble(), b.readBoolean()));
                    }

                    entries.add(new Entry(shown, expected, deposit, pending, planned, recipeExpected, produced,
                            refillCopies, refillItems, lines));
                }

                return new Screen(online, entries, held);
            }

            @Override
            public void serialize(PacketBuffer b, Screen v) throws IOException {
                b.writeBoolean(v.online);
                // Held rows are written first to match deserialize.
                b.func_150787_b(v.held.size());
                for (Held h : v.held) {
                    h.shown.write(b);
                    b.writeLong(h.held);
                    b.writeLong(h.ordered);
                }

                b.func_150787_b(v.entries.size());
                for (Entry e : v.entries) {
                    e.shown.write(b);
                    b.writeLong(e.expected);
                    b.writeLong(e.deposit);
                    b.writeLong(e.pending);
                    b.writeDouble(e.planned);
                    b.writeDouble(e.recipeExpected);
                    // produced is written after recipeExpected, the slot deserialize reads it
                    // from, and not in field-declaration order.
                    b.writeLong(e.produced);
                    b.writeDouble(e.refillCopies);
                    b.writeDouble(e.refillItems);
                    b.func_150787_b(e.lines.size());
                    for (Line l : e.lines) {
                        b.writeInt(l.x);
                        b.writeInt(l.y);
                        b.writeInt(l.z);
                        b.func_150787_b(l.index);
                        b.writeLong(l.expected);
                        b.writeDouble(l.copies);
                        b.writeDouble(l.items);
                        b.writeBoolean(l.pending);
                    }
                }
            }

            @Override
            public boolean areEqual(Screen a, Screen b) {
                return Objects.equals(a, b);
            }
        };
    }

    /** Formats a number with at most two decimals, dropping trailing zeros. */
    public static String num(double v) {
        // Values within 1e-6 of a whole number print as an integer, so 2.0000001 becomes "2"
        // without going through the decimal path.
        if (Math.abs(v - Math.rint(v)) < 1e-6) return Long.toString((long) Math.rint(v));
        // Locale.ROOT fixes the decimal point as '.', which the trailing-dot check below depends
        // on.
        String s = String.format(Locale.ROOT, "%.2f", v);
        while (s.endsWith("0")) s = s.substring(0, s.length() - 1);

        // The dot is trimmed once every decimal is zero. For example, 2.999 formats to "3.00",
        // loses its zeros to become "3.", and ends as "3"; 1.5 goes "1.50" to "1.5".
        return s.endsWith(".") ? s.substring(0, s.length() - 1) : s;
    }
}
