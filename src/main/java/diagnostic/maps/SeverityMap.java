/*
 * Maps ProtoBuf VersionRequirement.Level constants to case numbers in an int array indexed by
 * ordinal, sized from values() when the class initializes. WARNING, ERROR and HIDDEN get 1, 2 and
 * 3; any other ordinal reads as 0.
 */
package diagnostic.maps;

import kotlin.reflect.jvm.internal.impl.metadata.ProtoBuf;

/**
 * Ordinal lookup table used when switching over {@code ProtoBuf.VersionRequirement.Level} constants (kotlin-reflect).
 */
public abstract class SeverityMap {

    public static final int[] $SwitchMap$kotlin$reflect$jvm$internal$impl$metadata$ProtoBuf$VersionRequirement$Level = new int[ProtoBuf.VersionRequirement.Level.values().length];

    static {
        $SwitchMap$kotlin$reflect$jvm$internal$impl$metadata$ProtoBuf$VersionRequirement$Level[ProtoBuf.VersionRequirement.Level.WARNING.ordinal()] = 1;
        $SwitchMap$kotlin$reflect$jvm$internal$impl$metadata$ProtoBuf$VersionRequirement$Level[ProtoBuf.VersionRequirement.Level.ERROR.ordinal()] = 2;
        $SwitchMap$kotlin$reflect$jvm$internal$impl$metadata$ProtoBuf$VersionRequirement$Level[ProtoBuf.VersionRequirement.Level.HIDDEN.ordinal()] = 3;
    }
}
