/*
 * Robolectric tests of the media add-on's pickers, multi-select list, crop screen, players and
 * in-app browser, driven through MediaTestHost as in the first part. Each test makes a page call,
 * takes the screen it started with moved(), and builds that screen by hand from the recorded
 * intent. It then acts on the screen's views, hands its result back with returnResult(), and
 * checks the javascript: URL the page got. pick() wraps this path for picker screens that in turn
 * ask the system's content picker.
 */
package m.client.library.addon.media;

import static m.client.library.addon.media.MediaTestHost.file;
import static m.client.library.addon.media.MediaTestHost.view;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.GridView;
import android.widget.TextView;
import android.widget.VideoView;

import java.io.File;
import java.io.FileOutputStream;

import m.client.android.library.core.common.Parameters;
import m.client.library.addon.media.crop.CropImageActivity;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MediaPart2Test {

    private MediaTestHost host;

    @Before
    public void openScreen() throws Exception {
        host = new MediaTestHost();
    }

    /** The page's call opens the picker screen, which asks the device's picker; the page gets the chosen file. */
    private String pick(String method, String params, int screenId, String mime, File chosen, String callback) throws Exception {
        // The started screen's class is read from its intent and must be a MediaPickActivity
        // subclass, so one helper serves every picker call.
        host.call(method, params);
        ShadowActivity.IntentForResult moved = host.moved(screenId);
        Activity picker = Robolectric.buildActivity(
                Class.forName(moved.intent.getComponent().getClassName()).asSubclass(MediaPickActivity.class), moved.intent).setup().get();
        // The picker screen's own request to the system is checked for GET_CONTENT and for the
        // MIME type its media type implies.
        ShadowActivity.IntentForResult system = shadowOf(picker).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, system.intent.getAction());
        assertEquals(mime, system.intent.getType());
        // null means the user backed out: RESULT_CANCELED with no data. Otherwise indexed files
        // come back as media store content URIs and others as file URIs.
        shadowOf(picker).receiveResult(system.intent, chosen == null ? Activity.RESULT_CANCELED : Activity.RESULT_OK,
                chosen == null ? null : new Intent().setData(
                        MediaTestHost.indexed.contains(chosen) ? MediaTestHost.contentUri(chosen) : Uri.fromFile(chosen)));
        host.returnResult(moved, picker);
        // Escaped slashes are unescaped so paths compare as text.
        return host.pageGot("javascript:" + callback + "(").replace("\\/", "/");
    }

    @Test
    public void singlePickersAnswerWithTheChosenFile() throws Exception {
        File photo = file(host.handler.g_strPhotoForNative + "shots/p1.jpg");
        File movie = file(host.handler.g_strVideoForNative + "m1.mp4");
        File voice = file(host.handler.g_strRecForNative + "v1.m4a");
        MediaTestHost.indexed.add(photo);
        MediaTestHost.indexed.add(movie);
        MediaTestHost.indexed.add(voice);

        // wn2MediaPicker without zoom/column/detail takes the old path
        String answer = pick("wn2MediaPicker", "[{\"path\":\"\",\"mode\":\"SINGLE\",\"mediaType\":\"PHOTO\",\"callback\":\"cbP\"}]",
                61444, "image/*", photo, "cbP");
        // The old path answers with the SUCCESS word and the chosen file's source path.
        assertTrue(answer, answer.startsWith("javascript:cbP('SUCCESS', {") && answer.contains("\"source\":\"" + photo.getPath() + "\""));
        answer = pick("wnGetCommonMediaFiles", "[\"SINGLE_CHOICE\",\"VIDEO\",\"cbM\"]", 61445, "video/*", movie, "cbM");
        assertTrue(answer, answer.contains("'SUCCESS'") && answer.contains("\"name\":\"m1.mp4\""));
        answer = pick("wn2GetCommonMediaFiles", "[\"/\",\"SINGLE\",\"VOICE\",\"3\",\"N\",\"N\",\"cbV\"]", 61454, "audio/*", voice, "cbV");
        assertTrue(answer, answer.contains("'SUCCESS'") && answer.contains("\"name\":\"v1.m4a\""));
        answer = pick("wn2GetCommonMediaFiles_old", "[\"SINGLE\",\"ALL\",\"cbA\"]", 61466, "*/*", movie, "cbA");
        assertTrue(answer, answer.contains("'SUCCESS'") && answer.contains("\"name\":\"m1.mp4\""));

        // A cancelled pick answers FAIL with an empty object.
        assertEquals("javascript:cbC('FAIL', {})",
                pick("wnGetCommonMediaFiles", "[\"SINGLE_CHOICE\",\"PHOTO\",\"cbC\"]", 61444, "image/*", null, "cbC"));
        // a missing key is refused
        assertEquals("{\"status\":\"FAIL\",\"error\":\"Media picker is failed.\"}",
                host.call("wn2MediaPicker", "[{\"path\":\"\",\"mode\":\"SINGLE\",\"mediaType\":\"PHOTO\"}]"));
    }

    @Test
    public void mediaListAnswersTheChosenFilesInOrderUpToMaxCount() throws Exception {
        String dir = host.handler.g_strPhotoForNative + "shots/";
        File a = file(dir + "a.jpg");
        File b = file(dir + "b.png");
        File c = file(dir + "c.jpg");
        file(dir + "notes.txt");
        // Modified times 100 seconds apart make c newest and a oldest, so the grid shows c, b, a
        // at positions 0, 1, 2. notes.txt is left out as not a photo.
        a.setLastModified(1_000_000_000_000L);
        b.setLastModified(1_000_000_100_000L);
        c.setLastModified(1_000_000_200_000L);

        host.call("wn2MediaPicker", "[{\"path\":\"/shots\",\"mode\":\"MULTI\",\"mediaType\":\"PHOTO\",\"callback\":\"cbL\","
                + "\"maxCount\":\"2\",\"zoom\":\"N\",\"column\":\"4\",\"detail\":\"Y\"}]");
        ShadowActivity.IntentForResult moved = host.moved(61446);
        MediaListActivity list = Robolectric.buildActivity(MediaListActivity.class, moved.intent).setup().get();
        GridView grid = (GridView) view(list, "grid");
        // column 4 sets the number of grid columns.
        assertEquals(4, grid.getNumColumns());
        assertEquals(3, grid.getAdapter().getCount()); // the pictures of the folder, newest first
        grid.performItemClick(null, 2, 2); // a
        grid.performItemClick(null, 0, 0); // c
        grid.performItemClick(null, 1, 1); // b: over maxCount
        // With maxCount 2, the third tap (on b) is refused with a toast and b stays unchosen.
        assertEquals("최대 2개까지 선택할 수 있습니다.", ShadowToast.getTextOfLatestToast());
        view(list, "ok").performClick();
        host.returnResult(moved, list);
        String answer = host.pageGot("javascript:cbL(").replace("\\/", "/");
        assertTrue(answer, answer.startsWith("javascript:cbL('SUCCESS', {\"files\":[{"));
        // Files are answered in the order they were tapped: a before c.
        assertTrue(answer, answer.indexOf(a.getPath()) > 0 && answer.indexOf(a.getPath()) < answer.indexOf(c.getPath()));
        assertFalse(answer, answer.contains(b.getPath()));

        // single choice with zoom: a long press shows the picture large, a tap answers at once
        host.call("wn2MediaPicker", "[{\"path\":\"/shots\",\"mode\":\"SINGLE\",\"mediaType\":\"PHOTO\",\"callback\":\"cbS\","
                + "\"zoom\":\"Y\",\"column\":\"3\",\"detail\":\"N\"}]");
        moved = host.moved(61446);
        list = Robolectric.buildActivity(MediaListActivity.class, moved.intent).setup().get();
        grid = (GridView) view(list, "grid");
        // Long-pressing position 1 (b) starts an ACTION_VIEW screen; the tap that follows answers
        // with b.
        grid.getOnItemLongClickListener().onItemLongClick(grid, null, 1, 1);
        assertEquals(Intent.ACTION_VIEW, shadowOf(list).getNextStartedActivity().getAction());
        grid.performItemClick(null, 1, 1);
        host.returnResult(moved, list);
        answer = host.pageGot("javascript:cbS(").replace("\\/", "/");
        assertTrue(answer, answer.contains("'SUCCESS'") && answer.contains(b.getPath()));

        // the legacy call is a multi-choice list of the media store's photos, not the single /shots list
        // nor the single pick of a video that the media store does not hold, nor the folder of a photo capture
        File movie = file(host.handler.g_strVideoForNative + "m1.mp4");
        // a is added to the media store, which the later legacy multi-choice list reads.
        MediaTestHost.indexed.add(a);
        // The video is not indexed, so it is returned as a file URI, and the pick still succeeds.
        answer = pick("wn2GetCommonMediaFiles_old", "[\"SINGLE_CHOICE\",\"VIDEO\",\"cbM\"]", 61445, "video/*", movie, "cbM");
        assertTrue(answer, answer.contains("'SUCCESS'"));
        host.call("wn2MediaCamera", "[{\"path\":\"/verify/\",\"filename\":\"shot1\",\"mediaType\":\"PHOTO\",\"direction\":\"BACK\","
                + "\"overwrite\":\"N\",\"allowEdit\":\"N\",\"saveAlbum\":\"N\",\"callback\":\"cbPhoto1\"}]");
        // The capture ends up in the media store, which is why the later list counts two items.
        host.capture(61448, TakePhotoActivity.class, "TakePhoto_URI", true);
        assertTrue(host.pageGot("javascript:WNResponseTakePhoto(cbPhoto1, 'SUCCESS'").contains("shot1.jpg"));
        host.call("wnGetCommonMediaFiles", "[\"MULTI_CHOICE\",\"PHOTO\",\"cbX\"]");
        moved = host.moved(61446);
        list = Robolectric.buildActivity(MediaListActivity.class, moved.intent).setup().get();
        grid = (GridView) view(list, "grid");
        assertEquals(2, grid.getAdapter().getCount()); // a and the scanned capture
        grid.performItemClick(null, 0, 0);
        assertFalse("a tap ended the multi-choice list", list.isFinishing());
        // A second tap and then OK finish the multi-choice list, and a is among the answered
        // files.
        grid.performItemClick(null, 1, 1);
        view(list, "ok").performClick();
        host.returnResult(moved, list);
        answer = host.pageGot("javascript:cbX(").replace("\\/", "/");
        assertTrue(answer, answer.startsWith("javascript:cbX('SUCCESS', {\"files\":[{") && answer.contains(a.getPath()));
        // cancelled: nothing is chosen
        host.call("wnGetCommonMediaFiles", "[\"MULTI_CHOICE\",\"PHOTO\",\"cbY\"]");
        moved = host.moved(61446);
        list = Robolectric.buildActivity(MediaListActivity.class, moved.intent).setup().get();
        view(list, "cancel").performClick();
        host.returnResult(moved, list);
        // Cancelling answers FAIL with an empty files array instead of an empty object.
        assertEquals("javascript:cbY('FAIL', {\"files\":[]})", host.pageGot("javascript:cbY("));
    }

    private ShadowActivity.IntentForResult crop(String request) throws Exception {
        // The crop call answers PROCESSING; the crop screen's recorded start is returned for the
        // test to build.
        assertEquals("{\"status\":\"PROCESSING\"}", host.call("wn2MediaCrop", "[" + request + "]"));
        return host.moved(61468);
    }

    @Test
    public void cropAnswersWithTheCroppedImage() throws Exception {
        File source = new File(host.handler.g_strPhotoForNative + "c.png");
        source.getParentFile().mkdirs();
        // A 100 by 50 PNG to crop.
        try (FileOutputStream out = new FileOutputStream(source)) {
            Bitmap.createBitmap(100, 50, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }

        ShadowActivity.IntentForResult moved = crop("{\"path\":\"" + source.getPath() + "\",\"callback\":\"cbCrop\"}");
        CropImageActivity screen = Robolectric.buildActivity(CropImageActivity.class, moved.intent).setup().get();
        // Pressing OK without moving the crop box keeps the middle 80%: 80 by 40 from 100 by 50,
        // saved next to the source with a _crop suffix.
        view(screen, "ok").performClick();
        host.returnResult(moved, screen);
        String answer = host.pageGot("javascript:cbCrop(");
        // The callback gets a bare JSON object, cut out between the callback's '(' and the closing
        // ')'.
        JSONObject result = new JSONObject(answer.substring("javascript:cbCrop(".length(), answer.length() - 1));
        assertEquals("SUCCESS", result.getString("status"));
        String cropped = host.handler.g_strPhotoForNative + "c_crop.png";
        assertEquals(cropped, result.getString("source"));
        Bitmap image = BitmapFactory.decodeFile(cropped); // the middle 80%
        assertEquals(80, image.getWidth());
        assertEquals(40, image.getHeight());

        // cancelled, and a file that does not exist
        moved = crop("{\"path\":\"" + source.getPath() + "\",\"callback\":\"cbCrop\"}");
        screen = Robolectric.buildActivity(CropImageActivity.class, moved.intent).setup().get();
        view(screen, "cancel").performClick();
        host.returnResult(moved, screen);
        // Cancel answers FAIL with the error cancel.
        assertEquals("javascript:cbCrop({\"status\":\"FAIL\",\"error\":\"cancel.\"})", host.pageGot("javascript:cbCrop({\"status\":\"FAIL\""));
        moved = crop("{\"path\":\"/nowhere/x.png\",\"callback\":\"cbMissing\"}");
        screen = Robolectric.buildActivity(CropImageActivity.class, moved.intent).setup().get();
        // For a missing file no button is pressed; the screen's result alone answers FAIL with the
        // not-found message.
        host.returnResult(moved, screen);
        assertEquals("javascript:cbMissing({\"status\":\"FAIL\",\"error\":\"파일을 찾을 수 없습니다.\"})", host.pageGot("javascript:cbMissing("));
    }

    @Test
    public void playersAndBrowserOpenOnTheGivenFileOrUrl() throws Exception {
        File voice = file(host.handler.g_strRecForNative + "audio_1.m4a");
        Uri voiceUri = Uri.parse("file://" + voice.getPath());
        // The shadow player is given a 3000 ms duration and no preparation delay for this URI, so
        // it can prepare and start.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(RuntimeEnvironment.getApplication(), voiceUri),
                new ShadowMediaPlayer.MediaInfo(3000, 0));
        host.call("wn2MediaPlay", "[{\"path\":\"" + voice.getPath() + "\",\"playType\":\"NATIVE\"}]");
        ShadowActivity.IntentForResult moved = host.moved(61464);
        AudioPlayerActivity audio = Robolectric.buildActivity(AudioPlayerActivity.class, moved.intent).setup().get();
        // Idling the main looper lets queued playback work run before the labels are read; the
        // play button's label then shows the playing state.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("audio_1.m4a", ((TextView) view(audio, "name")).getText().toString());
        assertEquals("일시정지", ((TextView) view(audio, "play")).getText().toString()); // playing

        File movie = file(host.handler.g_strVideoForNative + "m1.mp4");
        host.call("wnShowVideo", "[\"" + movie.getPath() + "\",\"NATIVE\"]");
        VideoPlayerActivity video = Robolectric.buildActivity(VideoPlayerActivity.class, host.moved(61451).intent).setup().get();
        assertEquals("file://" + movie.getPath(), shadowOf((VideoView) view(video, "video")).getVideoURIString());
        // a 16:9 video keeps its shape on a tall screen
        CustomVideoView shown = (CustomVideoView) view(video, "video");
        // KEEP_ASPECT_RATIO fits 1280 by 720 into 1080 by 1920: the width stays 1080 and the
        // height is 1080 × 720 / 1280 = 607.5, measured as 607.
        shown.setDisplayMode(CustomVideoView.DisplayMode.KEEP_ASPECT_RATIO);
        shown.changeVideoSize(1280, 720);
        shown.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        assertEquals(1080, shown.getMeasuredWidth());
        assertEquals(607, shown.getMeasuredHeight());

        host.call("wnInternalWebBrowserCall", "[\"m.example.com/notice?title=배차 안내&no=7\",\"UTF-8\"]");
        InternalBrowserActivity browser = Robolectric.buildActivity(InternalBrowserActivity.class, host.moved(61452).intent).setup().get();
        WebView page = (WebView) ((ViewGroup) browser.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals("http://m.example.com/notice?title=%EB%B0%B0%EC%B0%A8+%EC%95%88%EB%82%B4&no=7", shadowOf(page).getLastLoadedUrl());
        // WEB plays in the browser; a missing key is refused
        host.call("wn2MediaPlay", "[{\"path\":\"https://cdn.example.com/v.mp4\",\"playType\":\"WEB\"}]");
        // WEB opens the in-app browser screen with the path as its url parameter.
        assertEquals("https://cdn.example.com/v.mp4", ((Parameters)
                host.moved(61452).intent.getSerializableExtra("PARAMS")).getParam("url"));
        // Leaving out playType makes the call fail.
        assertTrue(host.call("wn2MediaPlay", "[{\"path\":\"" + movie.getPath() + "\"}]").startsWith("{\"status\":\"FAIL\""));
    }
}
