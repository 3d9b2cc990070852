package kotlin.maps;

import a8.g1_2;

/**
 * Ordinal lookup table used when switching over {@code g1_2} constants.
 */
public abstract class VarianceMap {

    /**
     * Indexed by ordinal, with labels 1 to 3. Constants not listed read 0.
     */
    public static final int[] $SwitchMap$a8$g1_2 = new int[g1_2.values().length];

    static {
        $SwitchMap$a8$g1_2[g1_2.INVARIANT.ordinal()] = 1;
        $SwitchMap$a8$g1_2[g1_2.IN_VARIANCE.ordinal()] = 2;
        $SwitchMap$a8$g1_2[g1_2.OUT_VARIANCE.ordinal()] = 3;
    }
}
