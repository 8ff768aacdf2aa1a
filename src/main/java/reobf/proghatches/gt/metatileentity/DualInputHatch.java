/*
 * A GregTech input bus with fluid tanks, set up as a dual input hatch. Recipes see its item slots
 * and tanks together with the circuit slot, a stack copied from a programming circuit, and the
 * manual item and fluid slots and marked fluids added by upgrades. On each server tick program()
 * takes up circuits. A recipe check then runs startRecipeProcessing, reads inputs through theInv,
 * and ends with endRecipeProcessing, which takes the marked fluids used and clears what was used
 * up. The tanks, the programmed stack and the upgrade state are saved to NBT. The screen is built
 * with ModularUI 2 and has a popup for the shared slots.
 */
package reobf.proghatches.gt.metatileentity;

import appeng.api.storage.data.IAEFluidStack;

import com.cleanroommc.modularui.api.IGuiHolder;
import com.cleanroommc.modularui.api.IPanelHandler;
import com.cleanroommc.modularui.api.drawable.IKey;
import com.cleanroommc.modularui.factory.PosGuiData;
import com.cleanroommc.modularui.screen.ModularPanel;
import com.cleanroommc.modularui.screen.UISettings;
import com.cleanroommc.modularui.utils.item.ItemStackHandler;
import com.cleanroommc.modularui.value.sync.FluidSlotSyncHandler;
import com.cleanroommc.modularui.value.sync.PanelSyncHandler;
import com.cleanroommc.modularui.value.sync.PanelSyncManager;
import com.cleanroommc.modularui.widgets.ButtonWidget;
import com.cleanroommc.modularui.widgets.slot.FluidSlot;
import com.cleanroommc.modularui.widgets.slot.ItemSlot;
import com.cleanroommc.modularui.widgets.slot.ModularSlot;
import com.gtnewhorizons.modularui.common.fluid.FluidStackTank;

import gregtech.api.interfaces.ITexture;
import gregtech.api.interfaces.metatileentity.IMetaTileEntity;
import gregtech.api.interfaces.tileentity.IGregTechTileEntity;
import gregtech.api.metatileentity.implementations.MTEHatchInputBus;
import gregtech.api.metatileentity.implementations.MTEMultiBlockBase;
import gregtech.api.modularui2.GTGuiTextures;
import gregtech.api.recipe.check.CheckRecipeResult;
import gregtech.common.tileentities.machines.IDualInputInventory;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.function.Function;

import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.item.ItemStack;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.nbt.NBTTagList;
import net.minecraftforge.common.util.ForgeDirection;
import net.minecraftforge.fluids.FluidStack;

import reobf.proghatches.gt.metatileentity.util.IFakeSuperInterface;
import reobf.proghatches.gt.metatileentity.util.IMultiCircuitSupport;
import reobf.proghatches.gt.metatileentity.util.IOnFillCallback;
import reobf.proghatches.gt.metatileentity.util.IRecipeProcessingAwareDualHatch;
import reobf.proghatches.gt.metatileentity.util.ListeningFluidTank;
import reobf.proghatches.gt.metatileentity.util.LongStacks;
import reobf.proghatches.gt.metatileentity.util.mui2.SyncHandlerAEFluid;
import reobf.proghatches.item.ItemProgrammingCircuit;
import reobf.proghatches.main.MyMod;

/**
 * An input bus with fluid tanks. Slots {@code 0..n-1} take items, slot {@code n} is the circuit slot.
 * A programming circuit put into the item slots is turned into the stack it wraps, which recipes
 * then see without consuming it.
 */
