package kotlin.maps;

import c6.l_2;

/**
 * Ordinal lookup table used when switching over {@code l_2.a_2} constants.
 */
public abstract class ParameterKindMap {

    /**
     * Indexed by ordinal, with case labels starting at 1. Constants not listed keep 0.
     */
    public static final int[] $SwitchMap$c6$l_2$a_2 = new int[l_2.a_2.values().length];

    static {
        $SwitchMap$c6$l_2$a_2[l_2.a_2.EXTENSION_RECEIVER.ordinal()] = 1;
        $SwitchMap$c6$l_2$a_2[l_2.a_2.INSTANCE.ordinal()] = 2;
        $SwitchMap$c6$l_2$a_2[l_2.a_2.VALUE.ordinal()] = 3;
    }
}
