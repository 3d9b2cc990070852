/*
 * Robolectric tests for the app.imaging helpers, each built on the test application or a fresh
 * activity. TtsSpeaker raises the music stream for an alert and gives the earlier volume back once
 * speech ends, fails or is cut short. CameraImageHelper copies a picked content Uri into a file.
 * ClipboardMonitor blanks new clips only between startWatching and stopWatching. WebCookieHandler
 * turns Set-Cookie replies into Cookie requests. The volume starts at 3 in each TTS test, so a
 * restore is visible.
 */
package app.imaging;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.net.Uri;
import android.speech.tts.TextToSpeech;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.URI;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowTextToSpeech;

@RunWith(RobolectricTestRunner.class)
public class ImagingTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void ttsSpeaksAtItsVolumeAndRestoresTheVolumeWhenSpeechFailsOrTheEngineCannotStart() {
        AudioManager audio = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 3, 0);
        // The 60 given to TtsSpeaker is expected as a percentage of the stream maximum, truncated
        // by the cast; for a maximum of 15 this is 15 * 0.6 = 9.
        int speakingVolume = (int) (audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC) * 0.6f);

        new TtsSpeaker(context, 60).playAlert("배차가 도착했습니다");
        // The volume is already raised when playAlert returns, before the engine has reported that
        // it started.
        assertEquals(speakingVolume, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        ShadowTextToSpeech engine = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
        // The shadow engine does not call its init listener itself, so the test delivers SUCCESS;
        // only then is the text spoken.
        engine.getOnInitListener().onInit(TextToSpeech.SUCCESS);
        assertEquals("배차가 도착했습니다", engine.getLastSpokenText());

        // the engine reports an utterance error: the old volume comes back and the engine is released
        engine.getUtteranceProgressListener().onError("utterance");
        // Back to the 3 set at the start, not the raised speaking volume.
        assertEquals(3, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        assertTrue(engine.isShutdown());

        // an engine that fails to start speaks nothing and gives the volume back at once
        new TtsSpeaker(context, 60).playAlert("두번째");
        ShadowTextToSpeech failed = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
        // ERROR from init must end the alert without any utterance callback.
        failed.getOnInitListener().onInit(TextToSpeech.ERROR);
        assertNull(failed.getLastSpokenText());
        // The restore happens on the init failure alone, since no utterance was ever queued.
        assertEquals(3, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        assertTrue(failed.isShutdown());
    }

    @Test
    public void aSecondAlertBeforeTheFirstEndsReleasesTheFirstEngineAndKeepsTheOriginalVolume() {
        AudioManager audio = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 3, 0);
        TtsSpeaker speaker = new TtsSpeaker(context, 60);
        speaker.playAlert("첫번째");
        ShadowTextToSpeech first = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
        // Starting a new alert on the same speaker must shut the unfinished engine down first.
        speaker.playAlert("두번째");
        assertTrue(first.isShutdown());
        ShadowTextToSpeech second = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
        second.getOnInitListener().onInit(TextToSpeech.SUCCESS);
        second.getUtteranceProgressListener().onDone("utterance");
        // Expecting 3 rather than the raised level shows the speaker keeps the volume it found
        // before the first alert, not the one in force when the second began.
        assertEquals(3, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
    }

    @Test
    public void aPickedImageWhoseProviderGivesNoFilePathIsDecodedFromItsStream() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        // A blank 80x60 JPEG written with the desktop ImageIO, since the test runs on the JVM.
        ImageIO.write(new BufferedImage(80, 60, BufferedImage.TYPE_INT_RGB), "jpg", jpeg);
        Uri picked = Uri.parse("content://gallery.provider/picked/1");
        // The resolver serves only a stream for this Uri, so the helper cannot resolve a file path
        // and must decode from the stream.
        shadowOf(activity.getContentResolver()).registerInputStreamSupplier(picked, () -> new ByteArrayInputStream(jpeg.toByteArray()));

        String saved = new CameraImageHelper(activity).decodeCameraImageAt(activity, new Intent().setData(picked), "", "9");
        // The "9" argument becomes part of the file name, R_9.jpg, under the app's external files
        // directory.
        assertEquals(activity.getExternalFilesDir(null) + "/R_9.jpg", saved);
        assertTrue(new File(saved).length() > 0);
    }

    @Test
    public void clipboardMonitorBlanksEveryNewClipOnlyWhileWatching() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        ClipboardMonitor monitor = new ClipboardMonitor(activity);

        monitor.startWatching();
        clipboard.setPrimaryClip(ClipData.newPlainText("", "운송장 12345"));
        // While watching, each new clip is replaced by a single space.
        assertEquals(" ", clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        monitor.stopWatching();
        clipboard.setPrimaryClip(ClipData.newPlainText("", "copied"));
        assertEquals("copied", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }

    @Test
    public void webCookieHandlerStoresSetCookieHeadersAndSendsThemBack() throws Exception {
        WebCookieHandler handler = new WebCookieHandler();
        URI uri = URI.create("http://127.0.0.1:18080/gtms/api/login");
        Map<String, List<String>> reply = new HashMap<>();
        // The lowercase header name must still be recognised as Set-Cookie; the Content-Type entry
        // must not become a cookie.
        reply.put("set-cookie", Arrays.asList("JSESSIONID=abc"));
        reply.put("Content-Type", Arrays.asList("text/plain"));
        handler.put(uri, reply);

        Map<String, List<String>> sent = handler.get(uri, new HashMap<>());
        // The stored value comes back as the only element of the Cookie list for the same URI.
        assertEquals(Arrays.asList("JSESSIONID=abc"), sent.get("Cookie"));
        // a URL without cookies still gets a Cookie header, empty
        assertEquals(Arrays.asList(""), handler.get(URI.create("http://192.168.0.9/other"), new HashMap<>()).get("Cookie"));
    }
}
