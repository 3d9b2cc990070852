/*
 * Robolectric tests that start BiometricActivity, CameraActivity and DummyActivity by intent and
 * check the result they set or the screen they start next. Helpers stand in for the device: idle
 * drains the main looper after each click or callback, biometric sets up the shadow
 * BiometricManager before the activity starts, camera plays the external camera app, and shutter
 * and page work the capture and gallery fragments. The camera tests follow the PhotosM folder
 * under external files, which holds the photos shown in the gallery and returned as the result.
 */
package jalritia.gtms.mobile;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.hardware.biometrics.BiometricManager;
import android.hardware.biometrics.BiometricPrompt;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.provider.MediaStore;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.adapter.FragmentStateAdapter;
import androidx.viewpager2.widget.ViewPager2;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.OutputStream;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowBiometricManager;
import org.robolectric.shadows.ShadowBiometricPrompt;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import jalritia.gtms.mobile.fragments.CaptureFragment;
import jalritia.gtms.mobile.fragments.GalleryFragment;

/** The app's own screens, started by intent as their callers start them, run to the result they set. */
@RunWith(RobolectricTestRunner.class)
public class AppScreensTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Clicks, fragment navigation and prompt callbacks are posted to the main looper, so
     * assertions after them need this drain first.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The device's biometric state: a status of 0 is a usable strong biometric. */
    private Activity biometric(int status, String type) {
        ShadowBiometricManager device = Shadow.extract(app.getSystemService(BiometricManager.class));
        // Status 0 makes authentication possible with authenticator type 15; any other status is
        // passed on as the type and authentication is refused.
        device.setCanAuthenticate(status == 0);
        device.setAuthenticatorType(status == 0 ? 15 : status);
        // The type extra is null in most tests and "lock" in the cancel case; both still show the
        // prompt.
        Activity a = Robolectric.buildActivity(BiometricActivity.class,
                new Intent(app, BiometricActivity.class).putExtra("type", type)).setup().get();
        // The prompt or the immediate refusal is posted, so the looper is drained before the
        // activity is returned.
        idle();
        return a;
    }

    private static String result(Activity a) {
        assertTrue(a.isFinishing());
        // Both outcomes come back as RESULT_OK; success and failure differ only in the Y or N of
        // the result extra.
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        return shadowOf(a).getResultIntent().getStringExtra("result");
    }

    @Test
    public void biometricPromptGivesYOnSuccessAndNOnCancel() {
        Activity ok = biometric(0, null);
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
        idle();
        assertEquals("Y", result(ok));

        Activity cancelled = biometric(0, "lock");
        // A user cancel is expected to end as N, not as a cancelled activity result.
        ShadowBiometricPrompt.authenticateCurrentSessionWithError(BiometricPrompt.BIOMETRIC_ERROR_USER_CANCELED, "cancel");
        idle();
        assertEquals("N", result(cancelled));
    }

    @Test
    public void biometricWithoutEnrolmentGivesNWithoutPrompt() {
        Activity a = biometric(BiometricManager.BIOMETRIC_ERROR_NONE_ENROLLED, null);
        assertEquals("N", result(a));
        // With no enrolment no prompt may be shown at all; the refusal is a toast plus the N
        // result.
        assertNull(ShadowBiometricPrompt.getCurrentPrompt());
        assertEquals("생체인증 데이터를 먼저 입력하고 사용해주세요.", ShadowToast.getTextOfLatestToast());
    }

    private static Fragment screen(CameraActivity a) {
        // The fragment container hosts a navigation host, whose primary navigation fragment is the
        // destination on screen, capture or gallery.
        return a.getSupportFragmentManager().findFragmentById(R.id.fragment_container)
                .getChildFragmentManager().getPrimaryNavigationFragment();
    }

    /** Plays the device camera app: it writes a photo into the Uri it was given and returns. */
    private static void camera(CameraActivity a) throws Exception {
        // The shutter must have started the capture intent for a result; if nothing was started,
        // the assertion fails on the null request.
        Intent capture = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
        Uri out = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        try (OutputStream os = a.getContentResolver().openOutputStream(out)) {
            // The photo is written into the Uri the activity supplied in EXTRA_OUTPUT.
            ImageIO.write(new BufferedImage(80, 60, BufferedImage.TYPE_INT_RGB), "jpg", os);
        }
        // The result intent is null, so the activity has to find the photo through its own output
        // Uri.
        shadowOf(a).receiveResult(capture, Activity.RESULT_OK, null);
        idle();
    }

    private static void shutter(CameraActivity a) {
        screen(a).requireView().findViewById(R.id.capture_button).performClick();
        idle();
    }

    private static CharSequence page(ViewPager2 pager, int position) {
        // ViewPager2 keeps its pages in an inner RecyclerView at child 0; this works only for a
        // position the RecyclerView has bound, otherwise the holder is null.
        View item = ((RecyclerView) pager.getChildAt(0)).findViewHolderForAdapterPosition(position).itemView;
        // The page's first view carries the photo's file name as its content description, which
        // the test compares to names in PhotosM.
        return ((ViewGroup) item).getChildAt(0).getContentDescription();
    }

    @Test
    public void cameraTakesTwoPhotosDeletesOneInGalleryAndReturnsTheOtherOnBack() throws Exception {
        // max arrives as a string extra and caps the number of shots.
        CameraActivity a = Robolectric.buildActivity(CameraActivity.class,
                new Intent(app, CameraActivity.class).putExtra("max", "2")).setup().get();
        idle();
        assertTrue(screen(a) instanceof CaptureFragment);

        // Without CAMERA the shutter asks for it and calls no camera app; granted, the shot goes on
        shutter(a);
        PermissionsRequest request = shadowOf(a).getLastRequestedPermission();
        assertArrayEquals(new String[] {Manifest.permission.CAMERA}, request.requestedPermissions);
        // The only activity started for a result is the system permission screen; the next poll
        // being null proves no camera app was called.
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", // the system's permission screen only
                shadowOf(a).getNextStartedActivityForResult().intent.getAction());
        assertNull(shadowOf(a).getNextStartedActivityForResult());
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        // A grant result of 0 is PERMISSION_GRANTED, and delivering it lets the pending shot
        // continue to the camera app.
        a.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[] {0});
        camera(a);
        File dir = new File(a.getExternalFilesDir(null), "PhotosM");
        // After one shot the folder holds exactly one file, so this is the first photo's name.
        String first = dir.listFiles()[0].getName();
        shutter(a);
        camera(a);
        assertEquals(2, dir.listFiles().length);
        shutter(a);
        // With two photos and max 2, the third shutter press starts nothing.
        assertNull("max 2 reached", shadowOf(a).getNextStartedActivityForResult());

        screen(a).requireView().findViewById(R.id.gallery_button).performClick();
        idle();
        GalleryFragment gallery = (GalleryFragment) screen(a);
        ViewPager2 pager = gallery.requireView().findViewById(R.id.photo_view_pager);
        assertEquals(2, pager.getAdapter().getItemCount());
        // The first photo is on page 1 and the later one on page 0, so the newest photo comes
        // first.
        assertEquals(first, page(pager, 1));
        String second = page(pager, 0).toString();
        assertNotEquals(first, second);

        // Delete acts on the current page, page 0, the second photo, and only after the
        // confirmation dialog's positive button.
        gallery.requireView().findViewById(R.id.delete_button).performClick();
        idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(1, pager.getAdapter().getItemCount());
        // Confirming removes the file from disk as well as the page from the adapter.
        assertFalse(new File(dir, second).exists());

        gallery.requireView().findViewById(R.id.back_button).performClick();
        idle();
        assertTrue(screen(a) instanceof CaptureFragment);
        a.onBackPressed();
        // Back on the capture screen, back press finishes the activity and sets the JSON result
        // from the photos still in the folder.
        assertTrue(a.isFinishing());
        JSONObject result = new JSONObject(shadowOf(a).getResultIntent().getStringExtra("data"));
        assertEquals("OK", result.getString("result"));
        assertEquals(4, result.getInt("startPosition"));
        JSONArray photos = result.getJSONArray("data");
        assertEquals(1, photos.length());
        // Each returned photo carries its absolute path and its bare file name.
        assertEquals(new File(dir, first).getAbsolutePath(), photos.getJSONObject(0).getString("path"));
        assertEquals(first, photos.getJSONObject(0).getString("name"));
    }

    @Test
    public void galleryOpenedWhenThePhotoFolderIsGoneShowsNoPage() throws Exception {
        CameraActivity a = Robolectric.buildActivity(CameraActivity.class,
                new Intent(app, CameraActivity.class).putExtra("max", "2")).setup().get();
        idle();
        // File.delete removes only an empty directory, so this also shows the folder exists and is
        // empty after setup.
        assertTrue(new File(a.getExternalFilesDir(null), "PhotosM").delete());

        // opened as the capture screen's gallery button opens it
        screen(a).requireView().findViewById(R.id.gallery_button).performClick();
        idle();
        GalleryFragment gallery = (GalleryFragment) screen(a);
        assertEquals(0, ((ViewPager2) gallery.requireView().findViewById(R.id.photo_view_pager)).getAdapter().getItemCount());
        // With no pages the delete button is disabled, so deleting cannot run against an empty
        // pager.
        assertFalse(gallery.requireView().findViewById(R.id.delete_button).isEnabled());
    }

    @Test
    public void galleryKeepsTheStateOfAPageScrolledOutOfView() throws Exception {
        CameraActivity a = Robolectric.buildActivity(CameraActivity.class,
                new Intent(app, CameraActivity.class).putExtra("max", "6")).setup().get();
        idle();
        File dir = new File(a.getExternalFilesDir(null), "PhotosM");
        for (int i = 0; i < 6; i++) {
            // Photos are written straight into PhotosM, bypassing the camera; max 6 matches the
            // count.
            ImageIO.write(new BufferedImage(8, 6, BufferedImage.TYPE_INT_RGB), "jpg", new File(dir, "p" + i + ".jpg"));
        }
        screen(a).requireView().findViewById(R.id.gallery_button).performClick();
        idle();
        ViewPager2 pager = screen(a).requireView().findViewById(R.id.photo_view_pager);
        String firstPage = page(pager, 0).toString();
        // Jumping to page 5 without smooth scrolling moves page 0 out of the pager's kept window,
        // so its fragment is removed.
        pager.setCurrentItem(5, false);
        idle();
        // the first page's fragment is gone from view; its state is kept under its item id, the name's hash
        Bundle saved = (Bundle) ((FragmentStateAdapter) pager.getAdapter()).saveState();
        // FragmentStateAdapter keeps saved fragment states under "s#" plus the item id, and the
        // expected id is the file name's hashCode widened to long.
        assertTrue(saved.containsKey("s#" + (long) firstPage.hashCode()));
    }

    @Test
    public void locationScreenWithPermissionSendsGpsOffToLocationSettings() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        shadowOf(app.getSystemService(LocationManager.class))
                .setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        DummyActivity a = Robolectric.buildActivity(DummyActivity.class).setup().get();
        // With permissions granted and GPS off, the activity finishes during setup without waiting
        // for any input.
        assertTrue(a.isFinishing());
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(a).getNextStartedActivity().getAction());
    }

    @Test
    public void locationScreenDeniedSendsToAppSettings() {
        DummyActivity a = Robolectric.buildActivity(DummyActivity.class).setup().get();
        PermissionsRequest request = shadowOf(a).getLastRequestedPermission();
        // Without grants, both fine and coarse location are requested together, and the activity
        // stays open for the answer.
        assertArrayEquals(new String[] {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION},
                request.requestedPermissions);
        assertFalse(a.isFinishing());
        // -1 is PERMISSION_DENIED; denying both finishes the activity.
        a.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[] {-1, -1});
        assertTrue(a.isFinishing());
        Intent next = shadowOf(a).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, next.getAction());
        // The settings intent names this app through a package: Uri, so the app details page
        // opens.
        assertEquals("package:" + app.getPackageName(), next.getDataString());
    }
}