public class DualInputHatch extends MTEHatchInputBus
    implements IRecipeProcessingAwareDualHatch, IMultiCircuitSupport, IFakeSuperInterface, IOnFillCallback,
    IGuiHolder<PosGuiData> {

    /**
     * There is one tank per item slot when mMultiFluid is set, and a single tank otherwise;
     * initTanks fixes the length at construction.
     */
    public ListeningFluidTank[] mStoredFluid;
    public boolean mMultiFluid;
    /** Whether programming circuits program this hatch. */
    public boolean program = true;
    /** The stack the last programming circuit wrapped. */
    ItemStack programmed;
    /**
     * Upgrade counts and their slot contents, saved under the "shared" tag.
     */
    public final Shared shared = new Shared();
    /** The hatch's own inputs as a recipe sees them. */
    public final IDualInputInventory theInv = new IDualInputInventory() {

        @Override
        public ItemStack[] getItemInputs() {
            List<ItemStack> l = new ArrayList<>();
            // Only the item slots below the circuit slot are read here, with empty ones skipped;
            // the circuit itself comes in through addConfigInputs.
            for (int k = 0; k < getCircuitSlot(); k++) if (mInventory[k] != null) l.add(mInventory[k]);
            addConfigInputs(l);
            return l.toArray(new ItemStack[0]);
        }

        @Override
        public FluidStack[] getFluidInputs() {
            List<FluidStack> l = new ArrayList<>();
            // Tanks that are present but empty are left out, so recipes see only fluids that are
            // actually held.
            for (ListeningFluidTank t : mStoredFluid) if (t.getFluidAmount() > 0) l.add(t.getFluid());
            addSharedFluids(l);
            return l.toArray(new FluidStack[0]);
        }
    };
    /** Marked fluid stocks exported for the guide (key {@code i<slot>}). */
    NBTTagCompound guideFluidStock = new NBTTagCompound();
    /** The ME stock of each marked fluid as handed to recipes since the check began, and the amounts shown. */
    private FluidStack[] markedViews;
    /**
     * Runs parallel to markedViews: entry k is the amount view k showed when it was built, and
     * useMarked compares against it.
     */
    private int[] markedShown;

    /** {@code slots} counts the item slots and the circuit slot. */
    public DualInputHatch(int id, String name, String nameRegional, int tier, int slots, boolean mMultiFluid,
        String[] desc) {
        super(id, name, nameRegional, tier, slots, desc);
        this.mMultiFluid = mMultiFluid;
        // Runs after the super constructor, because the tank count depends on mInventory, which
        // the superclass sets up.
        initTanks();
    }

    public DualInputHatch(String name, byte tier, int slots, String[] desc, ITexture[][][] tex, boolean mMultiFluid) {
        super(name, tier, slots, desc, tex);
        this.mMultiFluid = mMultiFluid;
        initTanks();
    }

    private void initTanks() {
        // With 5 slots and multi-fluid the hatch gets 4 tanks, one per item slot, since the last
        // slot is the circuit slot.
        mStoredFluid = new ListeningFluidTank[mMultiFluid ? getCircuitSlot() : 1];
        for (int k = 0; k < mStoredFluid.length; k++) mStoredFluid[k] = new ListeningFluidTank(fluidCapacity(), this);
    }

    @Override
    public IMetaTileEntity newMetaEntity(IGregTechTileEntity tile) {
        // Passing mInventory.length as the slot count keeps the same circuit slot and tank count;
        // the program flag is copied by hand.
        DualInputHatch m = new DualInputHatch(mName, mTier, mInventory.length, mDescriptionArray, mTextures, mMultiFluid);
        m.program = program;
        return m;
    }

    /** Capacity of one input tank. */
    public int fluidCapacity() {
        // Tier 2 gives 4000 << 2 = 16000. The shift is done in long and capped, so a tier where
        // 4000 << tier passes Integer.MAX_VALUE gives Integer.MAX_VALUE instead of wrapping.
        return (int) Math.min(Integer.MAX_VALUE, 4000L << mTier);
    }

    @Override
    public int getCircuitSlot() {
        // The last inventory slot is always the circuit slot, and every loop over item slots stops
        // below it.
        return mInventory.length - 1;
    }

    @Override
    public int[] getCircuitSlots() {
        return new int[] { getCircuitSlot() };
    }

    @Override
    public boolean supportsFluids() {
        // This is false only for a multi-fluid hatch with no item slots, whose tank array is
        // empty.
        return mStoredFluid.length > 0;
    }

    @Override
    public Iterator<? extends IDualInputInventory> inventories() {
        // The hatch offers exactly one inventory, holding its own inputs.
        return Collections.singletonList(theInv).iterator();
    }

    /** The circuit slot, the programmed stack and the manual item slots, which every recipe may use. */
    void addConfigInputs(List<ItemStack> l) {
        ItemStack c = mInventory[getCircuitSlot()];
        if (c != null) l.add(c);
        // A new single copy is made on each call, so a recipe that uses up what it sees never
        // reduces programmed.
        if (programmed != null) l.add(virtual(programmed));
        for (ItemStack s : shared.manualItems) if (s != null && s.field_77994_a > 0) l.add(s);
    }

    /** The manual fluids, then the ME stock of the marked fluids (one view each, shared by every inventory). */
    void addSharedFluids(List<FluidStack> l) {
        for (FluidStack s : shared.manualFluids) if (s != null && s.amount > 0) l.add(s);
        // The views are built on the first fluid query of a check and reused by later queries.
        // What one recipe takes from a view therefore stays taken for the rest of the check, until
        // useMarked reads the difference.
        if (markedViews == null) {
            markedViews = new FluidStack[shared.markedFluids.size()];
            markedShown = new int[markedViews.length];
            for (int k = 0; k < markedViews.length; k++) {
                markedViews[k] = LongStacks.view(markedStock(k));
                // A null view is recorded as 0 shown, so useMarked counts nothing as used for it.
                markedShown[k] = markedViews[k] == null ? 0 : markedViews[k].amount;
            }
        }
        for (FluidStack s : markedViews) if (s != null && s.amount > 0) l.add(s);
    }

    /** Takes what recipes used of the marked fluids out of ME, and forgets the views. */
    void useMarked() {
        if (markedViews != null) for (int k = 0; k < markedViews.length; k++) {
            // If a view showed 1000 and recipes left 250, then 750 is taken out. A view driven
            // below zero counts as fully used.
            long used = markedViews[k] == null ? 0 : markedShown[k] - Math.max(0, markedViews[k].amount);
            if (used > 0) extractMarked(markedViews[k], used);
        }
        // The views are dropped so that the next check rebuilds them from fresh stock.
        markedViews = null;
    }

    /** Takes amount of a marked fluid out of ME; nothing, as this hatch has no ME link. */
    void extractMarked(FluidStack type, long amount) {}

    /** A stack a recipe may see but never use up: a fresh copy of one. */
    static ItemStack virtual(ItemStack s) {
        ItemStack v = s.func_77946_l();
        // The count is forced to 1 whatever the programmed stack's count was.
        v.field_77994_a = 1;
        return v;
    }

    /** Turns the first programming circuit in the item slots into the stack it wraps, replacing the previous one. */
    public void program() {
        if (!program) return;
        for (int k = 0; k < getCircuitSlot(); k++) {
            // Stacks that do not unwrap to anything, including empty slots, are skipped.
            ItemStack target = ItemProgrammingCircuit.unwrap(mInventory[k]);
            if (target == null) continue;
            programmed = target;
            // Only one circuit is used per call, so a stack of three circuits takes three ticks.
            // Each time programmed is overwritten, and the slot is emptied when the last circuit
            // goes.
            if (--mInventory[k].field_77994_a <= 0) mInventory[k] = null;
            func_70296_d();
            return;
        }
    }

    @Override
    public void onPostTick(IGregTechTileEntity tile, long tick) {
        super.onPostTick(tile, tick);
        // Programming runs only on the server, so the client never changes the inventory on its
        // own.
        if (tile.isServerSide()) tickInputs();
    }

    void tickInputs() {
        program();
    }

    /** Clears what recipes used up: empty slots, tanks and manual slots. */
    @Override
    public void updateSlots() {
        super.updateSlots();
        // A tank that still holds a fluid type at zero amount is emptied, so fill can treat it as
        // free for any fluid.
        for (ListeningFluidTank t : mStoredFluid) if (t.getFluid() != null && t.getFluidAmount() <= 0) t.setFluidDirect(null);
        shared.clean();
    }

    /** Each fluid goes into the tank holding it, or else into an empty tank. */
    @Override
    public int fill(ForgeDirection side, FluidStack fluid, boolean doFill) {
        if (fluid == null) return 0;
        // Cleaning first means tanks that recipes drained count as empty before a tank is chosen.
        updateSlots();
        // A fluid already in a tank only ever goes to that tank, even when that tank can take none
        // of it.
        for (ListeningFluidTank t : mStoredFluid) if (fluid.isFluidEqual(t.getFluid())) return t.fill(fluid, doFill);
        // Otherwise the first empty tank takes it. With no match and no empty tank the fluid is
        // refused and 0 is returned.
        for (ListeningFluidTank t : mStoredFluid) if (t.getFluid() == null) return t.fill(fluid, doFill);
        return 0;
    }

    @Override
    public void onFill() {
        // Called back by the listening tanks so that a fill marks the tile entity as changed.
        func_70296_d();
    }

    @Override
    public void startRecipeProcessing() {
        // Clearing the views here makes the first input query of this check read the current
        // stock.
        markedViews = null;
    }

    @Override
    public CheckRecipeResult endRecipeProcessing(MTEMultiBlockBase controller) {
        // The marked fluids used are taken out before the slots are cleaned. Because the result is
        // always SUCCESSFUL, this step never blocks a recipe.
        useMarked();
        updateSlots();
        return CheckRecipeResult.SUCCESSFUL;
    }

    /** This hatch has no ME link to switch. */
    @Override
    public void trunOffME() {}

    @Override
    public void trunONME() {}

    /** Marked fluid stocks as the guide exported them. */
    public NBTTagCompound guideFluidStock() {
        return guideFluidStock;
    }

    /** The ME stock of the fluid marked in a slot; null, as this hatch has no ME link. */
    IAEFluidStack markedStock(int slot) {
        return null;
    }

    // ─── screen ────────────────────────────────────────────────────

    @Override
    public ModularPanel buildUI(PosGuiData data, PanelSyncManager sm, UISettings settings) {
        return mainPanel("dual_input_hatch", sm);
    }

    /** The main screen; its button opens the shared window as the popup "shared_panel". */
    protected ModularPanel mainPanel(String name, PanelSyncManager sm) {
        // The panel is 176 by 166, and the shared-window button sits at (63, 7) with a size of 54
        // by 18.
        return ModularPanel.defaultPanel(name, 176, 166).child(popupButton(sm, "open_shared", "shared_panel",
            (s, h) -> createSharedWindow(s)).overlay(IKey.lang("proghatches.shared_window")).pos(63, 7).size(54, 18));
    }

    /** A button that opens the popup it registers. */
    public static ButtonWidget<?> popupButton(PanelSyncManager sm, String name, String popup,
        PanelSyncHandler.IPanelBuilder window) {
        // The popup is registered with the sync manager when the button is built, so the press
        // only has to open it.
        IPanelHandler handler = sm.panel(popup, window);
        return new ButtonWidget<>().name(name).onMousePressed(b -> {
            handler.openPanel();
            // Returning true marks the press as handled.
            return true;
        }).background(GTGuiTextures.BUTTON_STANDARD);
    }

    /**
     * The manual item and fluid slots, then the fluid marking slots ("shared_fluid_mark_<i>"), each with
     * the ME stock of its fluid ("shared_fluid:<i>").
     */
    ModularPanel createSharedWindow(PanelSyncManager sm) {
        ModularPanel panel = new ModularPanel("shared_window").size(86, 54);
        // Each change to a manual item slot marks the tile entity as changed so that it gets
        // saved.
        ItemStackHandler items = new ItemStackHandler(shared.manualItems) {

            @Override
            protected void onContentsChanged(int slot) {
                func_70296_d();
            }
        };
        // Manual item slots fill the top row from x = 7 in steps of 18, one slot for each
        // installed item upgrade.
        for (int k = 0; k < shared.manualUpgrades; k++) panel.child(new ItemSlot().slot(new ModularSlot(items, k))
            .background(GTGuiTextures.SLOT_ITEM_STANDARD).pos(7 + k * 18, 7).size(18, 18));
        // Fluid slots continue on the same row after the item slots: with 2 item upgrades and 1
        // fluid upgrade the fluid slot is at x = 43.
        for (int k = 0; k < shared.manualFluidUpgrades; k++) panel.child(new FluidSlot()
            .syncHandler(new FluidSlotSyncHandler(shared.tank(shared.manualFluids, k, fluidCapacity())))
            .background(GTGuiTextures.SLOT_FLUID_STANDARD).pos(7 + (shared.manualUpgrades + k) * 18, 7).size(18, 18));
        for (int k = 0; k < shared.fluidMEUpgrades; k++) {
            int slot = k, x = 7 + k * 18;
            // The marked stock is read through markedStock and synced under "shared_fluid:<k>", so
            // the client can show the amount.
            SyncHandlerAEFluid stock = new SyncHandlerAEFluid(() -> markedStock(slot));
            sm.syncValue("shared_fluid:" + k, stock);
            panel.child(new FluidSlot().name("shared_fluid_mark_" + k)
                .syncHandler(new FluidSlotSyncHandler(shared.createTankForFluidStack(k, 1)))
                .background(GTGuiTextures.SLOT_FLUID_STANDARD).pos(x, 29).size(18, 18));
            // The count text is drawn over the marking slot and stays blank while there is no
            // synced stock.
            panel.child(new NonInteractiveText(IKey.dynamic(
                () -> stock.getValue() == null ? "" : String.valueOf(stock.getValue().getStackSize()))).pos(x, 29)
                .size(18, 18));
        }
        return panel;
    }

    /** Writes a stack whose count may exceed a byte. */
    public static NBTTagCompound writeToNBT(ItemStack stack, NBTTagCompound tag) {
        stack.func_77955_b(tag);
        // The normal write stores Count as a byte, so it is overwritten with an int; a count of
        // 300 survives this way.
        tag.func_74768_a("Count", stack.field_77994_a);
        return tag;
    }

    @Override
    public void saveNBTData(NBTTagCompound tag) {
        super.saveNBTData(tag);
        for (int k = 0; k < mStoredFluid.length; k++) {
            // Tank k is saved under "mFluid<k>", so the tank count must match between saving and
            // loading.
            tag.func_74782_a("mFluid" + k, mStoredFluid[k].writeToNBT(new NBTTagCompound()));
        }
        // programmed is written with the plain stack write, since only a single copy of it is ever
        // handed out.
        if (programmed != null) tag.func_74782_a("programmed", programmed.func_77955_b(new NBTTagCompound()));
        tag.func_74782_a("shared", shared.ser());
    }

    @Override
    public void loadNBTData(NBTTagCompound tag) {
        super.loadNBTData(tag);
        for (int k = 0; k < mStoredFluid.length; k++) {
            // Tanks with no saved entry keep what they hold.
            if (tag.func_74764_b("mFluid" + k)) mStoredFluid[k].readFromNBT(tag.func_74775_l("mFluid" + k));
        }
        // A missing tag clears programmed, so a saved hatch without a program loads without one.
        programmed = tag.func_74764_b("programmed") ? ItemStack.func_77949_a(tag.func_74775_l("programmed")) : null;
        if (tag.func_74764_b("shared")) shared.deser(tag.func_74775_l("shared"));
        // Saving never writes this key. If the tag is absent, getCompoundTag returns an empty
        // compound, so the field is never null.
        guideFluidStock = tag.func_74775_l("phGuideFluidStock");
    }

    /** Upgrades in the hand are fitted into the shared slots; what does not fit stays in the hand. */
    @Override
    public boolean onRightclick(IGregTechTileEntity te, EntityPlayer player, ForgeDirection side, float x, float y,
        float z) {
        ItemStack held = player.field_71071_by.func_70448_g();
        // Only items of the upgrade type are taken here; any other item gets the default
        // right-click handling.
        if (held == null || held.func_77973_b() != MyMod.upgrades) return super.onRightclick(te, player, side, x, y, z);
        shared.install(held);
        // The held slot is cleared only once the whole stack went into upgrades. The click counts
        // as handled even if nothing fit.
        if (held.field_77994_a <= 0) player.field_71071_by.func_70299_a(player.field_71071_by.field_70461_c, null);
        return true;
    }

    /** A data stick carries where this hatch is, so a cyclic hatch can bind a lane to it. */
    @Override
    public NBTTagCompound getCopiedData(EntityPlayer player) {
        NBTTagCompound tag = new NBTTagCompound();
        IGregTechTileEntity te = getBaseMetaTileEntity();
        tag.func_74778_a("type", "ProgHatchesDualInput");
        tag.func_74768_a("x", te.getXCoord());
        tag.func_74768_a("y", te.getYCoord());
        tag.func_74768_a("z", te.getZCoord());
        // The dimension is written only when the world is known.
        if (te.getWorld() != null) tag.func_74768_a("dim", te.getWorld().field_73011_w.field_76574_g);
        return tag;
    }

    @Override
    public boolean pasteCopiedData(EntityPlayer player, NBTTagCompound nbt) {
        // Only sticks tagged with this hatch's type are accepted, and pasting changes nothing on
        // the hatch.
        return nbt != null && "ProgHatchesDualInput".equals(nbt.func_74779_i("type"));
    }

    /**
     * What upgrades add: manual item and fluid slots (meta 4 and 5, four in all) whose contents
     * every recipe may use, and fluid marking slots (meta 2).
     */
    public class Shared {

        /**
         * Manual item and manual fluid upgrades share this cap together, while marking upgrades
         * have their own cap of the same size.
         */
        static final int MAX = 4;
        public int manualUpgrades, manualFluidUpgrades, fluidMEUpgrades;
        public final List<ItemStack> manualItems = new ArrayList<>();
        public final List<FluidStack> manualFluids = new ArrayList<>();
        /** The marked fluid type per marking slot, amount 1. */
        public final List<FluidStack> markedFluids = new ArrayList<>();

        /** Takes as many upgrades from the stack as still fit. */
        public void install(ItemStack up) {
            if (up == null || up.func_77973_b() != MyMod.upgrades) return;
            while (up.field_77994_a > 0) {
                int meta = up.func_77960_j();
                // Three manual item upgrades leave room for one more manual upgrade of either
                // kind. A stack of two meta 5 upgrades then installs one and keeps one.
                boolean manual = manualUpgrades + manualFluidUpgrades < MAX;
                if (meta == 4 && manual) {
                    manualUpgrades++;
                    // Each upgrade adds one empty slot, so each list's size always equals its
                    // upgrade count.
                    manualItems.add(null);
                } else if (meta == 5 && manual) {
                    manualFluidUpgrades++;
                    manualFluids.add(null);
                } else if (meta == 2 && fluidMEUpgrades < MAX) {
                    fluidMEUpgrades++;
                    markedFluids.add(null);
                } else return;
                up.field_77994_a--;
                func_70296_d();
            }
        }

        /** The marking slot as a tank; with capacity 1 it records the fluid type alone. */
        public FluidStackTank createTankForFluidStack(int slot, int capacity) {
            return tank(markedFluids, slot, capacity);
        }

        FluidStackTank tank(List<FluidStack> fluids, int slot, int capacity) {
            // The slot index is captured, so the tank reads and writes that list entry directly.
            // Every write marks the tile entity as changed.
            return new FluidStackTank(() -> fluids.get(slot), f -> {
                fluids.set(slot, f);
                func_70296_d();
            }, capacity);
        }

        void clean() {
            // Used-up stacks are set to null rather than removed, so slot indexes and list sizes
            // stay matched to the upgrade counts.
            for (int k = 0; k < manualItems.size(); k++) {
                ItemStack s = manualItems.get(k);
                if (s != null && s.field_77994_a <= 0) manualItems.set(k, null);
            }
            for (int k = 0; k < manualFluids.size(); k++) {
                FluidStack s = manualFluids.get(k);
                if (s != null && s.amount <= 0) manualFluids.set(k, null);
            }
        }

        public NBTTagCompound ser() {
            NBTTagCompound tag = new NBTTagCompound();
            tag.func_74768_a("manualUpgrades", manualUpgrades);
            tag.func_74768_a("manualFluidUpgrades", manualFluidUpgrades);
            tag.func_74768_a("fluidMEUpgrades", fluidMEUpgrades);
            tag.func_74782_a("manualItems",
                LongStacks.writeSlots(manualItems, s -> writeToNBT(s, new NBTTagCompound())));
            tag.func_74782_a("manualFluids",
                LongStacks.writeSlots(manualFluids, s -> s.writeToNBT(new NBTTagCompound())));
            tag.func_74782_a("markedFluids",
                LongStacks.writeSlots(markedFluids, s -> s.writeToNBT(new NBTTagCompound())));
            return tag;
        }

        public void deser(NBTTagCompound tag) {
            // The counts are read first because load uses them as the list sizes; 10 is the NBT
            // compound tag type.
            manualUpgrades = tag.func_74762_e("manualUpgrades");
            manualFluidUpgrades = tag.func_74762_e("manualFluidUpgrades");
            fluidMEUpgrades = tag.func_74762_e("fluidMEUpgrades");
            load(tag.func_150295_c("manualItems", 10), manualItems, manualUpgrades, ItemStack::func_77949_a);
            load(tag.func_150295_c("manualFluids", 10), manualFluids, manualFluidUpgrades,
                FluidStack::loadFluidStackFromNBT);
            load(tag.func_150295_c("markedFluids", 10), markedFluids, fluidMEUpgrades,
                FluidStack::loadFluidStackFromNBT);
        }

        /** Gives to size slots, then reads l into them. */
        private <T> void load(NBTTagList l, List<T> to, int size, Function<NBTTagCompound, T> read) {
            to.clear();
            // The list is refilled with size empty slots before reading, so it lines up with the
            // upgrade count even when the saved list is empty or missing.
            to.addAll(Collections.nCopies(size, null));
            LongStacks.readSlots(l, to, read);
        }
    }
}
