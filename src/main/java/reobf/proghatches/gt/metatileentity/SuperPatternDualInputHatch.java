/*
 * Holds up to 360 crafting patterns, each with its own multiplier. They are exposed as an
 * inventory whose size follows the unlocked slot count, and they are shown in a pop-up window 36
 * slots at a time. Every pattern change goes through setPattern or patternChanged, which update
 * the occupancy mask, copy the pattern's NBT, clear the cached pattern data for that index and
 * raise needPatternSync. checkEditedPatterns compares the current NBT against those copies to
 * catch patterns edited in place. In the window, a PatternPage sync handler moves the shown page
 * between client and server, using a revision counter to drop late packets and blocking slot
 * clicks while a page change is pending.
 */
package reobf.proghatches.gt.metatileentity;

import appeng.api.AEApi;
import appeng.api.implementations.ICraftingPatternItem;
import appeng.api.networking.crafting.ICraftingPatternDetails;

import com.cleanroommc.modularui.api.IPanelHandler;
import com.cleanroommc.modularui.api.drawable.IDrawable;
import com.cleanroommc.modularui.api.drawable.IKey;
import com.cleanroommc.modularui.api.widget.Interactable;
import com.cleanroommc.modularui.drawable.GuiTextures;
import com.cleanroommc.modularui.drawable.ItemDrawable;
import com.cleanroommc.modularui.network.NetworkUtils;
import com.cleanroommc.modularui.screen.ModularPanel;
import com.cleanroommc.modularui.screen.ModularScreen;
import com.cleanroommc.modularui.utils.Alignment;
import com.cleanroommc.modularui.utils.Color;
import com.cleanroommc.modularui.utils.item.ItemStackHandler;
import com.cleanroommc.modularui.value.sync.IntSyncValue;
import com.cleanroommc.modularui.value.sync.InteractionSyncHandler;
import com.cleanroommc.modularui.value.sync.PanelSyncManager;
import com.cleanroommc.modularui.value.sync.SyncHandler;
import com.cleanroommc.modularui.widget.ParentWidget;
import com.cleanroommc.modularui.widget.Widget;
import com.cleanroommc.modularui.widget.sizer.Area;
import com.cleanroommc.modularui.widgets.ButtonWidget;
import com.cleanroommc.modularui.widgets.PageButton;
import com.cleanroommc.modularui.widgets.PagedWidget;
import com.cleanroommc.modularui.widgets.layout.Column;
import com.cleanroommc.modularui.widgets.slot.ModularSlot;
import com.cleanroommc.modularui.widgets.textfield.TextFieldWidget;
import com.google.common.collect.ImmutableMap;
import com.gtnewhorizons.modularui.api.NumberFormatMUI;

import cpw.mods.fml.common.registry.GameRegistry;

import gregtech.api.interfaces.ITexture;
import gregtech.api.interfaces.metatileentity.IMetaTileEntity;
import gregtech.api.interfaces.tileentity.IGregTechTileEntity;
import gregtech.api.metatileentity.MetaTileEntity;
import gregtech.api.modularui2.GTGuiTextures;
import gregtech.common.gui.modularui.util.PatternSlot;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.function.IntUnaryOperator;

import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.inventory.IInventory;
import net.minecraft.inventory.InventoryBasic;
import net.minecraft.item.Item;
import net.minecraft.item.ItemStack;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.network.PacketBuffer;

import reobf.proghatches.gt.metatileentity.util.PatternSlotMask;
import reobf.proghatches.main.Config;
import reobf.proghatches.util.ProghatchesUtil;

/**
 * A dual input hatch whose pattern, multiplier and cache arrays are replaced at construction by
 * 360-entry arrays; how many entries are usable is governed by patternSlots.
 */
@IMetaTileEntity.SkipGenerateDescription
public class SuperPatternDualInputHatch extends PatternDualInputHatch {

    /**
     * Size of every per-pattern array in this class, equal to ten pages of PAGE_SIZE.
     */
    private static final int RAW_PATTERN_COUNT = 360;

    /**
     * Slots per window page, drawn as four columns by nine rows; page p covers indices p*36
     * through p*36+35.
     */
    private static final int PAGE_SIZE = 36;

    /**
     * Shared formatter for the multiplier badge drawn over each pattern slot.
     */
    private static final NumberFormatMUI MULTIPLIER_FORMAT = new NumberFormatMUI();

    /**
     * Queried for the unlocked slot count and the page count, and walked with nextOccupied to
     * visit filled slots; patternChanged keeps its occupancy in step with the pattern array.
     */
    private PatternSlotMask patternSlots = new PatternSlotMask();

    /**
     * Copy of each pattern's NBT as of its last change, compared by checkEditedPatterns; null
     * where the slot is empty or the stack has no tag.
     */
    private final NBTTagCompound[] patternTags = new NBTTagCompound[RAW_PATTERN_COUNT];

