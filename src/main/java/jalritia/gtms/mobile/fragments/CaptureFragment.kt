package jalritia.gtms.mobile.fragments

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.os.Bundle
import android.provider.MediaStore
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageButton
import android.widget.TextView
import android.widget.Toast
import androidx.core.content.FileProvider
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import androidx.navigation.Navigation
import app.imaging.CameraImageHelper
import app.imaging.Logger2
import camera.CameraViewModel
import camera.PhotoRecord
import gallery.GalleryFragmentArgs
import jalritia.gtms.mobile.R
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * The camera graph's start screen. Each shot is taken by the device camera (the system capture
 * screen, writing into a file shared through the app's FileProvider); the photo is then decoded,
 * turned upright by its EXIF and saved into PhotosM. It takes the first free slot "0".."max-1",
 * whose gtmspref flag is set, and its record is added to the view model. "완료" ends the session.
 */
class CaptureFragment : Fragment() {

    private val viewModel: CameraViewModel by activityViewModels()
    private lateinit var prefs: SharedPreferences

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        prefs = requireActivity().getSharedPreferences("gtmspref", Context.MODE_PRIVATE)
        // A new session starts with an empty PhotosM (CameraActivity clears it), so every slot is free
        if (savedInstanceState == null && viewModel.photos().isNullOrEmpty()) {
            val editor = prefs.edit()
            for (slot in 0 until CameraViewModel.SLOTS) {
                editor.putBoolean("$slot", false)
            }
            editor.commit()
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View = inflater.inflate(R.layout.fragment_capture, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        photoDir().mkdirs()

        val galleryButton = view.findViewById<ImageButton>(R.id.gallery_button)
        val count = view.findViewById<TextView>(R.id.capture_count)
        viewModel.photosLiveData().observe(viewLifecycleOwner) { photos ->
            galleryButton.isEnabled = photos.isNotEmpty()
            count.text = getString(R.string.camera_count, photos.size, viewModel.max())
        }

        view.findViewById<ImageButton>(R.id.capture_button).setOnClickListener {
            takePhoto()
        }
        galleryButton.setOnClickListener {
            Navigation.findNavController(requireActivity(), R.id.fragment_container)
                .navigate(R.id.action_capture_to_gallery, GalleryFragmentArgs(photoDir().absolutePath).toBundle())
        }
        view.findViewById<Button>(R.id.done_button).setOnClickListener {
            viewModel.finish()
        }
    }

    private fun takePhoto() {
        if (freeSlot() == null) {
            Toast.makeText(requireContext(), getString(R.string.camera_max_reached, viewModel.max()), Toast.LENGTH_SHORT).show()
            return
        }
        if (requireContext().checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            // An app that declares CAMERA may call the camera app only with it granted (SecurityException)
            requestPermissions(arrayOf(Manifest.permission.CAMERA), REQUEST_PERMISSION)
            return
        }
        val shot = shotFile()
        shot.delete()
        val uri = FileProvider.getUriForFile(requireContext(), "${requireContext().packageName}.fileprovider", shot)
        val intent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
            .putExtra(MediaStore.EXTRA_OUTPUT, uri)
            .addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION or Intent.FLAG_GRANT_READ_URI_PERMISSION)
        startActivityForResult(intent, REQUEST_CAPTURE)
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode == REQUEST_PERMISSION && grantResults.firstOrNull() == PackageManager.PERMISSION_GRANTED) {
            takePhoto()
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode != REQUEST_CAPTURE) {
            super.onActivityResult(requestCode, resultCode, data)
            return
        }
        val shot = shotFile()
        val slot = freeSlot()
        if (resultCode != Activity.RESULT_OK || slot == null) {
            shot.delete()
            return
        }
        // The photo is in the shared file; a camera that ignored it returns the photo's Uri instead
        val saved = CameraImageHelper(requireActivity())
            .decodeCameraImageAt(requireActivity(), if (shot.length() > 0) null else data, shot.absolutePath, "$slot")
        shot.delete()
        if (saved.isEmpty()) {
            Toast.makeText(requireContext(), R.string.camera_save_failed, Toast.LENGTH_SHORT).show()
            return
        }

        photoDir().mkdirs()
        val name = SimpleDateFormat("yyyyMMdd_HHmmss_SSS", Locale.KOREA).format(Date())
        val photo = File(photoDir(), "$name.jpg")
        File(saved).renameTo(photo)
        // The gallery lists newest first by modification time, the records oldest first: keep the
        // times in shooting order even when two shots fall in the same clock tick
        viewModel.photos()?.lastOrNull()?.let { last ->
            val previous = File(last.path()).lastModified()
            if (photo.lastModified() <= previous) {
                photo.setLastModified(previous + 1000)
            }
        }
        Logger2.error("capture", "capture slot = $slot, path = ${photo.absolutePath}")

        prefs.edit().putBoolean("$slot", true).commit()
        viewModel.addRecord(PhotoRecord("$slot", name, photo.absolutePath))
        viewModel.updateCurrentPosition(viewModel.photos()?.size ?: 0)
    }

    /** The first slot below the limit whose flag is not set, or null when all are taken. */
    private fun freeSlot(): Int? =
        (0 until viewModel.max()).firstOrNull { !prefs.getBoolean("$it", false) }

    private fun photoDir() = File("${requireContext().getExternalFilesDir(null)}/PhotosM")

    /** Where the camera writes the shot; outside PhotosM, so the gallery never lists it. */
    private fun shotFile() = File(requireContext().getExternalFilesDir(null), "camera_shot.jpg")

    companion object {
        private const val REQUEST_CAPTURE = 7001
        private const val REQUEST_PERMISSION = 7002
    }
}
