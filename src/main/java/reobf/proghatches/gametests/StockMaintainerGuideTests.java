/*
 * Plays through the amount maintainer guide scenario and records guide frames along the way. The
 * test builds a glass cable with a maintainer facing a chest, fills the drive with a cell holding
 * 128 iron, and sets the target to 16, then to 64. It then takes 16 iron out of the chest and
 * later adds 16, waiting each time until the chest is back at 64. Gold placed in the chest
 * beforehand must stay at 3 throughout, and ME must end with 64 iron. Each wait step depends on
 * the maintainer having acted on the previous change, so the steps only work in this order.
 */
package reobf.proghatches.gametests;

import appeng.api.AEApi;
import appeng.api.config.Actionable;
import appeng.api.networking.security.BaseActionSource;
import appeng.api.parts.IPartHost;
import appeng.api.storage.IMEInventoryHandler;
import appeng.api.storage.data.IAEItemStack;
import appeng.api.util.AEColor;
import appeng.util.item.AEItemStackType;

import com.gtnewhorizons.horizonqa.api.GameTestHelper;
import com.gtnewhorizons.horizonqa.api.TestPos;
import com.gtnewhorizons.horizonqa.api.annotation.GameTest;
import com.gtnewhorizons.horizonqa.api.annotation.GameTestHolder;

import net.minecraft.init.Items;
import net.minecraft.item.ItemStack;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.tileentity.TileEntityChest;
import net.minecraftforge.common.util.ForgeDirection;

import reobf.proghatches.ae.PartAmountMaintainer;
import reobf.proghatches.main.MyMod;

/** Usage scenario: set the amount maintainer to 16, then 64; take 16 iron and let it restore 64; add 16,
 * and let it return them to ME while unmarked gold in the chest remains untouched. */
@GameTestHolder(value = "programmablehatches", templatePrefix = "chance", requiredMods = "guidenh")
public class StockMaintainerGuideTests {

    /**
     * Cable position relative to the template; the chest sits one block east, the face the
     * maintainer is attached to.
     */
    private static final TestPos CABLE = TestPos.at(1, 1, 1);
    private static final TestPos CHEST = TestPos.at(2, 1, 1);
    /**
     * One action source shared by every storage injection and extraction in the test.
     */
    private static final BaseActionSource SOURCE = new BaseActionSource();

