package app.imaging

import android.content.ContentResolver
import android.content.Context
import android.net.Uri
import android.provider.MediaStore

/** Turns the Uri of an image (file: or a MediaStore content:) into the path of its file. */
class UriPathResolver(@Suppress("UNUSED_PARAMETER") ctx: Context) {

    /** The file path, or null when the provider does not tell it. */
    fun resolve(context: Context, uri: Uri): String? {
        if (ContentResolver.SCHEME_CONTENT != uri.scheme) {
            // file: and bare paths
            return uri.path
        }
        try {
            context.contentResolver.query(uri, arrayOf(MediaStore.MediaColumns.DATA), null, null, null)
                ?.use { cursor ->
                    val index = cursor.getColumnIndex(MediaStore.MediaColumns.DATA)
                    if (index >= 0 && cursor.moveToFirst()) {
                        return cursor.getString(index)
                    }
                }
        } catch (e: Exception) {
            Logger2.error("TAG", "UriPathResolver $uri : $e")
        }
        return null
    }
}
