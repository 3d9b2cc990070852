/*
 * Lets the user edit a pen colour, opacity and stroke width with five seek bars and a live line
 * preview. onCreate parses the incoming extras into the shared fields red, green, blue, trans and
 * width. It then looks up the labels, builds the preview and binds each seek bar through
 * initSeekBar. Every bar change writes one field and calls updateLabels, which also repaints the
 * preview. The ok button hands the current fields back as decimal strings through the Controller;
 * cancel only finishes.
 */
package m.client.library.plugin.drawing.activity;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import m.client.android.library.core.common.DataHandler;
import m.client.android.library.core.common.Parameters;
import m.client.android.library.core.control.Controller;
import m.client.android.library.core.model.NetReqOptions;
import m.client.android.library.core.utils.CommonLibUtil;
import m.client.android.library.core.utils.PLog;
import m.client.android.library.core.view.AbstractActivity;

/**
 * 펜 설정 화면 (PenDrawingActivity, ImageDrawingActivity 의 편집 메뉴).
 * extra RED, GREEN, BLUE, TRANS(0~255), LINE_WIDTH 를 10진 문자열로 받아 보여주고,
 * 확인하면 같은 키를 back 파라미터로 Controller.actionHistoryBack 에 넘긴다 (RESULT_OK).
 * 취소/뒤로 가기는 RESULT_CANCELED 로 닫혀 펜은 그대로다.
 */
public class SettingActivity extends AbstractActivity {
	private static final String CLASS_TAG = "SettingActivity";

	// 선 굵기 범위 (SeekBar 는 0 부터이므로 MIN_WIDTH 를 더한다)
	private static final int MIN_WIDTH = 1;
	/**
	 * Width runs 1..50 while its seek bar runs 0..49, so the width is always the bar progress plus
	 * MIN_WIDTH.
	 */
	private static final int MAX_WIDTH = 50;

	/**
	 * Defaults used when an extra is missing or not a number; trans is the alpha, so 255 draws
	 * fully opaque.
	 */
	int red = 0, green = 0, blue = 0, trans = 255, width = 10;

	private View preview;
	private TextView redLabel, greenLabel, blueLabel, transLabel, widthLabel;

	/** 현재 펜으로 가로 선 하나를 그려 보여준다 */
	private class PenPreview extends View {
		/**
		 * One Paint reused for every redraw; onDraw sets its colour and width from the current
		 * fields each time.
		 */
		private final Paint paint = new Paint();

		public PenPreview(Context c) {
			super(c);
			paint.setAntiAlias(true);
			paint.setStyle(Paint.Style.STROKE);
			// Round caps make the stroke ends extend half the stroke width past each endpoint.
			paint.setStrokeCap(Paint.Cap.ROUND);
		}

		@Override
		protected void onDraw(Canvas canvas) {
			canvas.drawColor(Color.WHITE);
			// trans becomes the alpha channel, e.g. trans 128 with red 255 gives a
			// half-transparent red line.
			paint.setColor(Color.argb(trans, red, green, blue));
			paint.setStrokeWidth(width);
			float y = getHeight() / 2f;
			// The line is inset by half of MAX_WIDTH (25 px) at each end, so even a 50 px stroke
			// with round caps stays inside the view.
			canvas.drawLine(MAX_WIDTH / 2f, y, getWidth() - MAX_WIDTH / 2f, y, paint);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Intent intent = getIntent();
		// Each extra falls back to the field's current default through parse.
		red = parse(intent.getStringExtra("RED"), red);
		green = parse(intent.getStringExtra("GREEN"), green);
		blue = parse(intent.getStringExtra("BLUE"), blue);
		trans = parse(intent.getStringExtra("TRANS"), trans);
		width = parse(intent.getStringExtra("LINE_WIDTH"), width);
		PLog.i(CLASS_TAG, "### onCreate rgba(" + red + "," + green + "," + blue + "," + trans + ") width " + width);

		Resources res = getResources();
		String pkg = getPackageName();
		setTitle(CommonLibUtil.getResourceString(this, "plugin_drawing_setting_title", "펜 설정"));
		// Resources are resolved by name in the host package at runtime rather than through
		// generated ids.
		setContentView(res.getIdentifier("plugin_drawing_setting", "layout", pkg));

		preview = new PenPreview(this);
		LinearLayout previewLayout = (LinearLayout) findViewById(res.getIdentifier("preview_layout", "id", pkg));
		previewLayout.addView(preview, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

		redLabel = (TextView) findViewById(res.getIdentifier("red_label", "id", pkg));
		greenLabel = (TextView) findViewById(res.getIdentifier("green_label", "id", pkg));
		blueLabel = (TextView) findViewById(res.getIdentifier("blue_label", "id", pkg));
		transLabel = (TextView) findViewById(res.getIdentifier("trans_label", "id", pkg));
		widthLabel = (TextView) findViewById(res.getIdentifier("line_width_label", "id", pkg));

		initSeekBar((SeekBar) findViewById(res.getIdentifier("red", "id", pkg)), 255, red, "RED");
		initSeekBar((SeekBar) findViewById(res.getIdentifier("green", "id", pkg)), 255, green, "GREEN");
		initSeekBar((SeekBar) findViewById(res.getIdentifier("blue", "id", pkg)), 255, blue, "BLUE");
		initSeekBar((SeekBar) findViewById(res.getIdentifier("trans", "id", pkg)), 255, trans, "TRANS");
		// The bar stores width minus MIN_WIDTH, e.g. width 10 becomes progress 9 on a bar with max
		// 49.
		initSeekBar((SeekBar) findViewById(res.getIdentifier("line_width", "id", pkg)), MAX_WIDTH - MIN_WIDTH, width - MIN_WIDTH, "LINE_WIDTH");
		// setProgress in initSeekBar runs before the listener is attached, so no change callback
		// fires during setup; this call fills the labels and draws the first preview.
		updateLabels();

		((Button) findViewById(res.getIdentifier("ok", "id", pkg))).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// 돌려줄 값은 결과 Intent 가 아니라 back 파라미터로 간다
				Parameters back = new Parameters();
				back.putParam("RED", "" + red);
				back.putParam("GREEN", "" + green);
				back.putParam("BLUE", "" + blue);
				back.putParam("TRANS", "" + trans);
				back.putParam("LINE_WIDTH", "" + width);
				// The Controller carries the values back, so this screen does not call setResult
				// itself.
				Controller.getInstance().actionHistoryBack(back, "DEFAULT");
			}
		});