    /**
     * Inventory view returned by getPatterns; it reads the pattern array directly but sends all
     * writes through setPattern so the mask, snapshots and caches stay in step.
     */
    private final IInventory patterns;

    /**
     * Builds the registered hatch; multipliers start at 1 because every writer in this class
     * clamps them to at least 1.
     */
    public SuperPatternDualInputHatch(int id, String name, String nameRegional) {
        super(
                id,
                name,
                nameRegional,
                10,
                true,
                24,
                true,
                2,
                Config.get(
                        "SPDIH",
                        ImmutableMap.of("bufferNum", 24, "fluidSlots", 32, "mMultiFluid", true, "slots", 32)));
        this.pattern = new ItemStack[RAW_PATTERN_COUNT];
        this.multiplier = new int[RAW_PATTERN_COUNT];
        Arrays.fill(this.multiplier, 1);
        this.patternItemCache = new ItemStack[RAW_PATTERN_COUNT];
        this.patternDetailCache = new ICraftingPatternDetails[RAW_PATTERN_COUNT];
        // Created with zero slots of its own; size and every slot access are overridden to use the
        // hatch's pattern array instead.
        this.patterns = new InventoryBasic("super_pattern_input", false, 0) {

            @Override
            public int func_70302_i_() {
                // Size equals the unlocked slot count, so slots beyond it are invisible to users
                // of this inventory.
                return SuperPatternDualInputHatch.this.patternSlots.unlockedSlots();
            }

            @Override
            public ItemStack func_70301_a(int slot) {
                // Out-of-range and locked indices read as empty instead of throwing.
                return slot < 0 || slot >= this.func_70302_i_() ? null : SuperPatternDualInputHatch.this.pattern[slot];
            }

            @Override
            public void func_70299_a(int slot, ItemStack stack) {
                // Goes through setPattern, which throws for a locked index.
                SuperPatternDualInputHatch.this.setPattern(slot, stack);
            }

            @Override
            public ItemStack func_70298_a(int slot, int amount) {
                ItemStack stack = this.func_70301_a(slot);
                if (stack == null || amount <= 0) {
                    return null;
                }
                if (amount >= stack.field_77994_a) {
                    SuperPatternDualInputHatch.this.setPattern(slot, null);
                    return stack;
                }
                ItemStack taken = stack.func_77979_a(amount);
                SuperPatternDualInputHatch.this.patternChanged(slot);
                return taken;
            }

            // Always returns null, so nothing is handed back through this path.
            public ItemStack func_70304_b(int slot) {
                return null;
            }

            @Override
            public int func_70297_j_() {
                // Each slot holds a single pattern.
                return 1;
            }

            @Override
            public boolean func_94041_b(int slot, ItemStack stack) {
                // Accepts only pattern items, and only into unlocked slots.
                return slot >= 0 && slot < this.func_70302_i_()
                        && stack != null
                        && stack.func_77973_b() instanceof ICraftingPatternItem;
            }

            @Override
            public void func_70296_d() {
                // Marking this inventory dirty rescans filled slots for patterns whose NBT changed
                // in place.
                SuperPatternDualInputHatch.this.checkEditedPatterns();
            }
        };
    }

    /**
     * Used by newMetaEntity; it sets up the same 360-entry arrays and the same delegating
     * inventory as the public constructor, so a change to one must be copied to the other.
     */
    private SuperPatternDualInputHatch(String name, byte tier, String[] description, ITexture[][][] textures,
            boolean multiFluid, int bufferNum) {
        super(name, tier, 33, description, textures, multiFluid, bufferNum);
        this.pattern = new ItemStack[RAW_PATTERN_COUNT];
        this.multiplier = new int[RAW_PATTERN_COUNT];
        Arrays.fill(this.multiplier, 1);
        this.patternItemCache = new ItemStack[RAW_PATTERN_COUNT];
        this.patternDetailCache = new ICraftingPatternDetails[RAW_PATTERN_COUNT];
        this.patterns = new InventoryBasic("super_pattern_input", false, 0) {

            @Override
            public int func_70302_i_() {
                return SuperPatternDualInputHatch.this.patternSlots.unlockedSlots();
            }

            @Override
            public ItemStack func_70301_a(int slot) {
                return slot < 0 || slot >= this.func_70302_i_() ? null : SuperPatternDualInputHatch.this.pattern[slot];
            }

            @Override
            public void func_70299_a(int slot, ItemStack stack) {
                SuperPatternDualInputHatch.this.setPattern(slot, stack);
            }

            @Override
            public ItemStack func_70298_a(int slot, int amount) {
                ItemStack stack = this.func_70301_a(slot);
                if (stack == null || amount <= 0) {
                    return null;
                }
                if (amount >= stack.field_77994_a) {
                    SuperPatternDualInputHatch.this.setPattern(slot, null);
                    return stack;
                }
                ItemStack taken = stack.func_77979_a(amount);
                SuperPatternDualInputHatch.this.patternChanged(slot);
                return taken;
            }

            public ItemStack func_70304_b(int slot) {
                return null;
            }

            @Override
            public int func_70297_j_() {
                return 1;
            }

            @Override
            public boolean func_94041_b(int slot, ItemStack stack) {
                return slot >= 0 && slot < this.func_70302_i_()
                        && stack != null
                        && stack.func_77973_b() instanceof ICraftingPatternItem;
            }

            @Override
            public void func_70296_d() {
                SuperPatternDualInputHatch.this.checkEditedPatterns();
            }
        };
    }

