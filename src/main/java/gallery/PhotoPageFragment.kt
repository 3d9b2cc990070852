/*
 * Shows one photo file as a full-page image. newInstance stores the file's absolute path in the
 * arguments. onCreateView builds a bare ImageView that fills its parent and scales the picture to
 * fit inside it, keeping its shape. onViewCreated reads the path back, decodes the whole file into
 * a bitmap and sets it.
 */
package gallery

import android.graphics.BitmapFactory
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.fragment.app.Fragment
import app.imaging.Logger2
import java.io.File

/** One page of the gallery: a single photo, fitted to the screen. */
class PhotoPageFragment : Fragment() {

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View = ImageView(inflater.context).apply {
        layoutParams = ViewGroup.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT
        )
        scaleType = ImageView.ScaleType.FIT_CENTER
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // With no path argument the page stays an empty ImageView.
        val path = arguments?.getString(FILE_PATH) ?: return
        // The file name, not the full path, is what accessibility services read out.
        view.contentDescription = File(path).name
        // decodeFile returns null when the file is missing or not a decodable image; setting a
        // null bitmap just leaves the page blank.
        val bitmap = BitmapFactory.decodeFile(path)
        Logger2.error("gallery", "gallery page = $path, decoded = ${bitmap != null}")
        (view as ImageView).setImageBitmap(bitmap)
    }

    companion object {
        /**
         * The argument key shared by newInstance and onViewCreated.
         */
        private const val FILE_PATH = "file_path"

        fun newInstance(file: File): Fragment = PhotoPageFragment().apply {
            arguments = Bundle().apply { putString(FILE_PATH, file.absolutePath) }
        }
    }
}
