/*
 * Gives each Filter.Type constant a case number by its ordinal: BLACK_LIST 1, NOT_CONSIDERED 2,
 * DROP 3, WHITE_LIST 4, so a switch can branch on these numbers.
 */
package classes.resolve;

public abstract class FilterTypeSwitchMap {
    // Case index of each enum constant, used by switch statements.
    public static final int[] $SwitchMap$classes$resolve$Filter$Type = new int[Filter.Type.values().length];

    static {
        $SwitchMap$classes$resolve$Filter$Type[Filter.Type.BLACK_LIST.ordinal()] = 1;
        $SwitchMap$classes$resolve$Filter$Type[Filter.Type.NOT_CONSIDERED.ordinal()] = 2;
        $SwitchMap$classes$resolve$Filter$Type[Filter.Type.DROP.ordinal()] = 3;
        $SwitchMap$classes$resolve$Filter$Type[Filter.Type.WHITE_LIST.ordinal()] = 4;
    }
}
