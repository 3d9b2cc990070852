package diagnostic.maps;

import d7.v_2;

/**
 * Ordinal lookup table used when switching over {@code v_2.c_2} constants.
 */
public abstract class SeverityMap {

    /**
     * Indexed by ordinal, with labels 1 to 3. Constants not listed read 0.
     */
    public static final int[] $SwitchMap$d7$v_2$c_2 = new int[v_2.c_2.values().length];

    static {
        $SwitchMap$d7$v_2$c_2[v_2.c_2.WARNING.ordinal()] = 1;
        $SwitchMap$d7$v_2$c_2[v_2.c_2.ERROR.ordinal()] = 2;
        $SwitchMap$d7$v_2$c_2[v_2.c_2.HIDDEN.ordinal()] = 3;
    }
}