    /**
     * Constant 2, independent of the unlocked pattern page count held by patternSlots.
     */
    @Override
    public int page() {
        return 2;
    }

    /**
     * Builds the per-tile instance through the private constructor, carrying over name, tier,
     * textures, fluid mode and buffer count.
     */
    @Override
    public MetaTileEntity newMetaEntity(IGregTechTileEntity aTileEntity) {
        return new SuperPatternDualInputHatch(
                mName,
                mTier,
                mDescriptionArray,
                mTextures,
                mMultiFluid,
                bufferNum);
    }

    /**
     * Scales with unlocked pages, e.g. three unlocked pages give 12.
     */
    @Override
    public int rows() {
        return this.patternSlots.pages() * 4;
    }

    /**
     * Clears the cached pattern item and details for one index; called after any change to that
     * slot's stack, NBT or multiplier.
     */
    private void invalidatePattern(int index) {
        this.patternItemCache[index] = null;
        this.patternDetailCache[index] = null;
    }

    /**
     * Stores a copy rather than the live tag, so a later in-place edit of the stack's NBT shows up
     * as a difference.
     */
    private void snapshotTag(int index) {
        NBTTagCompound tag = this.pattern[index] == null ? null : this.pattern[index].func_77978_p();
        this.patternTags[index] = tag == null ? null : (NBTTagCompound) tag.func_74737_b();
    }

    // Detects patterns whose NBT was edited in place since the last snapshot
    private void checkEditedPatterns() {
        boolean changed = false;
        // Relies on every index reported occupied holding a non-null stack, which patternChanged
        // and loadNBTData keep true by updating the mask.
        for (int slot = this.patternSlots.nextOccupied(0); slot >= 0; slot = this.patternSlots.nextOccupied(slot + 1)) {
            // Objects.equals handles a null tag on either side.
            if (!Objects.equals(this.pattern[slot].func_77978_p(), this.patternTags[slot])) {
                this.snapshotTag(slot);
                this.invalidatePattern(slot);
                changed = true;
            }
        }
        // patternsChanged runs once after the scan however many slots differed, and not at all
        // when none did.
        if (changed) {
            this.patternsChanged();
        }
    }

    /**
     * Flags the pattern list for sync and marks the tile dirty; the dirty mark is skipped while no
     * base tile entity is attached.
     */
    private void patternsChanged() {
        this.needPatternSync = true;
        if (this.getBaseMetaTileEntity() != null) {
            this.func_70296_d();
        }
    }

    private void patternChanged(int index) {
        // A stack of size zero or less counts as empty.
        boolean occupied = this.pattern[index] != null && this.pattern[index].field_77994_a > 0;
        this.patternSlots.update(index, occupied);
        this.snapshotTag(index);
        this.invalidatePattern(index);
        this.patternsChanged();
    }

    /**
     * Rejects negative or locked indices outright, e.g. with 72 slots unlocked index 72 throws; a
     * null or empty stack clears the slot.
     */
    private void setPattern(int index, ItemStack value) {
        if (index < 0 || index >= this.patternSlots.unlockedSlots()) {
            throw new IndexOutOfBoundsException("Locked pattern slot: " + index);
        }
        this.pattern[index] = value == null || value.field_77994_a <= 0 ? null : value;
        this.patternChanged(index);
    }

    @Override
    public IInventory getPatterns() {
        return this.patterns;
    }

    /**
     * Runs after the superclass load, then normalises the state the rest of this class relies on.
     */
    @Override
    public void loadNBTData(NBTTagCompound aNBT) {
        super.loadNBTData(aNBT);
        // Brings the multiplier array back to 360 entries whatever its length after the superclass
        // load; padded entries start at 0 and the loop raises them, and any stored 0 or negative
        // value, to 1, e.g. a 36-entry array gains 324 entries of 1.
        this.multiplier = Arrays.copyOf(this.multiplier, RAW_PATTERN_COUNT);
        for (int i = 0; i < RAW_PATTERN_COUNT; i++) {
            this.multiplier[i] = Math.max(1, this.multiplier[i]);
        }
        // Rebuilds the mask from the saved page count and from which loaded slots hold a non-empty
        // stack.
        this.patternSlots.restore(aNBT.func_74762_e("patternPages"), index -> this.pattern[index] != null
                && this.pattern[index].field_77994_a > 0);
        // Fresh snapshots keep checkEditedPatterns from treating every loaded pattern as edited.
        for (int i = 0; i < RAW_PATTERN_COUNT; i++) {
            this.snapshotTag(i);
        }
        // Caches are cleared since the loaded patterns may differ from whatever was cached.
        Arrays.fill(this.patternItemCache, null);
        Arrays.fill(this.patternDetailCache, null);
        this.needPatternSync = true;
    }

