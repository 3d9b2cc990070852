/*
 * Copies images that come from a camera or content Uris into JPEG files in the app's external
 * files directory, upright and scaled down. Each decode method follows the same order. It gets a
 * file path for the Uri and reads the rotation with getExifRotation. It then decodes only the
 * bounds to size an Options object, decodes the pixels from a second stream, and calls
 * rotateBitmap. Finally saveBitmap writes the file and the bitmap is recycled. The only shared
 * state is the resolver, whose possibly null path is used only to read EXIF data.
 */
package app.imaging

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.media.ExifInterface
import android.net.Uri
import android.provider.MediaStore
import android.text.TextUtils
import java.io.BufferedOutputStream
import java.io.File
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.IOException
import kotlin.math.ln
import kotlin.math.max
import kotlin.math.pow

class CameraImageHelper(private val ctx: Context) {

    /**
     * Turns Uris into file paths for ExifInterface. A null result only turns off the EXIF
     * fallback, because pixels are always read through the content resolver.
     */
    private val pathResolver = UriPathResolver(ctx)

    /* ========================= SAMPLE ========================= */

    fun buildSampleOptions(
        o: BitmapFactory.Options,
        doubleSampleSize: Boolean
    ): BitmapFactory.Options {

        // Builds full-decode options from the bounds in o, so o must come from an
        // inJustDecodeBounds pass.
        val options = BitmapFactory.Options()
        val requiredSize = 2048.0f

        if (o.outHeight > requiredSize || o.outWidth > requiredSize) {
            // Rounds log2(max side / 2048) to the nearest whole number. For 4000x3000:
            // ln(0.512)/ln(0.5) ≈ 0.97, which rounds to 1, so scale = 2 and doubled = 4, giving
            // about 1000x750. For 2100 px: ≈ 0.04, which rounds to 0, so scale = 1 and doubled =
            // 2.
            var scale = Math.round(
                ln(requiredSize / max(o.outWidth, o.outHeight).toDouble()) /
                        ln(0.5)
            ).toInt().toDouble()

            scale = 2.0.pow(scale)
            // Doubling is applied only inside this branch. An image of 2048 px or less keeps the
            // default sample size even when doubleSampleSize is true. A failed bounds pass leaves
            // dimensions that are not above 2048, so the image is decoded unsampled.
            options.inSampleSize =
                if (doubleSampleSize) (scale * 2).toInt() else scale.toInt()
        }

        options.inJustDecodeBounds = false
        options.inPurgeable = true
        // A 16 KB scratch buffer is reused by the decoder during this decode.
        options.inTempStorage = ByteArray(16 * 1024)

        return options
    }

    fun buildDecodeOptions(
        o: BitmapFactory.Options,
        doubleSampleSize: Boolean
    ): BitmapFactory.Options {

        // Gives the same result as buildSampleOptions for the same input, so the single and batch
        // paths size images identically.
        val options = BitmapFactory.Options()
        val requiredSize = 2048.0f

        if (o.outHeight > requiredSize || o.outWidth > requiredSize) {
            var scale = Math.round(
                ln(requiredSize / max(o.outWidth, o.outHeight).toDouble()) /
                        ln(0.5)
            ).toInt().toDouble()

            scale = 2.0.pow(scale)
            options.inSampleSize =
                if (doubleSampleSize) (scale * 2).toInt() else scale.toInt()
        }

        options.inJustDecodeBounds = false
        options.inPurgeable = true
        options.inTempStorage = ByteArray(16 * 1024)

        return options
    }

    /* ========================= EXIF ========================= */

