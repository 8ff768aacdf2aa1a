/*
 * Connects the cyclic dual input hatch to the guide's ModularUI 2 previews. fillSyncedState copies
 * the hatch's lanes, lane info, icons and row counts into its cached fields so a preview can draw
 * them. pressOnServer sends a clicked target either to stepPatternLane or to bindLane. For
 * bindLane it first builds a data stick with heldItem, using the same tag layout that
 * DualInputHatch.getCopiedData writes.
 */
package reobf.proghatches.gt.metatileentity;

import gregtech.api.enums.ItemList;

import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.item.ItemStack;
import net.minecraft.nbt.NBTTagCompound;

import reobf.proghatches.client.guide.Mui2GuiPreview;
import reobf.proghatches.client.guide.Mui2PreviewAdapter;

/**
 * Guide previews of the cyclic hatch: the lane caches are filled from the hatch, a click on a lane
 * slot steps its lane, and a located click on a bind button binds that lane to the clicked block
 * with a data stick.
 */
public class CyclicPatternGuiAdapter implements Mui2PreviewAdapter {

    @Override
    public boolean accepts(Object model) {
        return model instanceof CyclicPatternDualInputHatch;
    }

    @Override
    public void fillSyncedState(Object model) {
        CyclicPatternDualInputHatch hatch = (CyclicPatternDualInputHatch) model;
        StringBuilder lanes = new StringBuilder();
        // Each lane becomes one character offset from '0', so lanes {1, 3, 2} give the string
        // "132".
        for (int lane : hatch.patternLane) lanes.append((char) ('0' + lane));
        hatch.cLanes = lanes.toString();
        // The lane caches are indexed by lane number from 1 up to LANES inclusive, and the row
        // caches by group from 0.
        for (int l = 1; l <= CyclicPatternDualInputHatch.LANES; l++) {
            hatch.cLaneInfo[l] = hatch.laneInfo(l);
            hatch.cLaneIcon[l] = hatch.laneIcon(l);
        }
        for (int g = 0; g < CyclicPatternDualInputHatch.GROUPS; g++) hatch.cRows[g] = hatch.rowCount(g);
    }

    @Override
    public void pressOnServer(Object model, Mui2GuiPreview.Click click, EntityPlayer player) {
        CyclicPatternDualInputHatch hatch = (CyclicPatternDualInputHatch) model;
        String target = click.target();
        if (target.startsWith("cyc_pbtn")) {
            // The lane number is the rest of the target, so "cyc_pbtn3" steps lane 3 forward by
            // one.
            hatch.stepPatternLane(Integer.parseInt(target.substring("cyc_pbtn".length())), 1);
        } else if (target.startsWith("cyc_wire")) {
            int lane = Integer.parseInt(target.substring("cyc_wire".length()));
            // heldItem returns null for a click without a location, so an unlocated bind click
            // changes nothing.
            ItemStack stick = heldItem(click);
            if (stick == null) return;
            // The stick sits on the player's cursor only while bindLane runs and is cleared right
            // after it.
            player.field_71071_by.func_70437_b(stick);
            hatch.bindLane(lane, player);
            player.field_71071_by.func_70437_b(null);
        }
    }

    /** A located bind click carries a data stick that points at the clicked block. */
    @Override
    public ItemStack heldItem(Mui2GuiPreview.Click click) {
        if (!click.located() || !click.target().startsWith("cyc_wire")) return null;
        // The type tag and coordinates match what DualInputHatch.getCopiedData writes, but no
        // dimension is added.
        ItemStack stick = ItemList.Tool_DataStick.get(1L);
        NBTTagCompound tag = new NBTTagCompound();
        tag.func_74778_a("type", "ProgHatchesDualInput");
        tag.func_74768_a("x", click.x());
        tag.func_74768_a("y", click.y());
        tag.func_74768_a("z", click.z());
        stick.func_77982_d(tag);
        return stick;
    }
}
