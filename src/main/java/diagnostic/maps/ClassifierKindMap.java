package diagnostic.maps;

import kotlin.reflect.jvm.internal.impl.metadata.ProtoBuf;

/**
 * Ordinal lookup table used when switching over {@code ProtoBuf.QualifiedNameTable.QualifiedName.Kind} constants
 * (kotlin-reflect).
 */
public abstract class ClassifierKindMap {

    /**
     * Indexed by ordinal, with case labels starting at 1. Constants not listed keep 0.
     */
    public static final int[] $SwitchMap$d7$o_2$c_2$c_3 = new int[ProtoBuf.QualifiedNameTable.QualifiedName.Kind.values().length];

    static {
        $SwitchMap$d7$o_2$c_2$c_3[ProtoBuf.QualifiedNameTable.QualifiedName.Kind.CLASS.ordinal()] = 1;
        $SwitchMap$d7$o_2$c_2$c_3[ProtoBuf.QualifiedNameTable.QualifiedName.Kind.PACKAGE.ordinal()] = 2;
        $SwitchMap$d7$o_2$c_2$c_3[ProtoBuf.QualifiedNameTable.QualifiedName.Kind.LOCAL.ordinal()] = 3;
    }
}
