/*
 * Shows the photos in the app's external PhotosM directory in a ViewPager2, newest first, and
 * deletes the one on screen after the user confirms. onViewCreated gives the pager an empty list,
 * then a coroutine loads and sorts the files, hands them to the adapter and completes hasPhotos,
 * which enables the delete button. A delete removes the file and its list entry, clears a matching
 * flag in the "gtmspref" preferences and drops the view-model record at the mirrored index. It
 * pops back when nothing is left. A back-press callback registered in onCreate and removed in
 * onDestroyView blocks system back while this fragment is active.
 */
package jalritia.gtms.mobile.fragments

import android.content.Context
import android.content.SharedPreferences
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import androidx.activity.OnBackPressedCallback
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.activityViewModels
import androidx.lifecycle.lifecycleScope
import androidx.navigation.Navigation
import androidx.navigation.fragment.navArgs
import androidx.viewpager2.adapter.FragmentStateAdapter
import androidx.viewpager2.widget.ViewPager2
import camera.CameraViewModel
import camera.UiUtils
import gallery.GalleryFragmentArgs
import gallery.PhotoPageFragment
import jalritia.gtms.mobile.R
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.launch
import app.imaging.Logger2
import java.io.File
import java.util.Arrays

class GalleryFragment : Fragment() {

    /**
     * Assigned in onCreate and removed in onDestroyView, so onDestroyView relies on onCreate
     * having run first.
     */
    private lateinit var callback: OnBackPressedCallback
    private var spareList: MutableList<File> = mutableListOf()
    private var photos: MutableList<File> = mutableListOf()
    /**
     * Mirrors the view model's selectedPosition; deleteMedia steps it back and publishes it again.
     */
    private var currentPosition = 0

    // Completed once the photo list is loaded; tells whether there is anything to delete
    private var hasPhotos = CompletableDeferred<Boolean>()

    private val args: GalleryFragmentArgs by navArgs()


    private fun deleteMedia(mediaFile: File, view: View, prefs: SharedPreferences) {
        mediaFile.delete()

        // This local shadows the field of the same name and holds the page on screen, not the view
        // model's selection.
        var currentPosition = view.findViewById<ViewPager2>(R.id.photo_view_pager).currentItem
        // With five photos and the pager on item 1, maxPosition is 4 and realPosition is 3.
        var maxPosition = photos.size - 1
        // Photos are listed newest first, records in the view model oldest first
        var realPosition = maxPosition - currentPosition

        Logger2.error("gallery", "gallery delete currentPosition = " + currentPosition)
        Logger2.error("gallery", "gallery delete maxPosition = " + maxPosition)
        Logger2.error("gallery", "gallery delete realPosition = " + realPosition)
        Logger2.error("gallery", "gallery delete path = " + viewModel.recordAt(realPosition)?.path())
        Logger2.error("gallery", "gallery delete position = " + viewModel.recordAt(realPosition)?.key())
        Logger2.error("gallery", "gallery currentPositionPosition = " + photos[currentPosition])

        // After loading, the adapter holds this same list object, so this removal also shrinks the
        // pager once it is notified below.
        photos.removeAt(view.findViewById<ViewPager2>(R.id.photo_view_pager).currentItem)

        view.findViewById<ViewPager2>(R.id.photo_view_pager).adapter?.notifyDataSetChanged()

        // Only keys "0" to "5" clear the flag of the same name; a record with any other key, or
        // none, leaves the preferences unchanged, and commit writes synchronously.
        var editor = prefs.edit()
        if("0" == viewModel.recordAt(realPosition)?.key()){
            editor.putBoolean("0", false)
        }
        if("1" == viewModel.recordAt(realPosition)?.key()){
            editor.putBoolean("1", false)
        }
        if("2" == viewModel.recordAt(realPosition)?.key()){
            editor.putBoolean("2", false)
        }
        if("3" == viewModel.recordAt(realPosition)?.key()){
            editor.putBoolean("3", false)
        }
        if("4" == viewModel.recordAt(realPosition)?.key()){
            editor.putBoolean("4", false)
        }
        if("5" == viewModel.recordAt(realPosition)?.key()){
            editor.putBoolean("5", false)
        }
        editor.commit()


        // The key checks above read this record before it is deleted here.
        viewModel.recordAt(realPosition)?.let { viewModel.deleteRecord(it) }


        // Once the last photo is gone there is nothing to page through, so the gallery closes
        // itself.
        if (photos.isEmpty()) {
            Navigation.findNavController(requireActivity(), R.id.fragment_container)
                .popBackStack()
        }

        // Steps the selection back one page without going below zero, so 3 becomes 2 and 0 stays
        // 0.
        if (this.currentPosition > 0){
            --this.currentPosition
        }
        viewModel.updateCurrentPosition(this.currentPosition)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Suspends until the loader below completes hasPhotos, so the button keeps its layout
        // state until the list is known.
        lifecycleScope.launch {
            val deleteButton = view.findViewById<ImageButton>(R.id.delete_button)
            deleteButton.isEnabled = hasPhotos.await()
        }

        val pager = view.findViewById<ViewPager2>(R.id.photo_view_pager)
        // Keeps two pages on each side of the current one alive.
        pager.offscreenPageLimit = 2
        // The adapter starts on the still-empty list; the loader swaps in the real one.
        pager.adapter = MediaPagerAdapter(childFragmentManager, photos)



        lifecycleScope.launch {
            // listFiles gives null when the directory is missing or unreadable, which becomes an
            // empty array and thus an empty gallery.
            photos = sortByModified(File(context?.getExternalFilesDir(null).toString() + "/PhotosM").listFiles() ?: arrayOf())
                .toMutableList()

            photos.forEach { content ->
                Logger2.error("photoList", "photoList lastModified = " + content.lastModified())
            }



            Logger2.error("photoList", "photoList size = " + photos.size)
            // photos was just reassigned, so the adapter must be handed the new list object.
            view.findViewById<ViewPager2>(R.id.photo_view_pager).adapter?.let {
                (it as MediaPagerAdapter).updatePhotos(photos)
            }

            // Completes the deferred that the delete-button coroutine above is waiting on.
            hasPhotos.complete(photos.isNotEmpty())
        }

        // Cutout insets are applied only on API 28 (P) and later.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            val safeArea = view.findViewById<View>(R.id.cutout_safe_area)
            UiUtils.applyCutoutInsets(safeArea)
        }



