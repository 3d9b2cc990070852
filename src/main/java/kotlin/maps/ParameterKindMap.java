/*
 * Maps KParameter.Kind constants to case numbers in an ordinal-indexed int array:
 * EXTENSION_RECEIVER 1, INSTANCE 2, VALUE 3, and 0 for any other constant.
 */
package kotlin.maps;

import kotlin.reflect.KParameter;

/**
 * Ordinal lookup table used when switching over {@code KParameter.Kind} constants (kotlin-stdlib).
 */
public abstract class ParameterKindMap {

    public static final int[] $SwitchMap$kotlin$reflect$KParameter$Kind = new int[KParameter.Kind.values().length];

    static {
        $SwitchMap$kotlin$reflect$KParameter$Kind[KParameter.Kind.EXTENSION_RECEIVER.ordinal()] = 1;
        $SwitchMap$kotlin$reflect$KParameter$Kind[KParameter.Kind.INSTANCE.ordinal()] = 2;
        $SwitchMap$kotlin$reflect$KParameter$Kind[KParameter.Kind.VALUE.ordinal()] = 3;
    }
}