		((Button) findViewById(res.getIdentifier("cancel", "id", pkg))).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Closes without sending any values back.
				finish();
			}
		});
	}

	/** key 는 돌려줄 값의 이름 (RED, GREEN, BLUE, TRANS, LINE_WIDTH) */
	private void initSeekBar(SeekBar bar, int max, int value, final String key) {
		bar.setMax(max);
		// Only the bar is clamped, e.g. value 300 with max 255 shows 255 and -5 shows 0.
		bar.setProgress(Math.max(0, Math.min(value, max)));
		bar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				// Keys other than RED, GREEN, BLUE and TRANS fall to the width branch, so progress
				// 0 on the width bar gives width 1.
				if (key.equals("RED")) {
					red = progress;
				} else if (key.equals("GREEN")) {
					green = progress;
				} else if (key.equals("BLUE")) {
					blue = progress;
				} else if (key.equals("TRANS")) {
					trans = progress;
				} else {
					width = progress + MIN_WIDTH;
				}
				// Refreshes every label and the preview after any single bar moves.
				updateLabels();
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}
		});
	}

	/**
	 * Rebuilds all five label texts from the fields and invalidates the preview, so its next
	 * onDraw uses the new values.
	 */
	private void updateLabels() {
		redLabel.setText(CommonLibUtil.getResourceString(this, "plugin_drawing_setting_red", "빨강") + " : " + red);
		greenLabel.setText(CommonLibUtil.getResourceString(this, "plugin_drawing_setting_green", "초록") + " : " + green);
		blueLabel.setText(CommonLibUtil.getResourceString(this, "plugin_drawing_setting_blue", "파랑") + " : " + blue);
		transLabel.setText(CommonLibUtil.getResourceString(this, "plugin_drawing_setting_trans", "불투명도") + " : " + trans);
		widthLabel.setText(CommonLibUtil.getResourceString(this, "plugin_drawing_setting_width", "선 굵기") + " : " + width);
		preview.invalidate();
	}

	private static int parse(String value, int def) {
		// parseInt throws on null, empty or non-numeric text (including surrounding spaces), and
		// every such case returns def, e.g. "12" gives 12 and null gives def.
		try {
			return Integer.parseInt(value);
		} catch (Exception e) {
			return def;
		}
	}

	/**
	 * The remaining AbstractActivity callbacks do nothing on this screen.
	 */
	@Override
	public void onApplicationWillTerminate() {
	}

	@Override
	public void onFinishedCaptureView() {
	}

	@Override
	public void onRestoreActivity(Parameters params) {
	}

	@Override
	public void requestData(String trCode, String callbackName, DataHandler dhandler, NetReqOptions netReqOptions) {
	}

	@Override
	public void responseData(int nDataType, String trCode, String callbackName, String data, NetReqOptions netReqOptions) {
	}

	@Override
	public void handlingError(String agent, String trCode, String errorCode, String errorMsg, NetReqOptions netReqOptions) {
	}
}
