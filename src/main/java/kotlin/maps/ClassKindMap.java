package kotlin.maps;

import kotlin.reflect.jvm.internal.impl.load.kotlin.header.KotlinClassHeader;

/**
 * Ordinal lookup table used when switching over {@code KotlinClassHeader.Kind} constants (kotlin-reflect).
 */
public abstract class ClassKindMap {

    /**
     * Indexed by ordinal, with labels 1 to 6 in the order below. Any constant not assigned keeps
     * 0, which no label here uses.
     */
    public static final int[] $SwitchMap$c7$a_2$a_3 = new int[KotlinClassHeader.Kind.values().length];

    static {
        $SwitchMap$c7$a_2$a_3[KotlinClassHeader.Kind.FILE_FACADE.ordinal()] = 1;
        $SwitchMap$c7$a_2$a_3[KotlinClassHeader.Kind.MULTIFILE_CLASS.ordinal()] = 2;
        $SwitchMap$c7$a_2$a_3[KotlinClassHeader.Kind.MULTIFILE_CLASS_PART.ordinal()] = 3;
        $SwitchMap$c7$a_2$a_3[KotlinClassHeader.Kind.SYNTHETIC_CLASS.ordinal()] = 4;
        $SwitchMap$c7$a_2$a_3[KotlinClassHeader.Kind.UNKNOWN.ordinal()] = 5;
        $SwitchMap$c7$a_2$a_3[KotlinClassHeader.Kind.CLASS.ordinal()] = 6;
    }
}