    fun getExifRotation(
        context: Context,
        filepath: String,
        imageUri: Uri
    ): Int {

        // Stays 0 when neither source yields a rotation. Callers treat 0 as "no rotation needed".
        var rotation = 0

        try {
            val columns = arrayOf(
                MediaStore.Images.Media.DATA,
                MediaStore.Images.Media._ID,
                MediaStore.Images.Media.ORIENTATION
            )

            // Any failure here is swallowed by the outer catch and leaves rotation at 0. This
            // covers a context that is not an Activity, a null cursor or a missing column, and the
            // EXIF path is tried next.
            val cursor = (context as Activity)
                .contentResolver
                .query(imageUri, columns, null, null, null)!!

            val orientationIdx =
                cursor.getColumnIndexOrThrow(MediaStore.Images.Media.ORIENTATION)

            // Only the first row is read. A null or non-numeric ORIENTATION value is ignored,
            // leaving 0.
            if (cursor.moveToFirst()) {
                val orientation = cursor.getString(orientationIdx)
                try {
                    rotation =
                        orientation!!.toInt()
                } catch (_: Exception) {}
            }
            cursor.close()

        } catch (_: Exception) {}

        // A positive MediaStore value wins, and EXIF is read only when MediaStore gave 0 or
        // nothing.
        if (rotation > 0) return rotation

        val exif = try {
            ExifInterface(filepath)
        } catch (e: Exception) {
            e.printStackTrace()
            null
        }

        // Only the three pure rotation tags map to degrees. Mirrored or transposed orientations,
        // and a missing tag (defaulted to NORMAL), return 0.
        exif?.let {
            when (
                it.getAttributeInt(
                    ExifInterface.TAG_ORIENTATION,
                    ExifInterface.ORIENTATION_NORMAL
                )
            ) {
                ExifInterface.ORIENTATION_ROTATE_90 -> rotation = 90
                ExifInterface.ORIENTATION_ROTATE_180 -> rotation = 180
                ExifInterface.ORIENTATION_ROTATE_270 -> rotation = 270
            }
        }

        return rotation
    }

    /* ========================= DECODE METHODS ========================= */

    fun decodeCameraImage(
        context: Context,
        data: Intent?,
        picPath: String
    ): String {

        // Stays empty if any step throws, including a null bitmap reaching saveBitmap.
        var result = ""

        try {
            val imageUri: Uri

            // An intent carrying a data string takes priority. Otherwise picPath is treated as a
            // local file through a file: Uri.
            if (data != null && !TextUtils.isEmpty(data.dataString)) {
                val path = data.dataString
                Logger2.error("TAG", "Camera path0$path")
                imageUri = Uri.parse(path)
                Logger2.error("TAG", "Camera path uri$imageUri")
            } else {
                imageUri = Uri.parse("file:$picPath")
            }

            val resolvedPath = pathResolver.resolve(ctx, imageUri)
            Logger2.error("TAG", "Camera path$resolvedPath")
            Logger2.error("TAG", "Camera path uri$imageUri")

            // A null resolved path reads no EXIF (rotation 0 unless MediaStore gives one); the
            // image itself is read from the Uri's stream.
            val degrees = getExifRotation(ctx, resolvedPath ?: "", imageUri)
            Logger2.error("TAG", "Camera degrees$degrees")

            // The first pass only fills outWidth and outHeight without allocating pixels.
            val optsOnly =
                BitmapFactory.Options().apply { inJustDecodeBounds = true }

            val input = ctx.contentResolver.openInputStream(imageUri)
            BitmapFactory.decodeStream(input, null, optsOnly)

            Logger2.error("TAG", "Camera path uri$imageUri")

            val options = buildSampleOptions(optsOnly, true)
            // A second stream is opened because the bounds pass has already consumed the first
            // one.
            val decodeInput = ctx.contentResolver.openInputStream(imageUri)

            var bitmap = BitmapFactory.decodeStream(decodeInput, null, options)

            // rotateBitmap recycles the unrotated bitmap when it makes a new one, so only the
            // returned bitmap is used afterwards.
            if (degrees > 0) {
                bitmap = rotateBitmap(bitmap, degrees)
            }

            // The fixed name R_1.jpg means each call overwrites the previous output.
            // decodeCameraImages also writes R_1.jpg for its second Uri.
            result = saveBitmap(
                bitmap,
                "${context.getExternalFilesDir(null)}",
                "R_1.jpg",
                100
            )

            // Recycling is safe here because saveBitmap has already compressed the pixels to disk.
            bitmap?.recycle()

            input?.close()
            decodeInput?.close()

        } catch (e: Exception) {
            e.printStackTrace()
            Logger2.error("TAG", "Camera exception$e")
        }

        return result
    }

