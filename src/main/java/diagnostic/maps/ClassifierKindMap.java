package diagnostic.maps;

import d7.o_2;

/**
 * Ordinal lookup table used when switching over {@code o_2.c_2.c_3} constants.
 */
public abstract class ClassifierKindMap {

    /**
     * Indexed by ordinal, with case labels starting at 1. Constants not listed keep 0.
     */
    public static final int[] $SwitchMap$d7$o_2$c_2$c_3 = new int[o_2.c_2.c_3.values().length];

    static {
        $SwitchMap$d7$o_2$c_2$c_3[o_2.c_2.c_3.CLASS.ordinal()] = 1;
        $SwitchMap$d7$o_2$c_2$c_3[o_2.c_2.c_3.PACKAGE.ordinal()] = 2;
        $SwitchMap$d7$o_2$c_2$c_3[o_2.c_2.c_3.LOCAL.ordinal()] = 3;
    }
}