    @Override
    public void saveNBTData(NBTTagCompound aNBT) {
        super.saveNBTData(aNBT);
        // Saves the unlocked page count, read back under the same key by loadNBTData.
        aNBT.func_74768_a("patternPages", this.patternSlots.pages());
    }

    /**
     * Applies operation to each filled slot's multiplier with a floor of 1 and clears that slot's
     * cache; empty slots keep their multiplier, and patternsChanged runs once even when no slot is
     * filled.
     */
    private void applyMultipliers(IntUnaryOperator operation) {
        for (int slot = this.patternSlots.nextOccupied(0); slot >= 0; slot = this.patternSlots
                .nextOccupied(slot + 1)) {
            this.multiplier[slot] = Math.max(1, operation.applyAsInt(this.multiplier[slot]));
            this.invalidatePattern(slot);
        }
        this.patternsChanged();
    }

    /**
     * Multiplies in long and clamps into 1..Integer.MAX_VALUE, e.g. 2^30 times 4 gives 2147483647
     * and a factor of 0 gives 1.
     */
    private static int multiply(int current, int factor) {
        return (int) Math.max(1L, Math
                .min(Integer.MAX_VALUE, (long) current * factor));
    }

    /**
     * Per-window sync handler holding the shown page. On the server its item and multiplier reads
     * map onto the hatch arrays at the page offset; on the client they use mirror arrays filled
     * only by server page packets. Channel 0 carries page requests up and page contents down.
     */
    private final class PatternPage extends SyncHandler<PatternPage> {

        /**
         * Fixed at creation and decides, for every read and write, whether the mirrors or the
         * hatch arrays are used.
         */
        private final boolean clientSide;
        private int page;
        private int pages = 1;
        /**
         * True from a page request until the client accepts a page packet; blocks paging, slot
         * clicks and multiplier fields meanwhile.
         */
        private boolean pending;
        /**
         * Raised by the client on each request and adopted by each side from the newest packet it
         * accepts.
         */
        private int revision;
        private ItemStack[] clientItems = new ItemStack[PAGE_SIZE];
        private final int[] clientMultipliers = new int[PAGE_SIZE];
        /**
         * Every slot created for this page, re-sent by readOnServer after a page switch.
         */
        private List<ModularSlot> slots = new ArrayList<>();
        /**
         * One value per page slot in slot order; readOnClient indexes it by slot, so
         * multiplierValue must have been called for slots 0 to 35 in order.
         */
        private final List<IntSyncValue> multipliers = new ArrayList<>();

        PatternPage(PanelSyncManager syncManager) {
            this.clientSide = syncManager.isClient();
            Arrays.fill(this.clientMultipliers, 1);
            this.allowC2S();
        }

        /**
         * Absolute pattern index, e.g. page 2 slot 5 gives 77.
         */
        private int index(int slot) {
            return this.page * PAGE_SIZE + slot;
        }

        private boolean client() {
            return this.clientSide;
        }

        private int multiplierAt(int slot) {
            return this.client() ? this.clientMultipliers[slot]
                    : SuperPatternDualInputHatch.this.multiplier[this.index(slot)];
        }

        /**
         * A 36-entry list view over either the mirror or the hatch array at the current page
         * offset, so one handler serves both sides.
         */
        private ItemStackHandler inventory = new ItemStackHandler(new AbstractList<ItemStack>() {

            @Override
            public int size() {
                return PAGE_SIZE;
            }

            @Override
            public ItemStack get(int index) {
                return PatternPage.this.client() ? PatternPage.this.clientItems[index]
                        : SuperPatternDualInputHatch.this.pattern[PatternPage.this.index(index)];
            }

            @Override
            public ItemStack set(int index, ItemStack element) {
                ItemStack old = this.get(index);
                if (PatternPage.this.client()) {
                    PatternPage.this.clientItems[index] = element;
                } else {
                    // Server writes go straight into the array; onContentsChanged then runs
                    // patternChanged for the absolute index.
                    SuperPatternDualInputHatch.this.pattern[PatternPage.this.index(index)] = element;
                }
                return old;
            }
        }) {

            public int getSlotLimit(int slot) {
                return 1;
            }

            @Override
            protected void onContentsChanged(int slot) {
                // Only the server updates hatch state; client changes stay in the mirror until the
                // next page packet replaces it.
                if (!PatternPage.this.client()) {
                    SuperPatternDualInputHatch.this.patternChanged(PatternPage.this.index(slot));
                }
            }

            public boolean isItemValid(int slot, ItemStack stack) {
                return stack != null && stack.func_77973_b() instanceof ICraftingPatternItem;
            }
        };

