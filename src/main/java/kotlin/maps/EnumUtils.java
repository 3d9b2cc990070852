package kotlin.maps;

abstract class EnumUtils {

    /**
     * @param clazz must be an enum class.
     * @param name  must correspond to enum constant.
     * @return enum constant.
     */
    public static Object valueOfEnum(Class clazz, String name) {
        // Enum.valueOf throws IllegalArgumentException when no constant has this name.
        return Enum.valueOf(clazz, name);
    }
}
