// Stand-in for AE2 Fluid Crafting: a processing pattern decoded from its stack's NBT. Inputs and outputs are
// read from "Inputs"/"Outputs" (writeStackArray's form) or else "in"/"out", whose entries may also be plain
// item tags; "substitute" allows substitution.
package com.glodblock.github.util;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import appeng.api.networking.crafting.ICraftingPatternDetails;
import appeng.api.storage.data.IAEItemStack;
import appeng.api.storage.data.IAEStack;
import appeng.util.item.AEItemStack;

import net.minecraft.item.ItemStack;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.nbt.NBTTagList;

public class FluidPatternDetails implements ICraftingPatternDetails {

    private final ItemStack pattern;
    private final IAEStack<?>[] inputs;
    private final IAEStack<?>[] outputs;
    private final boolean substitute;

    public FluidPatternDetails(ItemStack pattern) {
        this.pattern = pattern.func_77946_l();
        NBTTagCompound tag = pattern.func_77942_o() ? pattern.func_77978_p() : new NBTTagCompound();
        this.inputs = read(tag, tag.func_74764_b("Inputs") ? "Inputs" : "in");
        this.outputs = read(tag, tag.func_74764_b("Outputs") ? "Outputs" : "out");
        this.substitute = tag.func_74767_n("substitute");
    }

    private static IAEStack<?>[] read(NBTTagCompound tag, String key) {
        NBTTagList l = tag.func_150295_c(key, 10);
        IAEStack<?>[] out = new IAEStack<?>[l.func_74745_c()];
        for (int i = 0; i < out.length; i++) {
            NBTTagCompound e = l.func_150305_b(i);
            out[i] = e.func_74764_b("StackType") ? IAEStack.fromNBTGeneric(e)
                    : AEItemStack.create(ItemStack.func_77949_a(e));
        }
        return out;
    }

    /** One generic stack tag per entry; a null entry is an empty tag. */
    public static NBTTagList writeStackArray(IAEStack<?>[] stacks) {
        NBTTagList l = new NBTTagList();
        for (IAEStack<?> s : stacks) l.func_74742_a(s == null ? new NBTTagCompound() : s.toNBTGeneric());
        return l;
    }

    private static IAEStack<?>[] condense(IAEStack<?>[] stacks) {
        Map<IAEStack<?>, IAEStack<?>> m = new LinkedHashMap<>();
        for (IAEStack<?> s : stacks) {
            if (s == null || s.getStackSize() <= 0) continue;
            IAEStack<?> have = m.get(s);
            if (have == null) m.put(s, s.copy());
            else have.incStackSize(s.getStackSize());
        }
        return m.values().toArray(new IAEStack<?>[0]);
    }

    @Override
    public ItemStack getPattern() {
        return pattern;
    }

    @Override
    public boolean isCraftable() {
        return false;
    }

    @Override
    public boolean canSubstitute() {
        return substitute;
    }

    @Override
    public IAEStack<?>[] getAEInputs() {
        IAEStack<?>[] c = new IAEStack<?>[inputs.length];
        for (int i = 0; i < c.length; i++) c[i] = inputs[i] == null ? null : inputs[i].copy();
        return c;
    }

    @Override
    public IAEStack<?>[] getCondensedAEInputs() {
        return condense(inputs);
    }

    @Override
    public IAEStack<?>[] getCondensedAEOutputs() {
        return condense(outputs);
    }

    @Override
    public IAEItemStack[] getOutputs() {
        List<IAEItemStack> l = new ArrayList<>();
        for (IAEStack<?> s : outputs) if (s instanceof IAEItemStack i) l.add(i.copy());
        return l.toArray(new IAEItemStack[0]);
    }

    /** Equal when the pattern stacks are. */
    @Override
    public boolean equals(Object o) {
        return o instanceof FluidPatternDetails f && ItemStack.func_77989_b(pattern, f.pattern);
    }

    @Override
    public int hashCode() {
        return pattern.func_77942_o() ? pattern.func_77978_p().hashCode() : 0;
    }
}
