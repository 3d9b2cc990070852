package kotlin.maps;

import c7.a_2;

/**
 * Ordinal lookup table used when switching over {@code a_2.a_3} constants.
 */
public abstract class ClassKindMap {

    /**
     * Indexed by ordinal, with labels 1 to 6 in the order below. Any constant not assigned keeps
     * 0, which no label here uses.
     */
    public static final int[] $SwitchMap$c7$a_2$a_3 = new int[a_2.a_3.values().length];

    static {
        $SwitchMap$c7$a_2$a_3[a_2.a_3.FILE_FACADE.ordinal()] = 1;
        $SwitchMap$c7$a_2$a_3[a_2.a_3.MULTIFILE_CLASS.ordinal()] = 2;
        $SwitchMap$c7$a_2$a_3[a_2.a_3.MULTIFILE_CLASS_PART.ordinal()] = 3;
        $SwitchMap$c7$a_2$a_3[a_2.a_3.SYNTHETIC_CLASS.ordinal()] = 4;
        $SwitchMap$c7$a_2$a_3[a_2.a_3.UNKNOWN.ordinal()] = 5;
        $SwitchMap$c7$a_2$a_3[a_2.a_3.CLASS.ordinal()] = 6;
    }
}
