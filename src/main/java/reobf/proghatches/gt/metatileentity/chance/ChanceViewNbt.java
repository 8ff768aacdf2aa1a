/*
 * Converts a ChanceView.Screen to an NBTTagCompound and back. write builds one compound per entry
 * and one per held row; each starts from the stack tag made by shown(Shown) and adds its numeric
 * fields under fixed string keys. read walks the same keys to rebuild Screen, Entry, Line and Held
 * objects in list order. Line coordinates are stored as offsets from an origin the caller passes
 * to write.
 */
package reobf.proghatches.gt.metatileentity.chance;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.item.ItemStack;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.nbt.NBTTagList;
import net.minecraftforge.fluids.FluidStack;

public final class ChanceViewNbt {

    public static final String KEY = "phGuideChanceView";

    private ChanceViewNbt() {
    }

    /** Line positions are stored relative to (dx, dy, dz). */
    public static NBTTagCompound write(ChanceView.Screen screen, int dx, int dy, int dz) {
        NBTTagCompound tag = new NBTTagCompound();
        tag.func_74757_a("online", screen.online);
        NBTTagList entries = new NBTTagList();
        NBTTagList held = new NBTTagList();
        for (ChanceView.Entry e : screen.entries) {
            NBTTagCompound t = shown(e.shown);
            t.func_74772_a("expected", e.expected);
            t.func_74772_a("deposit", e.deposit);
            t.func_74772_a("pending", e.pending);
            t.func_74772_a("produced", e.produced);
            t.func_74780_a("planned", e.planned);
            t.func_74780_a("recipeExpected", e.recipeExpected);
            t.func_74780_a("refillCopies", e.refillCopies);
            t.func_74780_a("refillItems", e.refillItems);
            NBTTagList lines = new NBTTagList();
            for (ChanceView.Line l : e.lines) {
                NBTTagCompound n = new NBTTagCompound();
                // read hands these offsets back unchanged in Line.x, y and z, so a caller that
                // needs absolute positions must add its own origin.
                n.func_74768_a("x", l.x - dx);
                n.func_74768_a("y", l.y - dy);
                n.func_74768_a("z", l.z - dz);
                n.func_74768_a("index", l.index);
                n.func_74772_a("expected", l.expected);
                n.func_74780_a("copies", l.copies);
                n.func_74780_a("items", l.items);
                n.func_74757_a("pending", l.pending);
                lines.func_74742_a(n);
            }

            // Each entry's lines sit in their own list under that entry's compound, so a line
            // stays tied to its entry.
            t.func_74782_a("lines", lines);
            entries.func_74742_a(t);
        }

        for (ChanceView.Held h : screen.held) {
            NBTTagCompound t = shown(h.shown);
            t.func_74772_a("held", h.held);
            t.func_74772_a("ordered", h.ordered);
            held.func_74742_a(t);
        }

        tag.func_74782_a("entries", entries);
        tag.func_74782_a("held", held);
        return tag;
    }

    /**
     * Entries and held rows come back in the order write stored them, because both loops walk the
     * lists by index.
     */
    public static ChanceView.Screen read(NBTTagCompound tag) {
        List<ChanceView.Entry> entries = new ArrayList<>();
        List<ChanceView.Held> held = new ArrayList<>();
        NBTTagList list = tag.func_150295_c("entries", 10);
        for (int i = 0; i < list.func_74745_c(); i++) {
            NBTTagCompound t = list.func_150305_b(i);
            List<ChanceView.Line> lines = new ArrayList<>();
            NBTTagList raw = t.func_150295_c("lines", 10);
            for (int j = 0; j < raw.func_74745_c(); j++) {
                NBTTagCompound n = raw.func_150305_b(j);
                lines.add(new ChanceView.Line(n.func_74762_e("x"), n.func_74762_e("y"), n.func_74762_e("z"),
                        n.func_74762_e("index"), n.func_74763_f("expected"), n.func_74769_h("copies"),
                        n.func_74769_h("items"), n.func_74767_n("pending")));
            }

            // produced is passed seventh, after recipeExpected, to match the Entry constructor's
            // parameter order.
            entries.add(new ChanceView.Entry(shown(t), t.func_74763_f("expected"), t.func_74763_f("deposit"),
                    t.func_74763_f("pending"), t.func_74769_h("planned"), t.func_74769_h("recipeExpected"),
                    t.func_74763_f("produced"), t.func_74769_h("refillCopies"), t.func_74769_h("refillItems"), lines));
        }

        list = tag.func_150295_c("held", 10);
        for (int i = 0; i < list.func_74745_c(); i++) {
            NBTTagCompound t = list.func_150305_b(i);
            held.add(new ChanceView.Held(shown(t), t.func_74763_f("held"), t.func_74763_f("ordered")));
        }

        return new ChanceView.Screen(tag.func_74767_n("online"), entries, held);
    }

    /**
     * Only one of "item" and "fluid" is written, chosen by whether the Shown holds an item.
     */
    private static NBTTagCompound shown(ChanceView.Shown s) {
        NBTTagCompound t = new NBTTagCompound();
        if (s.item != null) t.func_74782_a("item", s.item.func_77955_b(new NBTTagCompound()));
        else t.func_74782_a("fluid", s.fluid.writeToNBT(new NBTTagCompound()));
        return t;
    }

    private static ChanceView.Shown shown(NBTTagCompound t) {
        // The presence of the "item" key decides the kind; otherwise the "fluid" compound is read.
        // The result goes through ChanceData.of and then Shown.of, so a restored value passes the
        // same checks as a freshly built one, including the quantity set to 1.
        return ChanceView.Shown.of(t.func_74764_b("item")
                ? ChanceData.of(ItemStack.func_77949_a(t.func_74775_l("item")))
                : ChanceData.of(FluidStack.loadFluidStackFromNBT(t.func_74775_l("fluid"))));
    }
}
