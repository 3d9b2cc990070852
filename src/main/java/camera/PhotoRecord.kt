package camera

/**
 * One photo taken in CameraActivity: its slot key ("0".."5", the flag of the same name in the
 * gtmspref preferences), its file name without ".jpg", and the absolute path of the file in PhotosM.
 */
class PhotoRecord(
    private val key: String,
    private val name: String,
    private val path: String
) {
    fun key(): String = key

    fun name(): String = name

    fun path(): String = path
}