    fun decodeCameraImages(
        context: Context,
        data: Intent?,
        picPath: String,
        uriArray: ArrayList<Uri>
    ): ArrayList<String> {

        // Holds one saved path per Uri, in input order.
        val finalImageArray = ArrayList<String>()

        try {
            var index = 0

            // An exception on any Uri ends the loop. The list then holds only the paths saved
            // before it.
            for (img_uri in uriArray) {

                val path = pathResolver.resolve(ctx, img_uri)
                Logger2.error("TAG", "Camera path$path")

                val degrees = getExifRotation(ctx, path ?: "", img_uri)
                Logger2.error("TAG", "Camera degrees$degrees")

                val optsOnly =
                    BitmapFactory.Options().apply { inJustDecodeBounds = true }

                val input = ctx.contentResolver.openInputStream(img_uri)
                BitmapFactory.decodeStream(input, null, optsOnly)

                Logger2.error("TAG", "Camera path uri$img_uri")

                val options = buildDecodeOptions(optsOnly, true)
                val decodeInput = ctx.contentResolver.openInputStream(img_uri)

                var bitmap = BitmapFactory.decodeStream(decodeInput, null, options)

                if (degrees > 0) {
                    bitmap = rotateBitmap(bitmap, degrees)
                }

                // Names follow the loop position, so the first Uri becomes R_0.jpg, the next
                // R_1.jpg, and so on.
                val storedPath = saveBitmap(
                    bitmap,
                    "${context.getExternalFilesDir(null)}",
                    "R_$index.jpg",
                    100
                )

                bitmap?.recycle()

                finalImageArray.add(storedPath)

                input?.close()
                decodeInput?.close()

                index++
            }

        } catch (e: Exception) {
            e.printStackTrace()
            Logger2.error("TAG", "Camera exception$e")
        }

        return finalImageArray
    }

    fun decodeCameraImageAt(
        context: Context,
        data: Intent?,
        picPath: String,
        index: String
    ): String {

        // Follows the same Uri choice and steps as decodeCameraImage. The only difference is that
        // the file name comes from the index string, e.g. "3" gives R_3.jpg.
        var result = ""

        try {
            val imageUri: Uri

            if (data != null && !TextUtils.isEmpty(data.dataString)) {
                val path = data.dataString
                Logger2.error("TAG", "Camera path0$path")
                imageUri = Uri.parse(path)
                Logger2.error("TAG", "Camera path uri$imageUri")
            } else {
                imageUri = Uri.parse("file:$picPath")
            }

            val resolvedPath = pathResolver.resolve(ctx, imageUri)
            Logger2.error("TAG", "Camera path$resolvedPath")
            Logger2.error("TAG", "Camera path uri$imageUri")

            val degrees = getExifRotation(ctx, resolvedPath ?: "", imageUri)
            Logger2.error("TAG", "Camera degrees$degrees")

            val optsOnly =
                BitmapFactory.Options().apply { inJustDecodeBounds = true }

            val input = ctx.contentResolver.openInputStream(imageUri)
            BitmapFactory.decodeStream(input, null, optsOnly)

            Logger2.error("TAG", "Camera path uri$imageUri")

            val options = buildSampleOptions(optsOnly, true)
            val decodeInput = ctx.contentResolver.openInputStream(imageUri)

            var bitmap = BitmapFactory.decodeStream(decodeInput, null, options)

            if (degrees > 0) {
                bitmap = rotateBitmap(bitmap, degrees)
            }

            result = saveBitmap(
                bitmap,
                "${context.getExternalFilesDir(null)}",
                "R_$index.jpg",
                100
            )

            bitmap?.recycle()

            input?.close()
            decodeInput?.close()

        } catch (e: Exception) {
            e.printStackTrace()
            Logger2.error("TAG", "Camera exception$e")
        }

        return result
    }

