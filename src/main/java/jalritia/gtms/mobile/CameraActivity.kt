/*
 * Runs the camera screen and returns the photos taken to the caller as a JSON string. On creation
 * it deletes the PhotosM folder, passes an optional "max" extra to CameraViewModel, resets the
 * position to 0 and observes its LiveData. When the finished LiveData emits, the result is built
 * and the activity closes. A back press builds the same payload. The payload holds "result",
 * "startPosition" and a "data" array of path and name objects.
 */
package jalritia.gtms.mobile

import android.content.Intent
import android.os.Build
import android.os.Bundle
import androidx.activity.viewModels
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import androidx.fragment.app.FragmentContainerView
import camera.CameraViewModel
import camera.PhotoRecord
import app.imaging.Logger2
import org.json.JSONArray
import org.json.JSONObject
import java.io.File

class CameraActivity : AppCompatActivity() {
    private val viewModel: CameraViewModel by viewModels()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_camera)
        // Removes PhotosM and everything under it before the camera starts.
        deleteRecursively(File("${getExternalFilesDir(null)}/PhotosM"))
        // The "max" extra arrives as a string and is parsed to Int; when it is absent, setMax is
        // not called here.
        val max = intent.getStringExtra("max")
        Logger2.error("max", "max = $max")
        max?.let {
            viewModel.setMax(max.toInt())
        }
        viewModel.setPosition(0)
        viewModel.currentPosition().observe(this, this::logCurrent)
        // Any emitted value, true or false, ends the activity through finishWithResult.
        viewModel.finished().observe(this, this::onFinishChanged)
        viewModel.photosLiveData().observe(this, this::logLastItemInfo)
    }

    override fun onResume() {
        super.onResume()
        val container = findViewById<FragmentContainerView>(R.id.fragment_container)
        // Posted on the container's message queue, so the system bars are hidden again 500 ms
        // after every resume.
        container.postDelayed({
            configureWindowInsets()
        }, 500)
    }

    private fun logCurrent(current: Int?) {
        Logger2.error("current", "current = $current")
    }

    private fun onFinishChanged(current: Boolean?) {
        Logger2.error("current", "current finish = $current")
        finishWithResult()
    }

    private fun logLastItemInfo(photos: ArrayList<PhotoRecord>?) {
        if (!photos.isNullOrEmpty()) {

            Logger2.error("position", "position obsever = ${photos[photos.size - 1]?.name() ?: 0}")
            Logger2.error("path", "path obsever = ${photos[photos.size - 1]?.path() ?: 0}")
        }
    }

    private fun configureWindowInsets() {
        // Lets content draw behind the system bars, which are then hidden and come back only
        // briefly after a swipe.
        WindowCompat.setDecorFitsSystemWindows(window, false)
        val container = findViewById<FragmentContainerView>(R.id.fragment_container)
        val controller = WindowInsetsControllerCompat(window, container)
        controller.run {
            hide(WindowInsetsCompat.Type.systemBars())
            systemBarsBehavior =
                    WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
        }
    }

    /**
     * Depth-first: children are deleted before their directory, and the first child that fails
     * makes it return false and leaves the rest in place.
     */
    fun deleteRecursively(file: File?): Boolean {
        if (file != null && file.isDirectory) {
            val entries = file.list()
            for (entry in entries) {
                val entryFile = File(file, entry)
                if (!deleteRecursively(entryFile))
                    return false
            }
        }
        return file!!.delete()
    }

    fun finishWithResult() {
        val intent = Intent()
        val array = JSONArray()
        viewModel.photos()?.let {
            for (item in it) {
                val obj = JSONObject()
                obj.put("path", item.path())
                // ".jpg" is appended to the record's name, while its path is passed unchanged.
                obj.put("name", "${item.name()}.jpg")
                array.put(obj)
            }
        }
        val obj = JSONObject()
        obj.put("result", "OK")
        // Counts from SLOTS: if SLOTS were 10 and the start position 7, this gives 3, and a null
        // start position gives 0.
        obj.put("startPosition", CameraViewModel.SLOTS - (viewModel.startPosition() ?: CameraViewModel.SLOTS))
        obj.put("data", array)
        intent.putExtra("data", obj.toString())
        setResult(RESULT_OK, intent);
        Logger2.error("CameraAct", "CameraAct onDestroy")
        finishAfterTransition()
    }

    override fun onBackPressed() {
        val intent = Intent()
        val array = JSONArray()
        viewModel.photos()?.let {
            for (item in it) {
                val obj = JSONObject()
                obj.put("path", item.path())
                obj.put("name", "${item.name()}.jpg")
                array.put(obj)
            }
        }
        val obj = JSONObject()
        obj.put("result", "OK")
        obj.put("startPosition", CameraViewModel.SLOTS - (viewModel.startPosition() ?: CameraViewModel.SLOTS))
        obj.put("data", array)
        intent.putExtra("data", obj.toString())
        setResult(RESULT_OK, intent);
        Logger2.error("CameraAct", "CameraAct onBackPressed")
        // Only on Android 10 does back close through finishAfterTransition; other versions use the
        // default back handling, and the result set above applies either way.
        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.Q) {
            finishAfterTransition()
        } else {
            super.onBackPressed()
        }
    }

}
