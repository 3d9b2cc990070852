/*
 * Maps KotlinClassHeader.Kind constants to case numbers in an int array indexed by ordinal, so a
 * switch can branch on the number. The array is sized from values().length and filled once in the
 * static block; any constant not assigned there reads as the default 0.
 */
package kotlin.maps;

import kotlin.reflect.jvm.internal.impl.load.kotlin.header.KotlinClassHeader;

/**
 * Ordinal lookup table used when switching over {@code KotlinClassHeader.Kind} constants (kotlin-reflect).
 */
public abstract class ClassKindMap {

    public static final int[] $SwitchMap$kotlin$reflect$jvm$internal$impl$load$kotlin$header$KotlinClassHeader$Kind = new int[KotlinClassHeader.Kind.values().length];

    static {
        $SwitchMap$kotlin$reflect$jvm$internal$impl$load$kotlin$header$KotlinClassHeader$Kind[KotlinClassHeader.Kind.FILE_FACADE.ordinal()] = 1;
        $SwitchMap$kotlin$reflect$jvm$internal$impl$load$kotlin$header$KotlinClassHeader$Kind[KotlinClassHeader.Kind.MULTIFILE_CLASS.ordinal()] = 2;
        $SwitchMap$kotlin$reflect$jvm$internal$impl$load$kotlin$header$KotlinClassHeader$Kind[KotlinClassHeader.Kind.MULTIFILE_CLASS_PART.ordinal()] = 3;
        $SwitchMap$kotlin$reflect$jvm$internal$impl$load$kotlin$header$KotlinClassHeader$Kind[KotlinClassHeader.Kind.SYNTHETIC_CLASS.ordinal()] = 4;
        $SwitchMap$kotlin$reflect$jvm$internal$impl$load$kotlin$header$KotlinClassHeader$Kind[KotlinClassHeader.Kind.UNKNOWN.ordinal()] = 5;
        // The numbers follow the order of these assignments, not the enum's declaration, so a
        // lookup of CLASS's ordinal yields 6 wherever CLASS sits in the enum.
        $SwitchMap$kotlin$reflect$jvm$internal$impl$load$kotlin$header$KotlinClassHeader$Kind[KotlinClassHeader.Kind.CLASS.ordinal()] = 6;
    }
}
