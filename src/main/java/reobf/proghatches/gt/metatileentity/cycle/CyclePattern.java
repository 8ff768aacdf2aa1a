package reobf.proghatches.gt.metatileentity.cycle;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * One stage. Multiple entries per key are summed; empty sides are allowed.
 * Both lists are normalized to one aggregated entry per key, in order of first
 * appearance.
 *
 * @param <K> key type
 */
public final class CyclePattern<K> {

    /** Caller-provided stage index. */
    public final int id;
    public final List<CycleAmount<K>> inputs;
    public final List<CycleAmount<K>> outputs;

    /**
     * id is stored as given and not checked.
     */
    public CyclePattern(int id, List<CycleAmount<K>> inputs, List<CycleAmount<K>> outputs) {
        this.id = id;
        this.inputs = merge(inputs);
        this.outputs = merge(outputs);
    }

    private static <K> List<CycleAmount<K>> merge(List<CycleAmount<K>> list) {
        // A null list throws; an empty list gives an empty unmodifiable list.
        if (list == null) {
            throw new NullPointerException("list");
        }
        // LinkedHashMap keeps keys in order of first appearance and matches them by equals and
        // hashCode.
        LinkedHashMap<K, Long> sum = new LinkedHashMap<>();
        for (CycleAmount<K> c : list) {
            if (c == null) {
                throw new NullPointerException("amount");
            }
            Long old = sum.get(c.key);
            // [A x2, B x1, A x3] becomes [A x5, B x1]; a sum past Long.MAX_VALUE is reported as
            // IllegalArgumentException naming the key.
            try {
                sum.put(c.key, old == null ? c.amount : Math.addExact(old, c.amount));
            } catch (ArithmeticException e) {
                throw new IllegalArgumentException(
                        "amount of " + c.key + " overflows", e);
            }
        }
        List<CycleAmount<K>> res = new ArrayList<>(sum.size());
        for (Map.Entry<K, Long> e : sum.entrySet()) {
            // Every sum is positive because each part is, so this constructor does not throw.
            res.add(new CycleAmount<>(e.getKey(), e.getValue()));
        }
        return Collections.unmodifiableList(res);
    }

    @Override
    public String toString() {
        return "#" + id + " " + inputs + " -> " + outputs;
    }
}
