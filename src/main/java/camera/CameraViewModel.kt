package camera

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel

/**
 * Shared by CameraActivity and its fragments: the photos taken (oldest first), the photo count
 * ("position"), the limit, and the end of the session.
 */
class CameraViewModel : ViewModel() {

    // The six slots "0".."5" are the most a session can hold
    private var max = SLOTS

    // The limit the caller gave; null when it gave none
    private var start: Int? = null

    private val position = MutableLiveData<Int>()

    private val records = MutableLiveData<ArrayList<PhotoRecord>>(ArrayList())

    // No initial value: the activity finishes on the first value it receives
    private val finished = MutableLiveData<Boolean>()

    /** The number of photos the caller still has room for; also kept as the start position. */
    fun setMax(max: Int) {
        this.max = max.coerceAtMost(SLOTS)
        start = max
    }

    fun max(): Int = max

    /** The caller's limit as given, or null when none was given. */
    fun startPosition(): Int? = start

    fun setPosition(position: Int) {
        this.position.value = position
    }

    fun updateCurrentPosition(position: Int) {
        this.position.value = position
    }

    /** The number of photos kept so far. */
    fun currentPosition(): LiveData<Int> = position

    val selectedPosition: LiveData<Int>
        get() = position

    fun photosLiveData(): LiveData<ArrayList<PhotoRecord>> = records

    fun photos(): ArrayList<PhotoRecord>? = records.value

    fun recordAt(index: Int): PhotoRecord? = records.value?.getOrNull(index)

    fun addRecord(record: PhotoRecord) {
        val list = records.value ?: ArrayList()
        list.add(record)
        records.value = list
    }

    fun deleteRecord(record: PhotoRecord) {
        val list = records.value ?: return
        list.remove(record)
        records.value = list
    }

    fun finished(): LiveData<Boolean> = finished

    /** Ends the session: CameraActivity returns the photos to its caller. */
    fun finish() {
        finished.value = true
    }

    companion object {
        const val SLOTS = 6
    }
}
