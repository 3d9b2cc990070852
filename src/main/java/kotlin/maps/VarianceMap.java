package kotlin.maps;

import kotlin.reflect.jvm.internal.impl.types.Variance;

/**
 * Ordinal lookup table used when switching over {@code Variance} constants (kotlin-reflect).
 */
public abstract class VarianceMap {

    /**
     * Indexed by ordinal, with labels 1 to 3. Constants not listed read 0.
     */
    public static final int[] $SwitchMap$a8$g1_2 = new int[Variance.values().length];

    static {
        $SwitchMap$a8$g1_2[Variance.INVARIANT.ordinal()] = 1;
        $SwitchMap$a8$g1_2[Variance.IN_VARIANCE.ordinal()] = 2;
        $SwitchMap$a8$g1_2[Variance.OUT_VARIANCE.ordinal()] = 3;
    }
}
