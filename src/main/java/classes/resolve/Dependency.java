package classes.resolve;

/**
 * Where the built-in classes come from; only its Type constants are used (DependencyTypeSwitchMap).
 */
public final class Dependency {

    private Dependency() {
    }

    public enum Type {
        FROM_DEPENDENCIES,
        FROM_CLASS_LOADER,
        FALLBACK
    }
}