        view.findViewById<ImageButton>(R.id.back_button).setOnClickListener {
            Navigation.findNavController(requireActivity(), R.id.fragment_container)
                .popBackStack()
        }


        val prefs = requireActivity().getSharedPreferences("gtmspref", Context.MODE_PRIVATE)
        view.findViewById<ImageButton>(R.id.delete_button).setOnClickListener {
            // getOrNull keeps the dialog from opening when no photo sits at the pager position,
            // for example before loading finishes.
            photos.getOrNull(view.findViewById<ViewPager2>(R.id.photo_view_pager).currentItem)?.let { mediaFile ->
                AlertDialog.Builder(view.context, android.R.style.Theme_Material_Dialog)
                    .setTitle(getString(R.string.delete_title))
                    .setMessage(getString(R.string.delete_dialog))
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .setPositiveButton(android.R.string.ok) { _, _ ->
                        deleteMedia(mediaFile, view, prefs)
                    }
                    .setNegativeButton(android.R.string.cancel, null)
                    .create().apply {
                        UiUtils.show(this)
                    }
            }
        }
    }


    /**
     * Builds one PhotoPageFragment per file and keeps pages keyed by file name across list
     * changes.
     */
    inner class MediaPagerAdapter(fm: FragmentManager, photoList: MutableList<File>)
        : FragmentStateAdapter(fm, this@GalleryFragment.lifecycle) {
        private var mediaFiles = photoList
        /**
         * These IDs are computed from the current list on each read, so they follow updatePhotos
         * and removals.
         */
        private val itemIds get() = mediaFiles.map { it.name.hashCode().toLong() }

        override fun getItemCount(): Int = mediaFiles.size
        /**
         * Item IDs are derived from file names, so containsItem can tell which saved pages still
         * match a file in the current list.
         */
        override fun getItemId(position: Int): Long = mediaFiles[position].name.hashCode().toLong()

        override fun containsItem(itemId: Long): Boolean = this@MediaPagerAdapter.itemIds.contains(itemId)

        override fun createFragment(position: Int): Fragment =
            PhotoPageFragment.newInstance(this@MediaPagerAdapter.mediaFiles[position])


        /**
         * Replaces the backing list and rebinds every page.
         */
        fun updatePhotos(photoList: MutableList<File>) {
            this.mediaFiles = photoList
            notifyDataSetChanged()
        }
    }

    // Newest first, comparing the modification times as text
    fun sortByModified(files: Array<File>) : Array<File> {
        // Sorts the given array in place and returns it; comparing f2 before f1 gives descending
        // order, so "1800" comes before "1700".
        Arrays.sort(files,
            { f1, f2 ->
                "${f2.lastModified()}".compareTo("${f1.lastModified()}")
            })
        return files
    }



    /**
     * Activity-scoped, so the selection and records are shared with other fragments of the same
     * activity.
     */
    private val viewModel: CameraViewModel by activityViewModels()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)


        // Observed with the fragment as owner, so updates stop once the fragment is destroyed.
        viewModel.selectedPosition.observe(this) { item ->
            Logger2.error("current", "current = " + item)
            currentPosition = item
        }
        callback = backPressCallback()

        // Tied to this fragment's lifecycle, so the dispatcher uses the callback only while the
        // fragment is started.
        requireActivity().onBackPressedDispatcher.apply {
            addCallback(this@GalleryFragment, callback)
        }
}

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View = inflater.inflate(R.layout.fragment_gallery, container, false)


    override fun onDestroyView() {
        super.onDestroyView()

        // Unregisters the blocker so back navigation works again once the view is gone.
        callback.remove()
    }

}
