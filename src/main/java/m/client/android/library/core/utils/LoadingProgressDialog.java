package m.client.android.library.core.utils;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.WindowManager;

/**
 * <pre>
 * 로딩 다이얼로그.
 * </pre>
 * 
 */
public class LoadingProgressDialog extends Dialog {

    /**
     * <pre>
     * 생성자.
     * </pre>
     * 
     * @param context
     */
    public LoadingProgressDialog(Context context) {
        // 기본 다이얼로그 테마에 로딩 레이아웃(이름으로 찾음, 앱 패키지)을 내용으로 보여준다.
        super(context);
        setContentView(context.getResources().getIdentifier("core_progressdialoglayout", "layout", context.getPackageName()));
    }

    /**
     * <pre>
     * 다이얼로그를 보여준다.
     * </pre>
     * 
     * @param context
     * @param title
     * @param message
     * @return
     */
    public static LoadingProgressDialog show(Context context, CharSequence title, CharSequence message) {
        // The shorter show overloads default to indeterminate false, cancelable false and no
        // cancel listener.
        return show(context, title, message, false);
    }

    /**
     * <pre>
     * 다이얼로그를 보여준다.
     * </pre>
     * 
     * @param context
     * @param title
     * @param message
     * @param indeterminate
     * @return
     */
    public static LoadingProgressDialog show(Context context, CharSequence title, CharSequence message, boolean indeterminate) {
        return show(context, title, message, indeterminate, false, null);
    }

    /**
     * <pre>
     * 다이얼로그를 보여준다.
     * </pre>
     * 
     * @param context
     * @param title
     * @param message
     * @param indeterminate
     * @param cancelable
     * @return
     */
    public static LoadingProgressDialog show(Context context, CharSequence title, CharSequence message, boolean indeterminate, boolean cancelable) {
        return show(context, title, message, indeterminate, cancelable, null);
    }

    /**
     * <pre>
     * 다이얼로그를 보여준다.
     * </pre>
     * 
     * @param context
     * @param title
     * @param message
     * @param indeterminate
     * @param cancelable
     * @param cancelListener
     * @return
     */
    public static LoadingProgressDialog show(Context context, CharSequence title, CharSequence message, boolean indeterminate, boolean cancelable, DialogInterface.OnCancelListener cancelListener) {
        LoadingProgressDialog dialog = new LoadingProgressDialog(context);
        dialog.setTitle(title);
        dialog.setCancelable(cancelable);
        dialog.setOnCancelListener(cancelListener);
        // The window fills the screen with a transparent background and no dimming, so the screen
        // behind stays visible at full brightness.
        dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        // The window is configured before show(), so the first frame already uses these settings.
        dialog.show();
        return dialog;
    }
}
