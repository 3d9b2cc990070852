/*
 * Maps Variance constants to case numbers in an int array indexed by ordinal, filled once at class
 * initialization: INVARIANT 1, IN_VARIANCE 2, OUT_VARIANCE 3, and 0 for any other constant.
 */
package kotlin.maps;

import kotlin.reflect.jvm.internal.impl.types.Variance;

/**
 * Ordinal lookup table used when switching over {@code Variance} constants (kotlin-reflect).
 */
public abstract class ProjectionMap {

    public static final int[] $SwitchMap$kotlin$reflect$jvm$internal$impl$types$Variance = new int[Variance.values().length];

    static {
        $SwitchMap$kotlin$reflect$jvm$internal$impl$types$Variance[Variance.INVARIANT.ordinal()] = 1;
        $SwitchMap$kotlin$reflect$jvm$internal$impl$types$Variance[Variance.IN_VARIANCE.ordinal()] = 2;
        $SwitchMap$kotlin$reflect$jvm$internal$impl$types$Variance[Variance.OUT_VARIANCE.ordinal()] = 3;
    }
}
