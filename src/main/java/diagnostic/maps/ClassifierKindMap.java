/*
 * Maps each ProtoBuf QualifiedName.Kind constant to a small case number through an int array
 * indexed by the constant's ordinal, so a switch can branch on an int instead of the enum. CLASS,
 * PACKAGE and LOCAL get 1, 2 and 3; any other ordinal keeps the array default 0.
 */
package diagnostic.maps;

import kotlin.reflect.jvm.internal.impl.metadata.ProtoBuf;

/**
 * Ordinal lookup table used when switching over {@code ProtoBuf.QualifiedNameTable.QualifiedName.Kind} constants
 * (kotlin-reflect).
 */
public abstract class ClassifierKindMap {

    public static final int[] $SwitchMap$kotlin$reflect$jvm$internal$impl$metadata$ProtoBuf$QualifiedNameTable$QualifiedName$Kind = new int[ProtoBuf.QualifiedNameTable.QualifiedName.Kind.values().length];

    static {
        $SwitchMap$kotlin$reflect$jvm$internal$impl$metadata$ProtoBuf$QualifiedNameTable$QualifiedName$Kind[ProtoBuf.QualifiedNameTable.QualifiedName.Kind.CLASS.ordinal()] = 1;
        $SwitchMap$kotlin$reflect$jvm$internal$impl$metadata$ProtoBuf$QualifiedNameTable$QualifiedName$Kind[ProtoBuf.QualifiedNameTable.QualifiedName.Kind.PACKAGE.ordinal()] = 2;
        $SwitchMap$kotlin$reflect$jvm$internal$impl$metadata$ProtoBuf$QualifiedNameTable$QualifiedName$Kind[ProtoBuf.QualifiedNameTable.QualifiedName.Kind.LOCAL.ordinal()] = 3;
    }
}
