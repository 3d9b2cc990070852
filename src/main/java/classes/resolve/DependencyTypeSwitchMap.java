package classes.resolve;

/**
 * Maps each Dependency.Type ordinal to case 1–3. A constant not listed here stays 0 and matches no
 * case.
 */
public abstract class DependencyTypeSwitchMap {
    // Case index of each enum constant, used by switch statements.
    public static final int[] $SwitchMap$classes$resolve$Dependency$Type = new int[Dependency.Type.values().length];

    static {
        $SwitchMap$classes$resolve$Dependency$Type[Dependency.Type.FROM_DEPENDENCIES.ordinal()] = 1;
        $SwitchMap$classes$resolve$Dependency$Type[Dependency.Type.FROM_CLASS_LOADER.ordinal()] = 2;
        $SwitchMap$classes$resolve$Dependency$Type[Dependency.Type.FALLBACK.ordinal()] = 3;
    }
}
