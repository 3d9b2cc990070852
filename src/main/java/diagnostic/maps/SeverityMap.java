package diagnostic.maps;

import kotlin.reflect.jvm.internal.impl.metadata.ProtoBuf;

/**
 * Ordinal lookup table used when switching over {@code ProtoBuf.VersionRequirement.Level} constants (kotlin-reflect).
 */
public abstract class SeverityMap {

    /**
     * Indexed by ordinal, with labels 1 to 3. Constants not listed read 0.
     */
    public static final int[] $SwitchMap$d7$v_2$c_2 = new int[ProtoBuf.VersionRequirement.Level.values().length];

    static {
        $SwitchMap$d7$v_2$c_2[ProtoBuf.VersionRequirement.Level.WARNING.ordinal()] = 1;
        $SwitchMap$d7$v_2$c_2[ProtoBuf.VersionRequirement.Level.ERROR.ordinal()] = 2;
        $SwitchMap$d7$v_2$c_2[ProtoBuf.VersionRequirement.Level.HIDDEN.ordinal()] = 3;
    }
}