    @GameTest(template = "stock_control", timeoutTicks = 600)
    public static void restoresTheTargetAndReturnsExcessWithoutTouchingOtherItems(GameTestHelper h) {
        TileEntityChest chest = h.assertTileEntityPresent(TileEntityChest.class, "chest");
        // Three gold go into chest slot 8; this item is never marked, so its count must not
        // change.
        chest.func_70299_a(8, new ItemStack(Items.field_151043_k, 3));

        TestPos a = h.absolute(CABLE);
        // Places AE's multipart block with block update flags 3 so a cable and parts can be added
        // to its tile.
        h.getWorld().func_147465_d(a.x(), a.y(), a.z(),
            AEApi.instance().definitions().blocks().multiPart().maybeBlock().get(), 0, 3);
        IPartHost host = (IPartHost) h.getWorld().func_147438_o(a.x(), a.y(), a.z());
        // Putting the cable on UNKNOWN places it in the block's centre, and the maintainer part
        // then attaches to its east face.
        host.addPart(AEApi.instance().definitions().parts().cableGlass().stack(AEColor.Transparent, 1),
            ForgeDirection.UNKNOWN, null);
        host.addPart(new ItemStack(MyMod.amountmaintainer), ForgeDirection.EAST, null);
        PartAmountMaintainer maintainer = (PartAmountMaintainer) host.getPart(ForgeDirection.EAST);
        configure(maintainer, 16);
        ItemStack cell = AEApi.instance().definitions().items().cell64k().maybeStack(1).get();
        // A 64k cell is prepared outside the world: 128 iron is injected, and a null return
        // confirms the whole amount was taken.
        IMEInventoryHandler<IAEItemStack> inventory = AEApi.instance().registries().cell().getHandler(cell)
            .getCellInventory(cell, null, AEItemStackType.ITEM_STACK_TYPE);
        h.assertNull(inventory.injectItems(
            ChancePatternTests.ae(new ItemStack(Items.field_151042_j), 128L), Actionable.MODULATE, SOURCE),
            "The cell should take 128 iron");
        // Inserting the stocked cell into the drive makes the 128 iron available to the
        // maintainer's network.
        h.setSlot("drive", 0, cell);

        GuideSceneRecorder scene = new GuideSceneRecorder(h, "stock_control", "proghatches.guide.stock",
            4, 3, 3);
        h.startSequence()
            .thenWaitUntil("fill the initial target", 150, () -> expect(h, chest, 16))
            .thenExecute("record the setup and change the target to 64", () -> {
                scene.capture();
                scene.frame(0, "overview", true);
                scene.frame(120, "mark", true);
                scene.frame(180, "target", false);
                // The second configure call raises the target to 64 while the rest of the settings
                // stay as set at 16.
                configure(maintainer, 64);
                scene.patch(scene.frame(260, "configured", false), CABLE);
            })
            .thenWaitUntil("fill to 64", 100, () -> expect(h, chest, 64))
            .thenExecute("take 16 iron from the chest", () -> {
                scene.patch(scene.frame(360, "filled", true), CHEST);
                // Removing 16 iron from slot 0 leaves the chest at 48, so the maintainer should
                // pull 16 back from ME.
                h.assertEquals(16L, chest.func_70298_a(0, 16).field_77994_a, "Take exactly 16 iron");
                scene.patch(scene.frame(440, "used", true), CHEST);
            })
            .thenWaitUntil("restore the target after extraction", 100, () -> expect(h, chest, 64))
            .thenExecute("put an extra 16 iron into the chest", () -> {
                scene.patch(scene.frame(540, "restored", true), CHEST);
                // 16 iron in slot 1 takes the chest to 80, and the maintainer should return the 16
                // above the target to ME.
                chest.func_70299_a(1, new ItemStack(Items.field_151042_j, 16));
                scene.patch(scene.frame(620, "excess", true), CHEST);
            })
            .thenWaitUntil("return excess iron", 100, () -> {
                expect(h, chest, 64);
                try {
                    // Simulating an extract of Long.MAX_VALUE reports the whole stored amount
                    // without removing it. Expected: 128 start - 64 filled = 64; -16 restored =
                    // 48; +16 returned = 64.
                    IAEItemStack stock = maintainer.getProxy().getStorage().getItemInventory()
                        .extractItems(
                        ChancePatternTests.ae(new ItemStack(Items.field_151042_j), Long.MAX_VALUE),
                        Actionable.SIMULATE, SOURCE);
                    h.assertNotNull(stock, "Remaining iron should be in ME");
                    h.assertEquals(64L, stock.getStackSize(), "ME should hold exactly 64 remaining iron");
                } catch (Exception e) {
                    throw new AssertionError(e);
                }
            })
            .thenExecute("save the maintenance recording", () -> {
                scene.patch(scene.frame(720, "returned", true), CHEST);
                scene.frame(820, "other", true);
                scene.frame(920, "done", true);
                scene.save(1000);
            })
            .thenSucceed();
    }

    private static void configure(PartAmountMaintainer part, long amount) {
        // Starts from the part's current settings written to NBT, so keys not overwritten here
        // keep their values when read back.
        NBTTagCompound settings = new NBTTagCompound();
        part.getConfigManager().writeToNBT(settings);
        settings.func_74782_a("mark", new ItemStack(Items.field_151042_j).func_77955_b(new NBTTagCompound()));
        settings.func_74772_a("amount", amount);
        // An interval of 1 makes the maintainer act on every cycle, keeping the waits short.
        settings.func_74768_a("interval", 1);
        settings.func_74768_a("mode", 0);
        settings.func_74768_a("rsmode", 0);
        part.getConfigManager().readFromNBT(settings);
    }

    /**
     * Counts iron and gold in every chest slot and fails until iron equals the target and gold is
     * still 3. It serves as the wait condition between scenario steps.
     */
    private static void expect(GameTestHelper h, TileEntityChest chest, int expected) {
        int iron = 0;
        int gold = 0;
        for (int i = 0; i < chest.func_70302_i_(); i++) {
            ItemStack s = chest.func_70301_a(i);
            if (s != null) {
                if (s.func_77973_b() == Items.field_151042_j) iron += s.field_77994_a;
                if (s.func_77973_b() == Items.field_151043_k) gold += s.field_77994_a;
            }
        }
        h.assertEquals(expected, iron, "The chest should contain the target iron amount");
        h.assertEquals(3L, gold, "Unmarked gold must remain untouched");
    }
}
