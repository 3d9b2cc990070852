package classes.resolve;

/**
 * How a member is filtered; only its Type constants are used (FilterTypeSwitchMap).
 */
public final class Filter {

    private Filter() {
    }

    public enum Type {
        BLACK_LIST,
        WHITE_LIST,
        NOT_CONSIDERED,
        DROP
    }
}