    fun decodeImageUri(
        context: Context,
        data: Intent?,
        imageUri: Uri,
        index: String
    ): String {

        var result = ""

        try {
            // The Uri is used as given, with no intent or fallback path to choose from.
            val resolvedPath = pathResolver.resolve(ctx, imageUri)
            Logger2.error("TAG", "Camera path$resolvedPath")
            Logger2.error("TAG", "Camera path uri$imageUri")

            val degrees = getExifRotation(ctx, resolvedPath ?: "", imageUri)
            Logger2.error("TAG", "Camera degrees$degrees")

            val optsOnly =
                BitmapFactory.Options().apply { inJustDecodeBounds = true }

            val input = ctx.contentResolver.openInputStream(imageUri)
            BitmapFactory.decodeStream(input, null, optsOnly)

            Logger2.error("TAG", "Camera path uri$imageUri")

            val options = buildSampleOptions(optsOnly, true)
            val decodeInput = ctx.contentResolver.openInputStream(imageUri)

            var bitmap = BitmapFactory.decodeStream(decodeInput, null, options)

            if (degrees > 0) {
                bitmap = rotateBitmap(bitmap, degrees)
            }

            // Reusing an index overwrites the earlier file of that name.
            result = saveBitmap(
                bitmap,
                "${context.getExternalFilesDir(null)}",
                "R_$index.jpg",
                100
            )

            bitmap?.recycle()

            input?.close()
            decodeInput?.close()

        } catch (e: Exception) {
            e.printStackTrace()
            Logger2.error("TAG", "Camera exception$e")
        }

        return result
    }

    /* ========================= ROTATE ========================= */

    fun rotateBitmap(source: Bitmap?, angle: Int): Bitmap? {
        // Returning the same instance for 0 or null lets callers assign the result without
        // checking.
        if (angle == 0 || source == null) return source

        val matrix = Matrix()
        // Rotating about the centre and passing the whole source lets createBitmap size the output
        // to the rotated bounds. A 4000x3000 image rotated 90 becomes 3000x4000.
        matrix.setRotate(
            angle.toFloat(),
            source.width / 2f,
            source.height / 2f
        )

        return try {
            val rotated =
                Bitmap.createBitmap(
                    source,
                    0,
                    0,
                    source.width,
                    source.height,
                    matrix,
                    true
                )

            // createBitmap can return the source itself. It is recycled only when a distinct
            // bitmap was produced, so the result is never a recycled bitmap.
            if (source != rotated) {
                source.recycle()
            }
            rotated

        } catch (ex: OutOfMemoryError) {
            ex.printStackTrace()
            // When memory runs out, the unrotated, still valid source is returned instead of
            // failing the whole decode.
            source
        }
    }

    /* ========================= SAVE ========================= */

    fun saveBitmap(
        bm: Bitmap?,
        strPath: String,
        fileName: String,
        qualOrg: Int
    ): String {

        try {
            val fileDir = File(strPath)
            Logger2.error("TAG", "Camera path 000")

            // Creates the directory chain if it is missing. The mkdirs result is not checked, and
            // a failure surfaces as FileNotFoundException below.
            if (!fileDir.isDirectory) {
                Logger2.error("TAG", "Camera path 00011")
                fileDir.mkdirs()
                Logger2.error("TAG", "Camera path 00022")
            }
            Logger2.error("TAG", "Camera path 00033")

            val file = File(strPath, fileName)
            val fos = BufferedOutputStream(FileOutputStream(file))

            // A null bitmap throws NullPointerException, which these catches do not handle. It
            // propagates to the calling decode method, whose result then stays empty.
            bm!!.compress(
                Bitmap.CompressFormat.JPEG,
                qualOrg,
                fos
            )

            fos.close()

        } catch (e: FileNotFoundException) {
            e.printStackTrace()
        } catch (e: IOException) {
            e.printStackTrace()
        }

        Logger2.error("TAG", "Camera path 00033 $strPath/$fileName")
        // The joined path is returned even when writing failed with an I/O exception caught above.
        return "$strPath/$fileName"
    }
}
