package reobf.proghatches.gt.metatileentity.util;

import codechicken.nei.ItemStackMap;
import codechicken.nei.ItemStackSet;

import org.apache.commons.lang3.tuple.Pair;

/**
 * Declares optimize, which receives an NEI item-keyed map of object and integer pairs, and
 * blacklist, which receives an NEI item stack set.
 */
public interface ISpecialOptimize {

    public void optimize(ItemStackMap<Pair<Object, Integer>> patternShifts);

    public void blacklist(ItemStackSet set);
}
