/*
 * Robolectric tests of the media add-on's page calls for camera, video, voice recording, media
 * listing and removal, album copy and image optimizing, all driven through MediaTestHost. call()
 * returns the bridge's direct answer, moved() and capture() follow the screen a call started, and
 * pageGot() returns the javascript: URL the page received for a callback. MediaTestHost.indexed
 * holds the files treated as present in the media store, so a test adds a file there when a scan
 * or listing must find it. Native graphics mode lets real bitmaps be encoded and decoded for the
 * size checks.
 */
package m.client.library.addon.media;

import static m.client.library.addon.media.MediaTestHost.file;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;

import androidx.exifinterface.media.ExifInterface;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Calendar;

import jalritia.gtms.mobile.AppHost;
import m.client.android.library.core.utils.MediaScanner;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MediaPart1Test {

    private MediaTestHost host;

    @Before
    public void openScreen() throws Exception {
        // A new host per test gives each test its own screen.
        host = new MediaTestHost();
    }

    @Test
    public void aPhotoSavedInTheAfternoonIsDatedInTheAfternoon() throws Exception {
        // file() creates the photo under the app's photo folder, and the scanner later reports it.
        File photo = file(host.handler.g_strPhotoForNative + "shots/late.jpg");
        Calendar at = Calendar.getInstance();
        at.set(2024, Calendar.MAY, 2, 15, 30, 0);
        // Calendar.set leaves the current milliseconds in place, so the time is cut to whole
        // seconds. 15:30:00 then yields a saveDate ending in 153000000, an afternoon hour in
        // 24-hour form.
        photo.setLastModified(at.getTimeInMillis() / 1000 * 1000);
        // Added to the indexed set so the scan finds the photo in the media store.
        MediaTestHost.indexed.add(photo);
        // The scanner answers the callback name stored in the screen's parameters under
        // TakePhoto_Callback.
        host.screen.getParameters().putParam("TakePhoto_Callback", "cbLate");
        new MediaScanner(host.screen, photo.getPath(), "PHOTO", host.screen.getWebView());
        // Backslashes are removed so escaped quotes in the answer can be matched plainly.
        String answer = host.pageGot("javascript:WNResponseTakePhoto(cbLate, 'SUCCESS'").replace("\\", "");
        assertTrue(answer, answer.contains("\"saveDate\":\"20240502153000000\""));
    }

    @Test
    public void photoCaptureAnswersWithTheScannedFile() throws Exception {
        String request = "{\"path\":\"/shots/\",\"filename\":\"p1\",\"mediaType\":\"PHOTO\",\"direction\":\"BACK\","
                + "\"overwrite\":\"N\",\"allowEdit\":\"N\",\"saveAlbum\":\"N\",\"callback\":\"cbPhoto\"}";
        // The call answers PROCESSING at once; the result comes later through the callback after
        // the capture screen returns.
        assertEquals("{\"status\":\"PROCESSING\"}", host.call("wn2MediaCamera", "[" + request + "]"));
        // The capture is followed with the given request code and URI key, and the photo is then
        // reported as p1.jpg in the shots folder.
        host.capture(61448, TakePhotoActivity.class, "TakePhoto_URI", true);
        String answer = host.pageGot("javascript:WNResponseTakePhoto(cbPhoto, 'SUCCESS'").replace("\\", "");
        assertTrue(answer, answer.contains(host.handler.g_strPhotoForNative + "shots/p1.jpg"));

        // The legacy call takes folder, callback and file name in that order. This capture's false
        // leads to a FAIL callback.
        host.call("wnTakePhoto", "[\"/shots/\",\"cbLegacy\",\"p2\"]");
        host.capture(61448, TakePhotoActivity.class, "TakePhoto_URI", false);
        assertTrue(host.pageGot("javascript:WNResponseTakePhoto(cbLegacy, 'FAIL'").length() > 0);

        // refused: the /res area, a missing key
        assertEquals("{\"status\":\"FAIL\",\"error\":\"Can't create file or directory in the area!!\"}",
                host.call("wn2MediaCamera", "[" + request.replace("/shots/", "/res/www/") + "]"));
        // Removing only the direction key makes the call fail with the generic message.
        assertEquals("{\"status\":\"FAIL\",\"error\":\"failed.\"}",
                host.call("wn2MediaCamera", "[" + request.replace("\"direction\":\"BACK\",", "") + "]"));
    }

    @Test
    public void videoCaptureAnswersWithTheFile() throws Exception {
        // MOVIE with overwrite Y goes to the video folder and answers through cbMovie directly
        // instead of WNResponseTakePhoto.
        host.call("wn2MediaCamera", "[{\"path\":\"/clips/\",\"filename\":\"m1\",\"mediaType\":\"MOVIE\",\"direction\":\"BACK\","
                + "\"overwrite\":\"Y\",\"allowEdit\":\"N\",\"saveAlbum\":\"N\",\"callback\":\"cbMovie\"}]");
        host.capture(61449, TakeMovieActivity.class, "TakeMovie_URI", true);
        // Escaped slashes are turned back so the path compares as text.
        String answer = host.pageGot("javascript:cbMovie(").replace("\\/", "/");
        assertTrue(answer, answer.startsWith("javascript:cbMovie('SUCCESS', {")
                && answer.contains("\"source\":\"" + host.handler.g_strVideoForNative + "clips/m1.mp4\""));

        host.call("wnTakeMovie", "[\"/clips/\",\"cbCancel\",\"m2\"]");
        host.capture(61449, TakeMovieActivity.class, "TakeMovie_URI", false);
        // A cancelled recording answers FAIL with an empty object.
        assertEquals("javascript:cbCancel('FAIL', {})", host.pageGot("javascript:cbCancel("));
    }

    @Test
    public void voiceRecordingAnswersWithTheRecordedFile() throws Exception {
        // the legacy call names the folder; the recorder records into it
        host.call("wnTakeVoice", "[\"/memo\",\"v1\",\"cbVoice\"]");
        // The recorder screen is built from the recorded intent, and its start and stop buttons
        // are found by resource name.
        ShadowActivity.IntentForResult moved = host.moved(61450);
        AudioRecoderActivity recorder = Robolectric.buildActivity(AudioRecoderActivity.class, moved.intent).setup().get();
        int start = recorder.getResources().getIdentifier("start", "id", recorder.getPackageName());
        int stop = recorder.getResources().getIdentifier("stop", "id", recorder.getPackageName());
        recorder.findViewById(start).performClick();
        String recorded = host.handler.g_strRecForNative + "memo/v1.m4a";
        file(recorded); // what the microphone recorded
        recorder.findViewById(stop).performClick();
        // The test waits up to 5 seconds for the recorder to finish before its result is handed
        // back to the main screen.
        assertTrue(AppHost.runUntil(recorder::isFinishing, 5000));
        host.returnResult(moved, recorder);
        String answer = host.pageGot("javascript:cbVoice(").replace("\\/", "/");
        assertTrue(answer, answer.startsWith("javascript:cbVoice('SUCCESS', {") && answer.contains("\"source\":\"" + recorded + "\""));

        // Recording into the res area is refused, as it is for the camera call.
        assertEquals("{\"status\":\"FAIL\",\"error\":\"Can't create file or directory in the area!!\"}",
                host.call("wn2MediaRecord", "[{\"path\":\"/res/www\",\"filename\":\"v\",\"overwrite\":\"Y\",\"callback\":\"cb\"}]"));
    }

    @Test
    public void mediaFilesAreListedDescribedAndRemoved() throws Exception {
        File photo = file(host.handler.g_strPhotoForNative + "shots/a.jpg");
        File outside = file(host.screen.getCacheDir() + "/keep.jpg");
        MediaTestHost.indexed.add(photo);
        // An empty subfolder next to the photo checks that folders are not listed as files.
        new File(photo.getParentFile(), "empty").mkdirs();

        host.call("wn2MediaInfo", "[{\"path\":\"/shots\",\"mediaType\":\"PHOTO\",\"callback\":\"cbInfo\",\"privacy\":\"NO\"}]");
        // The listing answer passes one JSON object to cbInfo.
        JSONObject info = new JSONObject(payload(host.pageGot("javascript:cbInfo(")));
        assertEquals("SUCCESS", info.getString("status"));
        JSONArray files = info.getJSONArray("files");
        // the indexed photo once, the folder "empty" not as a file
        assertEquals(1, files.length());
        assertEquals(photo.getPath(), files.getJSONObject(0).getString("source"));
        host.call("wnGetMediaFilesInfo", "[\"/shots\",\"PHOTO\",\"cbOld\"]");
        // The legacy answer passes 'SUCCESS' first, so that prefix, with an optional leading
        // space, is stripped before the rest is parsed as JSON.
        assertEquals(1, new JSONObject(payload(host.pageGot("javascript:cbOld(")).replaceFirst("^ ?'SUCCESS',", ""))
                .getJSONArray("mediaFileInfo").length());
        // wn2MediaGet answers directly. The expected size of 3 is the byte length of the file made
        // by file(), the same length the album copy below is checked for.
        JSONObject got = new JSONObject(host.call("wn2MediaGet", "[{\"path\":\"" + photo.getPath() + "\"}]"));
        assertEquals("a.jpg", got.getString("name"));
        assertEquals("3", got.getString("size"));
        assertEquals("PHOTO", got.getString("type"));

        host.call("wn2MediaGetFoldersInfo", "[{\"media\":\"PHOTO\",\"path\":\"/\",\"callback\":\"cbFolders\",\"privacy\":\"NO\"}]");
        // The folder listing counts one file in shots; the empty subfolder is not counted.
        assertTrue(host.pageGot("javascript:cbFolders(").contains("{\"name\":\"shots\",\"subFileCnt\":1}"));

        // removal only inside the media folders
        host.call("wn2MediaRemove", "[{\"mediaType\":\"PHOTO\",\"removeFiles\":[\"" + photo.getPath() + "\",\"" + outside.getPath()
                + "\"],\"callback\":\"cbRemove\",\"privacy\":\"NO\"}]");
        // Success is reported even though the outside file is left in place, and the removed photo
        // is also dropped from the indexed set.
        assertEquals("javascript:cbRemove('{\"status\":\"SUCCESS\"}')", host.pageGot("javascript:cbRemove("));
        assertFalse(photo.exists());
        assertFalse(MediaTestHost.indexed.contains(photo));
        assertTrue(outside.exists());
        // A call without the file list or callback fails.
        assertTrue(host.call("wn2MediaRemove", "[{\"mediaType\":\"PHOTO\"}]").startsWith("{\"status\":\"FAIL\""));
        // the legacy call, privacy NO: the external photo folder
        File other = file(host.handler.g_strPhotoForNative + "shots/b.jpg");
        // The file list is a JSON string inside the array, hence the escaped quotes. Its path is
        // relative to the photo folder.
        host.call("wnRemoveMediaFilesInfo", "[\"{\\\"files\\\":[\\\"/shots/b.jpg\\\"]}\",\"PHOTO\",\"cbOldRemove\",\"NO\"]");
        assertEquals("javascript:cbOldRemove( 'SUCCESS')", host.pageGot("javascript:cbOldRemove("));
        assertFalse(other.exists());
    }

    /**
     * Takes the text between the first '(' and the last character, which must be the closing ')';
     * for cbInfo({...}) that is the object.
     */
    private static String payload(String url) {
        return url.substring(url.indexOf('(') + 1, url.length() - 1);
    }

    @Test
    public void albumCopyAndOptimizedImage() throws Exception {
        File photo = file(host.handler.g_strPhotoForNative + "a.jpg");
        // The album call copies the photo into the public Pictures folder and reports the copy's
        // path.
        host.call("wn2MediaAlbum", "[{\"path\":\"" + photo.getPath() + "\",\"callback\":\"cbAlbum\"}]");
        JSONObject album = new JSONObject(payload(host.pageGot("javascript:cbAlbum(")));
        assertEquals("SUCCESS", album.getString("status"));
        File copy = new File(album.getString("source"));
        assertTrue(copy.getPath(), copy.getPath().startsWith(
                Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).getPath()) && copy.length() == 3);

        // a picture taken sideways (EXIF 90 degrees), made a quarter size
        File source = new File(host.handler.g_strPhotoForNative + "wide.jpg");
        try (FileOutputStream out = new FileOutputStream(source)) {
            // A 400 by 200 JPEG tagged ROTATE_90 is 200 by 400 when upright. A width factor of
            // 0.25 with auto height then gives 50 by 100.
            Bitmap.createBitmap(400, 200, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        ExifInterface exif = new ExifInterface(source.getPath());
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(ExifInterface.ORIENTATION_ROTATE_90));
        exif.saveAttributes();
        String dest = host.handler.g_strPhotoForNative + "small/wide.jpg";
        String request = "{\"source\":\"" + source.getPath() + "\",\"destination\":\"" + dest + "\",\"dimension\":{\"width\":\"0.25\","
                + "\"height\":\"auto\"},\"quality\":\"0.8\",\"format\":\"jpg\",\"overwrite\":\"true\",\"callback\":\"cbOpt\"}";
        assertTrue(host.call("wn2MediaOptimize", "[" + request + "]").contains("\"status\":\"SUCCESS\""));
        assertTrue(host.pageGot("javascript:cbOpt(").contains("\"status\":\"SUCCESS\""));
        Bitmap small = BitmapFactory.decodeFile(dest);
        assertEquals(50, small.getWidth());
        assertEquals(100, small.getHeight());
        // The output is written upright, so its tag reads NORMAL instead of repeating the
        // rotation.
        assertEquals(ExifInterface.ORIENTATION_NORMAL, new ExifInterface(dest).getAttributeInt(ExifInterface.TAG_ORIENTATION, 0));
        // A missing source fails in the direct answer with the file-not-found message.
        assertEquals("{\"status\":\"FAIL\",\"error\":\"파일을 찾을 수 없습니다.\"}",
                host.call("wn2MediaOptimize", "[" + request.replace(source.getPath(), "/nowhere/none.jpg") + "]"));
    }
}