        /**
         * With 3 pages, page 2 cannot move +1 and page 0 cannot move -1.
         */
        private boolean canChangePage(int direction) {
            return !this.pending && this.page + direction >= 0 && this.page + direction < this.pages;
        }

        // The revision counter lets both sides drop page packets that are older than the latest request
        private boolean requestPage(int direction) {
            // Returns true whether or not a request was sent.
            if (!this.canChangePage(direction)) {
                return true;
            }
            // Set before sending so further clicks cannot queue another request until the reply
            // arrives.
            this.pending = true;
            this.revision++;
            final int target = this.page + direction;
            this.syncToServer(0, buffer -> {
                buffer.writeInt(target);
                buffer.writeInt(this.revision);
            });
            return true;
        }

        /**
         * Refreshes pages from the mask before writing, so the client learns of newly unlocked
         * pages; readOnClient reads revision, page, pages and then 36 stack and multiplier pairs
         * in this same order.
         */
        private void sendPage() {
            this.pages = SuperPatternDualInputHatch.this.patternSlots.pages();
            this.syncToClient(0, buffer -> {
                buffer.writeInt(this.revision);
                buffer.writeInt(this.page);
                buffer.writeInt(this.pages);
                for (int slot = 0; slot < PAGE_SIZE; slot++) {
                    NetworkUtils.writeItemStack(
                            buffer,
                            SuperPatternDualInputHatch.this.pattern[this.index(slot)]);
                    buffer.writeInt(SuperPatternDualInputHatch.this.multiplier[this.index(slot)]);
                }
            });
        }

        public void detectAndSendChanges(boolean init) {
            // Pushes a page on init or when the unlocked page count changed since the last send.
            if (init || this.pages != SuperPatternDualInputHatch.this.patternSlots.pages()) {
                this.sendPage();
            }
        }

        @Override
        public void readOnClient(int id, PacketBuffer buffer) {
            int receivedRevision = buffer.readInt();
            // Equal revisions are accepted so server pushes stamped with the last handled request
            // still land; while request 5 is in flight, a push stamped 4 is dropped.
            if (receivedRevision < this.revision) {
                return;
            }
            this.revision = receivedRevision;
            this.page = buffer.readInt();
            this.pages = buffer.readInt();
            for (int slot = 0; slot < PAGE_SIZE; slot++) {
                this.clientItems[slot] = NetworkUtils.readItemStack(buffer);
                this.clientMultipliers[slot] = buffer.readInt();
                // Keeps the multiplier fields in step with the new page without echoing the values
                // back to the server.
                this.multipliers.get(slot).setIntValue(this.clientMultipliers[slot], false, false);
            }
            // Clearing pending re-enables paging, slot clicks and multiplier fields.
            this.pending = false;
        }

        public void readOnServer(int id, PacketBuffer buffer) {
            int requested = buffer.readInt();
            int requestRevision = buffer.readInt();
            // Requests not newer than the last handled one are dropped, so a delayed duplicate
            // cannot switch pages back.
            if (requestRevision <= this.revision) {
                return;
            }
            this.revision = requestRevision;
            // An out-of-range target keeps the current page but still gets a reply, which clears
            // the client's pending state.
            if (requested >= 0 && requested < SuperPatternDualInputHatch.this.patternSlots.pages()) {
                this.page = requested;
            }
            this.sendPage();
            // Slots and multipliers are re-sent because the same widgets now map to different
            // absolute indices.
            for (ModularSlot slot : this.slots) {
                slot.getSyncHandler().forceSyncItem();
            }
            for (IntSyncValue value : this.multipliers) {
                value.notifyUpdate();
            }
        }

        // Each value is tagged with the page it belongs to, so stale values from another page are ignored
        private IntSyncValue multiplierValue(final int slot) {
            final IntSyncValue value = new IntSyncValue(
                    () -> this.multiplierAt(slot),
                    amount -> {
                        // Floors at 1 on both sides; on the server it also clears that index's
                        // cache and flags the patterns changed.
                        if (this.client()) {
                            this.clientMultipliers[slot] = Math.max(1, amount);
                        } else {
                            SuperPatternDualInputHatch.this.multiplier[this.index(slot)] = Math.max(1, amount);
                            SuperPatternDualInputHatch.this.invalidatePattern(this.index(slot));
                            SuperPatternDualInputHatch.this.patternsChanged();
                        }
                    }) {

                @Override
                public void write(PacketBuffer buffer) {
                    // The page goes ahead of the value so read can tell which page the value was
                    // meant for.
                    buffer.writeInt(PatternPage.this.page);
                    super.write(buffer);
                }

                public void read(PacketBuffer buffer) {
                    int receivedPage = buffer.readInt();
                    // Read even when it will be discarded, so the packet is fully consumed.
                    int receivedValue = buffer.func_150792_a();
                    if (receivedPage == PatternPage.this.page) {
                        this.setIntValue(receivedValue, true, false);
                    }
                }
            }.allowC2S();
            this.multipliers.add(value);
            return value;
        }
    }

