package classes.resolve;

import kotlin.reflect.jvm.internal.impl.builtins.jvm.JvmBuiltIns;

/**
 * Maps each JvmBuiltIns.Kind ordinal to case 1–3. A constant not listed here stays 0 and matches no
 * case.
 */
public abstract class DependencyTypeSwitchMap {
    // Case index of each enum constant, used by switch statements.
    public static final int[] $SwitchMap$kotlin$reflect$jvm$internal$impl$builtins$jvm$JvmBuiltIns$Kind = new int[JvmBuiltIns.Kind.values().length];

    static {
        $SwitchMap$kotlin$reflect$jvm$internal$impl$builtins$jvm$JvmBuiltIns$Kind[JvmBuiltIns.Kind.FROM_DEPENDENCIES.ordinal()] = 1;
        $SwitchMap$kotlin$reflect$jvm$internal$impl$builtins$jvm$JvmBuiltIns$Kind[JvmBuiltIns.Kind.FROM_CLASS_LOADER.ordinal()] = 2;
        $SwitchMap$kotlin$reflect$jvm$internal$impl$builtins$jvm$JvmBuiltIns$Kind[JvmBuiltIns.Kind.FALLBACK.ordinal()] = 3;
    }
}
