// Stand-in for HorizonQA: a test's world, origin and named template marks, with assertions that throw AssertionError.
package com.gtnewhorizons.horizonqa.api;

import java.util.Map;
import java.util.Objects;

import com.gtnewhorizons.horizonqa.api.gt.GTNHGameTestHelper;
import com.gtnewhorizons.horizonqa.internal.GameTestSequence;

import net.minecraft.block.Block;
import net.minecraft.inventory.IInventory;
import net.minecraft.item.ItemStack;
import net.minecraft.tileentity.TileEntity;
import net.minecraft.world.WorldServer;

public class GameTestHelper {

    private final WorldServer world;
    private final TestPos origin;
    private final Map<String, TestPos> marks;

    /** marks: the template's named positions, relative to origin. */
    public GameTestHelper(WorldServer world, TestPos origin, Map<String, TestPos> marks) {
        this.world = world;
        this.origin = origin;
        this.marks = marks;
    }

    public WorldServer getWorld() {
        return world;
    }

    public TestPos absolute(TestPos relative) {
        return TestPos.at(origin.x() + relative.x(), origin.y() + relative.y(), origin.z() + relative.z());
    }

    public GTNHGameTestHelper gtnh() {
        return new GTNHGameTestHelper(this);
    }

    public GameTestSequence startSequence() {
        return new GameTestSequence(this);
    }

    /** Nothing ticks here, so the action is not kept. */
    public void onEachTick(String name, Runnable action) {}

    public void succeed() {}

    public void setBlock(int x, int y, int z, Block block, int meta) {
        TestPos abs = absolute(TestPos.at(x, y, z));
        world.func_147465_d(abs.x(), abs.y(), abs.z(), block, meta, 3);
    }

    public void setSlot(String mark, int slot, ItemStack stack) {
        assertInstanceOf(IInventory.class, assertTileEntityPresent(mark), mark + " should hold an inventory")
            .func_70299_a(slot, stack);
    }

    public TileEntity assertTileEntityPresent(String mark) {
        TestPos rel = marks.get(mark);
        assertNotNull(rel, "No template mark " + mark);
        TestPos abs = absolute(rel);
        TileEntity tile = world.func_147438_o(abs.x(), abs.y(), abs.z());
        assertNotNull(tile, "No tile entity at " + mark);
        return tile;
    }

    public <T> T assertTileEntityPresent(Class<T> type, String mark) {
        return assertInstanceOf(type, assertTileEntityPresent(mark), mark + " should be a " + type.getSimpleName());
    }

    public <T> T assertInstanceOf(Class<T> type, Object value) {
        return assertInstanceOf(type, value, "Expected a " + type.getSimpleName() + ", got " + value);
    }

    public <T> T assertInstanceOf(Class<T> type, Object value, String message) {
        assertTrue(type.isInstance(value), message);
        return type.cast(value);
    }

    public void assertTrue(boolean condition, String message) {
        if (!condition) throw new AssertionError(message);
    }

    public void assertFalse(boolean condition, String message) {
        assertTrue(!condition, message);
    }

    public void assertNull(Object value, String message) {
        assertTrue(value == null, message);
    }

    public void assertNotNull(Object value, String message) {
        assertTrue(value != null, message);
    }

    public void assertEquals(long expected, long actual, String message) {
        assertTrue(expected == actual, message + ": expected " + expected + ", got " + actual);
    }

    public void assertEquals(Object expected, Object actual, String message) {
        assertTrue(Objects.equals(expected, actual), message + ": expected " + expected + ", got " + actual);
    }
}
