/*
 * Robolectric tests of the drawing plug-in in native graphics mode, so strokes are really
 * rasterised and saved images can be checked pixel by pixel. Each test calls a plug-in method
 * through the "WNInterface" bridge with call, which returns the activity started for a result. It
 * then builds that drawing screen, draws a stroke with real touch events, and opens the save
 * dialog from the menu or a button. answer clicks the dialog, returns the screen's result code to
 * the main screen and reads the callback URL the page received, and saved pulls the JSON part out
 * of that URL for the path checks.
 */
package m.client.library.plugin.drawing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Environment;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;

import java.io.File;
import java.io.FileOutputStream;

import jalritia.gtms.mobile.AppHost;
import m.client.android.library.core.common.CommonLibHandler;
import m.client.android.library.core.common.Parameters;
import m.client.android.library.core.control.AbstractInterface;
import m.client.android.library.core.utils.CommonLibUtil;
import m.client.android.library.core.view.MainActivity;
import m.client.library.plugin.drawing.activity.ImageDrawingActivity;
import m.client.library.plugin.drawing.activity.PenDrawingActivity;
import m.client.library.plugin.drawing.activity.SettingActivity;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DrawingPluginTest {

    private MainActivity main;

    @Before
    public void openMainScreen() {
        CommonLibHandler handler = CommonLibHandler.getInstance();
        handler.processAppInit(Robolectric.buildActivity(Activity.class).setup().get(), false);
        Parameters params = new Parameters();
        params.putParam("TARGET_URL", handler.g_strHTMLDirForWeb + "www/html/index.html");
        main = Robolectric.buildActivity(MainActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), MainActivity.class).putExtra("PARAMS", params)).setup().get();
    }

    /** the page's call; returns the screen the plug-in asked for */
    private ShadowActivity.IntentForResult call(String method, String json) throws Exception {
        ((AbstractInterface) shadowOf(main.getWebView()).getJavascriptInterface("WNInterface")).wnCommonInterface(method, "[" + json + "]");
        // This is null when the plug-in started nothing; the tests of bad input rely on that.
        return shadowOf(main).getNextStartedActivityForResult();
    }

    /** a finger stroke from (20,20) to (100,100) */
    private static void stroke(View view) {
        // Four events 10 ms apart: down at (20,20), moves to (60,60) and (100,100), then up. The
        // stroke lies on the diagonal y = x, so (60,60) is on it and (60,150) is well off it.
        long t = SystemClock.uptimeMillis();
        float[][] points = {{20, 20}, {60, 60}, {100, 100}, {100, 100}};
        int[] actions = {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP};
        for (int i = 0; i < points.length; i++) {
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, actions[i], points[i][0], points[i][1], 0));
        }
    }

    private static View canvasOf(Activity screen) {
        // The drawing view is the first child of the activity's content root.
        return ((ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0);
    }

    /** answers the save dialog, returns the drawing screen's result to the main screen and gives what the page got */
    private String answer(ShadowActivity.IntentForResult started, Activity screen, int button) throws Exception {
        // Clicks the chosen button on the most recent dialog, which is the save question.
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        // Waits up to 5 s for the drawing screen to finish before its result is read.
        assertTrue(AppHost.runUntil(screen::isFinishing, 5000));
        // Only the result code is returned; the data intent is null.
        shadowOf(main).receiveResult(started.intent, shadowOf(screen).getResultCode(), null);
        AppHost.runUntil(() -> false, 0);
        return AppHost.url(main.getWebView());
    }

    private static JSONObject saved(String js) throws Exception {
        // Takes the text from the first '{' to the last '}'. For
        // javascript:cbSign("SUCCESS",{"savePoint":...}); that is the JSON object argument.
        return new JSONObject(js.substring(js.indexOf('{'), js.lastIndexOf('}') + 1));
    }

    @Test
    public void aSignatureDrawnAndSavedComesBackAsAPngOfTheDrawnSize() throws Exception {
        ShadowActivity.IntentForResult started = call("wn2PluginDrawingCreate", "{\"callback\":\"cbSign\",\"savePoint\":\"APPINSIDE\",\"format\":\"PNG\"}");
        // Create without a path opens the pen screen with the ACTY_PENSIGNIMAGE request code.
        assertEquals(WNInterfaceDrawing.ACTY_PENSIGNIMAGE, started.requestCode);
        assertEquals(PenDrawingActivity.class.getName(), started.intent.getComponent().getClassName());
        PenDrawingActivity pen = Robolectric.buildActivity(PenDrawingActivity.class, started.intent).setup().get();
        View canvas = canvasOf(pen);
        stroke(canvas);

        // Menu item 3 is the one that brings up the save dialog answered below.
        shadowOf(pen).clickMenuItem(3);
        String js = answer(started, pen, AlertDialog.BUTTON_POSITIVE);
        assertTrue(js, js.startsWith("javascript:cbSign(\"SUCCESS\","));
        JSONObject result = saved(js);
        assertEquals("APPINSIDE", result.getString("savePoint"));
        String path = result.getString("path");
        // APPINSIDE saves under the app's files folder in sign/, with the name prefix mcore_img_
        // and the requested PNG extension.
        assertTrue(path, path.startsWith(pen.getFilesDir() + "/sign/mcore_img_") && path.endsWith(".png"));
        Bitmap png = BitmapFactory.decodeFile(path);
        // The saved image has exactly the size of the drawing view.
        assertEquals(canvas.getWidth(), png.getWidth());
        assertEquals(canvas.getHeight(), png.getHeight());
        // The default signature pen draws black on a white background.
        assertEquals(Color.BLACK, png.getPixel(60, 60));
        assertEquals(Color.WHITE, png.getPixel(60, 150));
    }

    @Test
    public void cancellingTheSaveGivesCancelWithoutAPath() throws Exception {
        // the button layout: its save button asks the same question
        ShadowActivity.IntentForResult started = call("wn2PluginDrawingCreate",
                "{\"callback\":\"cbSign\",\"savePoint\":\"APPINSIDE\",\"userInterfaceType\":\"BUTTON\"}");
        PenDrawingActivity pen = Robolectric.buildActivity(PenDrawingActivity.class, started.intent).setup().get();
        // The button layout's save button is found by its resource name.
        pen.findViewById(pen.getResources().getIdentifier("save", "id", pen.getPackageName())).performClick();
        // A negative answer gives CANCEL with the savePoint kept and an empty path.
        assertEquals("javascript:cbSign(\"CANCEL\",{\"savePoint\":\"APPINSIDE\",\"path\":\"\"});",
                answer(started, pen, AlertDialog.BUTTON_NEGATIVE));
    }

    @Test
    public void theSettingsScreenChangesThePen() throws Exception {
        ShadowActivity.IntentForResult started = call("wn2PluginDrawingCreate", "{\"callback\":\"cbSign\",\"savePoint\":\"APPINSIDE\"}");
        PenDrawingActivity pen = Robolectric.buildActivity(PenDrawingActivity.class, started.intent).setup().get();

        // Menu item 2 opens the settings screen and passes the current width as the string "10".
        shadowOf(pen).clickMenuItem(2);
        ShadowActivity.IntentForResult asked = shadowOf(pen).getNextStartedActivityForResult();
        assertEquals(WNInterfaceDrawing.ACTY_SETTINGS, asked.requestCode);
        assertEquals("10", asked.intent.getStringExtra("LINE_WIDTH"));
        ActivityController<SettingActivity> settings = Robolectric.buildActivity(SettingActivity.class, asked.intent).setup();
        SettingActivity screen = settings.get();
        String pkg = screen.getPackageName();
        ((SeekBar) screen.findViewById(screen.getResources().getIdentifier("red", "id", pkg))).setProgress(255);
        ((SeekBar) screen.findViewById(screen.getResources().getIdentifier("line_width", "id", pkg))).setProgress(29);
        screen.findViewById(screen.getResources().getIdentifier("ok", "id", pkg)).performClick();
        assertTrue(AppHost.runUntil(screen::isFinishing, 2000));
        // The settings screen is taken through pause, stop and destroy before its result reaches
        // the pen screen, as on a device.
        settings.pause().stop().destroy();
        shadowOf(pen).receiveResult(asked.intent, shadowOf(screen).getResultCode(), null);

        // a red stroke 30 px wide: a point 8.5 px off the line is painted
        View canvas = canvasOf(pen);
        stroke(canvas);
        // The stroke is not saved here, so the view is drawn into a bitmap of its own size to read
        // its pixels.
        Bitmap shown = Bitmap.createBitmap(canvas.getWidth(), canvas.getHeight(), Bitmap.Config.ARGB_8888);
        canvas.draw(new Canvas(shown));
        assertEquals(Color.RED, shown.getPixel(60, 60));
        // (66,54) is |66 - 54| / √2 ≈ 8.5 px from the line y = x, inside the 15 px half-width of a
        // 30 px stroke.
        assertEquals(Color.RED, shown.getPixel(66, 54));
    }

    @Test
    public void drawingOnAGivenImageSavesAJpg() throws Exception {
        File photo = photo("photo.jpg", Bitmap.CompressFormat.JPEG);
        ShadowActivity.IntentForResult started = call("wn2PluginDrawingOpen",
                "{\"callback\":\"cbImg\",\"savePoint\":\"APPOUTSIDE\",\"format\":\"JPG\",\"path\":\"" + photo + "\"}");
        assertEquals(WNInterfaceDrawing.ACTY_IMAGEMEMO, started.requestCode);
        assertEquals(ImageDrawingActivity.class.getName(), started.intent.getComponent().getClassName());
        ImageDrawingActivity image = Robolectric.buildActivity(ImageDrawingActivity.class, started.intent).setup().get();
        stroke(canvasOf(image));

        shadowOf(image).clickMenuItem(3);
        String js = answer(started, image, AlertDialog.BUTTON_POSITIVE);
        assertTrue(js, js.startsWith("javascript:cbImg(\"SUCCESS\","));
        String path = saved(js).getString("path");
        assertTrue(path, path.startsWith(image.getExternalFilesDir(null) + "/sign/") && path.endsWith(".jpg"));
        Bitmap jpg = BitmapFactory.decodeFile(path);
        // the default pen is red, over the blue picture
        assertTrue(Color.red(jpg.getPixel(60, 60)) > 200 && Color.blue(jpg.getPixel(60, 60)) < 60);
        assertTrue(Color.blue(jpg.getPixel(60, 150)) > 200 && Color.red(jpg.getPixel(60, 150)) < 60);
    }

    @Test
    public void withTheFixedRatioAnImageLargerThanTheScreenIsFittedIntoIt() throws Exception {
        // 1600x1200 has a 4:3 ratio and is larger than the emulated screen.
        Bitmap picture = Bitmap.createBitmap(1600, 1200, Bitmap.Config.ARGB_8888);
        File photo = new File(main.getFilesDir(), "large.jpg");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            picture.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // The stored KEY_USE_IMAGE_RATIO flag turns on the fixed ratio for this open.
        CommonLibUtil.setVariableToStorage("KEY_USE_IMAGE_RATIO", "true", main);
        ShadowActivity.IntentForResult started = call("wn2PluginDrawingOpen",
                "{\"callback\":\"cbImg\",\"savePoint\":\"APPINSIDE\",\"path\":\"" + photo + "\"}");
        ImageDrawingActivity image = Robolectric.buildActivity(ImageDrawingActivity.class, started.intent).setup().get();
        // The size is read from the layout params of the image screen's inner canvas, the first
        // child of its root view.
        ViewGroup.LayoutParams canvas = ((ViewGroup) canvasOf(image)).getChildAt(0).getLayoutParams();
        DisplayMetrics screen = image.getResources().getDisplayMetrics();
        // The canvas fits on the screen and keeps 4:3 within 4 px. For example, 480x360 gives 1440
        // = 1440.
        assertTrue(canvas.width + "x" + canvas.height, canvas.width <= screen.widthPixels && canvas.height <= screen.heightPixels
                && Math.abs(canvas.width * 3 - canvas.height * 4) <= 4);
    }

    @Test
    public void privacyKeepsTheDrawingOutOfTheGalleryAndBadCallsOpenNothing() throws Exception {
        File photo = photo("photo.png", Bitmap.CompressFormat.PNG);
        // Create with a path draws on the image too
        ShadowActivity.IntentForResult started = call("wn2PluginDrawingCreate",
                "{\"callback\":\"cbImg\",\"savePoint\":\"GALLERY\",\"privacy\":\"YES\",\"path\":\"" + photo + "\"}");
        assertEquals(WNInterfaceDrawing.ACTY_IMAGEMEMO, started.requestCode);
        ImageDrawingActivity image = Robolectric.buildActivity(ImageDrawingActivity.class, started.intent).setup().get();
        // Saves without drawing anything, since only the target folder is checked.
        shadowOf(image).clickMenuItem(3);
        File folder = new File(saved(answer(started, image, AlertDialog.BUTTON_POSITIVE)).getString("path")).getParentFile();
        // GALLERY with privacy YES saves into Pictures/<app name>/sign_nomedia, and that folder
        // holds a .nomedia file.
        assertEquals(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
                CommonLibHandler.getInstance().g_strAppName + "/sign_nomedia"), folder);
        assertTrue(new File(folder, ".nomedia").exists());

        // A missing image path starts no screen and shows a toast instead.
        assertNull(call("wn2PluginDrawingOpen", "{\"callback\":\"cbImg\",\"savePoint\":\"APPINSIDE\",\"path\":\"" + photo + ".gone\"}"));
        assertEquals("file path가 잘못 입력되었습니다!!", ShadowToast.getTextOfLatestToast());
        // Without a callback the input is refused with a toast, and again no screen starts.
        assertNull(call("wn2PluginDrawingCreate", "{\"savePoint\":\"APPINSIDE\"}"));
        assertEquals("입력값이 옳바르지 않습니다.", ShadowToast.getTextOfLatestToast());
    }

    private File photo(String name, Bitmap.CompressFormat format) throws Exception {
        // A plain blue 400x300 picture: the stroke from (20,20) to (100,100) falls inside it, and
        // (60,150) stays blue.
        Bitmap picture = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
        picture.eraseColor(Color.BLUE);
        File file = new File(main.getFilesDir(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            picture.compress(format, 90, out);
        }
        return file;
    }
}
