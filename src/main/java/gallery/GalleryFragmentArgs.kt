package gallery

import android.os.Bundle
import androidx.navigation.NavArgs

/**
 * The gallery screen's arguments (written by hand: no safe-args plugin): the folder whose photos
 * it shows. navArgs() finds fromBundle by reflection.
 */
data class GalleryFragmentArgs(val rootDirectory: String) : NavArgs {

    fun toBundle(): Bundle = Bundle().apply {
        putString(ROOT_DIRECTORY, rootDirectory)
    }

    companion object {
        private const val ROOT_DIRECTORY = "root_directory"

        @JvmStatic
        fun fromBundle(bundle: Bundle): GalleryFragmentArgs {
            bundle.classLoader = GalleryFragmentArgs::class.java.classLoader
            val rootDirectory = bundle.getString(ROOT_DIRECTORY)
                ?: throw IllegalArgumentException("Required argument \"root_directory\" is missing")
            return GalleryFragmentArgs(rootDirectory)
        }
    }
}