    /**
     * Wraps a pattern slot so that while a page change is pending, presses, releases, drags and
     * vanilla slot handling are all swallowed, keeping a click from acting while client and server
     * may show different pages.
     */
    private PatternSlot editablePatternSlot(final PatternPage owner, final ModularSlot slot) {
        PatternSlot widget = new PatternSlot() {

            @Override
            public Interactable.Result onMousePressed(int mouseButton) {
                return owner.pending ? Interactable.Result.SUCCESS : super.onMousePressed(mouseButton);
            }

            @Override
            public boolean onMouseRelease(int mouseButton) {
                return owner.pending || super.onMouseRelease(mouseButton);
            }

            @Override
            public void onMouseDrag(int mouseButton, long timeSinceClick) {
                if (!owner.pending) {
                    super.onMouseDrag(mouseButton, timeSinceClick);
                }
            }

            @Override
            public boolean handleAsVanillaSlot() {
                return !owner.pending && super.handleAsVanillaSlot();
            }
        };
        widget.slot(slot);
        return widget;
    }

    /**
     * Registers a named interaction handler whose action runs only on the server; the button drops
     * keyboard focus on press and returns false.
     */
    private ButtonWidget<?> actionButton(PanelSyncManager syncManager, String name, Runnable action) {
        InteractionSyncHandler handler = new InteractionSyncHandler().setOnMousePressed(data -> {
            if (!syncManager.isClient()) {
                action.run();
            }
        });
        syncManager.syncValue(name, handler);
        ButtonWidget<?> button = new ButtonWidget<>().syncHandler(handler).size(34, 18)
                .background(GTGuiTextures.BUTTON_STANDARD);
        return button.onMousePressed(mouse -> {
            button.getContext().removeFocus();
            return false;
        });
    }

    /**
     * Tab button bound to the controller that drops keyboard focus before switching tabs.
     */
    private PageButton tabButton(int index, PagedWidget.Controller controller) {
        return new PageButton(index, controller) {

            @Override
            public Interactable.Result onMousePressed(int mouseButton) {
                this.getContext().removeFocus();
                return super.onMousePressed(mouseButton);
            }
        }.tab(GuiTextures.TAB_RIGHT, 0);
    }

    /**
     * Page arrow whose label greys out and whose click sound is muted when canChangePage says no;
     * a press sends requestPage.
     */
    private ButtonWidget<?> pageButton(final PatternPage owner, final int direction) {
        ButtonWidget<?> button = new ButtonWidget<>().size(18, 18).background(GTGuiTextures.BUTTON_STANDARD)
                .overlay(
                        IKey.str(direction < 0 ? "<" : ">")
                                .color(() -> owner.canChangePage(direction) ? 0xFF404040 : 0xFF999999))
                .tooltip(tooltip -> tooltip.addLine(
                        IKey.lang(
                                direction < 0 ? "proghatches.super_pattern.previous"
                                        : "proghatches.super_pattern.next")));
        return button.onMousePressed(mouse -> {
            button.getContext().removeFocus();
            return owner.requestPage(direction);
        }).onUpdateListener(widget -> widget.playClickSound(owner.canChangePage(direction)));
    }

    /**
     * Builds the pattern pop-up: three tabs (editable patterns with multiplier badges, read-only
     * patterns with per-slot multiplier fields, and batch actions), a side tab column, and a
     * navigation row shown only with two or more unlocked pages. All slots and fields bind to one
     * PatternPage and so follow its page.
     */
    @Override
    protected ModularPanel createPatternWindow2(PanelSyncManager syncManager, IPanelHandler panelHandler) {
        int panelWidth = 78;
        int patternSize = 168;
        final PatternPage owner = new PatternPage(syncManager);
        syncManager.syncValue("pattern_page", owner);
        ModularPanel panel = new ModularPanel("super_pattern_window") {

            @Override
            public void onOpen(ModularScreen screen) {
                Area main = screen.getMainPanel().getArea();
                // Docks the pop-up against the right edge of the main panel with tops aligned.
                this.left(main.x() + main.w()).top(main.y());
                super.onOpen(screen);
            }
        }.size(panelWidth, patternSize)
                .onUpdateListener(widget -> {
                    // Grow the panel to make room for the page navigation row
                    int height = patternSize + (owner.pages >= 2 ? 20 : 0);
                    // Height is set only when it differs, so a resize is scheduled only when the
                    // page count crosses 2.
                    if (widget.getArea().h() != height) {
                        widget.height(height);
                        widget.scheduleResize();
                    }
                });
        PagedWidget.Controller tabs = new PagedWidget.Controller();
        ParentWidget<?> patternsTab = new ParentWidget<>().coverChildren();
        ParentWidget<?> individualTab = new ParentWidget<>().coverChildren();
        ParentWidget<?> batchTab = new ParentWidget<>().coverChildren();
        ProghatchesUtil.sortShiftTargetsOfPopup(syncManager);
        syncManager.registerSlotGroup("super_pattern_inv", 4, 50);
        for (int i = 0; i < PAGE_SIZE; i++) {
            final int slot = i;
            // Four columns of 18 pixels with a 3-pixel margin, e.g. slot 13 sits at x 21, y 57.
            int x = i % 4 * 18 + 3;
            int y = i / 4 * 18 + 3;
            ModularSlot editable = new ModularSlot(owner.inventory, i) {

                // Inserting and taking are refused unless the panel handler reports this pop-up
                // open, and only pattern items go in.
                @Override
                public boolean func_75214_a(ItemStack stack) {
                    return panelHandler.isPanelOpen() && stack != null
                            && stack.func_77973_b() instanceof ICraftingPatternItem;
                }

                @Override
                public boolean func_82869_a(EntityPlayer player) {
                    return panelHandler.isPanelOpen() && super.func_82869_a(player);
                }
            }.slotGroup("super_pattern_inv");
            // Registered so readOnServer can force this slot to re-sync after a page switch.
            owner.slots.add(editable);
            patternsTab.child(
                    editablePatternSlot(owner, editable).pos(x, y).background(GTGuiTextures.SLOT_ITEM_STANDARD));
            patternsTab.child(
                    new NonInteractiveText(IKey.dynamic(() -> {
                        int current = owner.multiplierAt(slot);
                        // A multiplier of 1 shows no badge; others are formatted with a suffix and
                        // get a formatting code in front when the slot is empty.
                        if (current == 1) {
                            return "";
                        }
                        String text = MULTIPLIER_FORMAT.formatWithSuffix(current);
                        if (owner.inventory.getStackInSlot(slot) == null) {
                            text = "\u00A77" + text;
                        }
                        return text;
                    })).pos(x, y)
                            .size(18, 18));
            // Same page slot shown read-only on the multiplier tab, also registered for re-sync.
            ModularSlot display = new ModularSlot(owner.inventory, i).accessibility(false, false);
            owner.slots.add(display);
            individualTab.child(
                    new PatternSlot().slot(display).pos(x, y).background(GTGuiTextures.SLOT_ITEM_STANDARD));
            // Ten characters fit 2147483647; the field accepts 1 up to that, is disabled while
            // paging, and its tooltip shows the 1-based absolute index.
            individualTab.child(
                    new TextFieldWidget().value(owner.multiplierValue(i)).formatAsInteger(true).numbersInt(1, Integer.MAX_VALUE)
                            .setMaxLength(10).setTextColor(Color.RED.main)
                            .tooltip(tooltip -> tooltip.addLine(
                                    IKey.lang(
                                            "proghatches.super_pattern.multiplier",
                                            () -> new Object[] { owner.index(slot) + 1, owner.multiplierAt(slot) })))
                            .setEnabledIf(widget -> !owner.pending)
                            .pos(x, y)
                            .size(18, 18));
        }
        // Batch buttons change only filled slots through applyMultipliers; the xN and =N actions
        // read batchFactor at the moment they run on the server.
        batchTab.child(
                actionButton(syncManager, "super_x2", () -> applyMultipliers(value -> multiply(value, 2)))
                        .overlay(IKey.str("x2"))
                        .pos(3, 3)
                        .tooltip(tooltip -> tooltip.addLine(IKey.lang("proghatches.super_pattern.multiply", 2))));
        batchTab.child(
                actionButton(syncManager, "super_set1", () -> applyMultipliers(value -> 1))
                        .overlay(IKey.str("=1"))
                        .pos(41, 3)
                        .tooltip(tooltip -> tooltip.addLine(IKey.lang("proghatches.super_pattern.set", 1))));
        batchTab.child(
                actionButton(syncManager, "super_xn", () -> applyMultipliers(value -> multiply(value, batchFactor)))
                        .overlay(IKey.str("xN"))
                        .pos(3, 25)
                        .tooltip(tooltip -> tooltip.addLine(
                                IKey.lang("proghatches.super_pattern.multiply", () -> new Object[] { batchFactor }))));
        batchTab.child(
                actionButton(syncManager, "super_setn", () -> applyMultipliers(value -> batchFactor)).overlay(IKey.str("=N"))
                        .pos(41, 25)
                        .tooltip(tooltip -> tooltip.addLine(
                                IKey.lang("proghatches.super_pattern.set", () -> new Object[] { batchFactor }))));
        batchTab.child(IKey.str("N").asWidget().pos(3, 53));
        // batchFactor is edited from the client and floored at 1 when stored.
        batchTab.child(
                new TextFieldWidget()
                        .value(
                                new IntSyncValue(() -> batchFactor, value -> batchFactor = Math.max(1, value)).allowC2S())
                        .formatAsInteger(true)
                        .numbersInt(1, Integer.MAX_VALUE)
                        .setMaxLength(10)
                        .tooltip(tooltip -> tooltip.addLine(IKey.lang("proghatches.pattern_window.factor")))
                        .size(60, 18)
                        .pos(15, 49)
                        .background(GTGuiTextures.BACKGROUND_TEXT_FIELD));
        batchTab.child(createRefundButton2(syncManager).pos(3, 81));
        batchTab.child(IKey.lang("proghatches.pattern_window.refund").asWidget().pos(21, 85));
        // Looks up an item by registry name for the drag tab icon, falling back to a plus icon
        // when that item is absent.
        Item glove = GameRegistry.findItem("miscutils", "GTPP.bauble.fireprotection.0.name");
        IDrawable dragIcon = glove == null
                ? GTGuiTextures.OVERLAY_BUTTON_PLUS_LARGE.asIcon().size(18, 18)
                : new ItemDrawable(new ItemStack(glove)).asIcon().size(18, 18);
        // Empty widget over the side tab column, there only to mark that area as excluded from the
        // recipe viewer.
        panel.child(
                new Widget().pos(75, -1)
                        .size(32, 112)
                        .excludeAreaInRecipeViewer());
        panel.child(new Column().coverChildren().pos(75, -1)
                .child(
                        new DragTab()
                                .background(GuiTextures.TAB_RIGHT.get(-1, false), dragIcon)
                                .size(32, 28)
                                .tooltip(tooltip -> tooltip.addLine(IKey.lang("proghatches.pattern_window.drag"))))
                .child(
                        tabButton(0, tabs)
                                .overlay(
                                        new ItemDrawable(
                                                AEApi.instance().definitions().items().encodedPattern()
                                                        .maybeStack(1)
                                                        .get())
                                                .asIcon()
                                                .size(18, 18))
                                .tooltip(tooltip -> tooltip.addLine(IKey.lang("proghatches.pattern_window.patterns"))
                                        .addLine(
                                                IKey.lang(
                                                        "proghatches.super_pattern.capacity",
                                                        () -> new Object[] { owner.pages * PAGE_SIZE,
                                                                RAW_PATTERN_COUNT }))
                                        .addLine(IKey.lang("proghatches.super_pattern.unlock"))))
                .child(
                        tabButton(1, tabs)
                                .overlay(
                                        GTGuiTextures.OVERLAY_BUTTON_BATCH_MODE_OFF.asIcon()
                                                .size(18, 18))
                                .tooltip(
                                        tooltip -> tooltip.addLine(IKey.lang("proghatches.pattern_window.individual"))))
                .child(
                        tabButton(2, tabs)
                                .overlay(
                                        GTGuiTextures.OVERLAY_BUTTON_BATCH_MODE_ON.asIcon()
                                                .size(18, 18))
                                .tooltip(
                                        tooltip -> tooltip.addLine(IKey.lang("proghatches.pattern_window.batch")))));
        // Page order must match the tab indices 0, 1 and 2 given to tabButton.
        panel.child(new PagedWidget<>().controller(tabs).pos(0, 0).size(panelWidth, patternSize)
                .addPage(patternsTab).addPage(individualTab).addPage(batchTab));
        // Sits just below the 168-pixel grid, in the 20 pixels the panel's update listener adds.
        ParentWidget<?> navigation = (ParentWidget<?>) new ParentWidget().size(panelWidth, 20).pos(0, patternSize)
                .setEnabledIf(widget -> owner.pages >= 2);
        navigation.child(pageButton(owner, -1).pos(3, 0));
        // Shows "..." while a request is pending; the range tooltip gives 1-based absolute
        // indices, e.g. the second page shows 37 to 72.
        navigation.child(
                IKey.dynamic(() -> owner.pending ? "..." : owner.page + 1 + "/" + owner.pages).asWidget()
                        .textAlign(Alignment.Center)
                        .pos(21, 0)
                        .size(36, 18)
                        .tooltip(tooltip -> tooltip
                                .addLine(
                                        IKey.lang(
                                                "proghatches.super_pattern.page",
                                                () -> new Object[] { owner.page + 1, owner.pages }))
                                .addLine(
                                        IKey.lang(
                                                "proghatches.super_pattern.range",
                                                () -> new Object[] { owner.index(0) + 1,
                                                        owner.index(PAGE_SIZE - 1) + 1 }))
                                .addLine(
                                        IKey.lang(
                                                "proghatches.super_pattern.capacity",
                                                () -> new Object[] { owner.pages * PAGE_SIZE, RAW_PATTERN_COUNT }))
                                .addLine(IKey.lang("proghatches.super_pattern.unlock"))));
        navigation.child(pageButton(owner, 1).pos(57, 0));
        panel.child(navigation);
        return panel;
    }
}
