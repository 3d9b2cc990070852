package m.client.library.addon.popup;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.text.TextUtils;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.TimePicker;

import java.text.DateFormatSymbols;
import java.util.Calendar;
import java.util.Locale;

import m.client.android.library.core.utils.PLog;
import m.client.android.library.core.utils.Utils;

import org.json.JSONObject;

/**
 * 날짜 / 시간 선택 팝업 (WNInterfacePopup 의 wn2PopupRequestDatePicker, wnRequestDatePickerEx)
 *
 * 날짜 값(initDate, minDate, maxDate)은 "yyyyMMdd[HHmm]", 시간 타입은 "HHmm" 도 받는다. 빈 값: 초기값은 현재, 범위는 제한 없음.
 * 응답 : javascript:WNResponseDatePicker(callback, '{"dateInfo":{"status":"SUCCESS", 타입별 값}}')
 *        취소 : javascript:WNResponseDatePicker(callback, '{"status":"FAIL","error":"cancel."}')
 * 화면 : WNInterfacePopup.TIMEPICKER_MODE 0(기본) 이면 YMD/DMY 는 달력, HM12/HM24 는 시계,
 *        2(spinner) 이거나 부분 날짜 타입(YM, MMYYYY, YYYY, MM, DD) 이면 휠(NumberPicker) 팝업.
 *        범위 밖의 선택은 가까운 경계값으로 맞춘다.
 */
public class DatePickerUtils {

	private static final String TAG = "DatePickerUtils";

	/** 타입 코드 (WNInterfacePopup 의 dateType) */
	private static final int TYPE_HM12 = 1;
	private static final int TYPE_HM24 = 2;
	private static final int TYPE_YMD = 3;
	private static final int TYPE_YM = 4;
	private static final int TYPE_MMYYYY = 5;
	private static final int TYPE_YYYY = 6;
	private static final int TYPE_MM = 7;
	private static final int TYPE_DD = 8;
	private static final int TYPE_DMY = 9;

	/** 값 배열 인덱스 : {yyyy, MM(1~12), dd, HH, mm} */
	private static final int Y = 0;
	private static final int M = 1;
	private static final int D = 2;
	private static final int H = 3;
	private static final int MI = 4;

	/** 휠 항목 */
	private static final int F_YEAR = 0;
	private static final int F_MONTH = 1;
	private static final int F_DAY = 2;
	private static final int F_HOUR = 3;
	private static final int F_MINUTE = 4;
	private static final int F_HOUR12 = 5;
	private static final int F_AMPM = 6;

	/** 휠 NumberPicker 의 tag (항목 순서대로) */
	private static final String[] FIELD_TAGS = { "yyyy", "MM", "dd", "HH", "mm", "hh", "ampm" };

	private static final int MIN_YEAR = 1900;
	private static final int MAX_YEAR = 2100;

	/**
	 * 팝업 다이얼로그용 테마 Context (Utils.getTheme 과 같다)
	 */
	public static Context getTheme(Context context) {
		return Utils.getTheme(context);
	}

	/**
	 * 팝업 다이얼로그 테마 리소스 ID (Utils.getTheme 과 같은 테마)
	 */
	public static int getContextStyle(Context context) {
		return android.R.style.Theme_DeviceDefault_Light_Dialog_Alert;
	}

	/**
	 * 날짜 / 시간 선택 팝업을 띄운다 (UI 스레드에서 호출)
	 *
	 * @param act      화면
	 * @param callback 페이지 콜백 (JS 식 그대로 넣는다)
	 * @param type     타입 코드 1 HM12, 2 HM24, 3 YMD, 4 YM, 5 MMYYYY, 6 YYYY, 7 MM, 8 DD, 9 DMY (그 외는 YMD)
	 * @param initDate 초기값
	 * @param minDate  최소값
	 * @param maxDate  최대값
	 * @param webView  응답할 웹뷰
	 * @param legacy   wnRequestDatePickerEx 호출 여부
	 * @param focus    0 미지정, 1 FOCUS (입력 포커스로 연 경우: 닫힐 때 웹뷰 포커스를 푼다), 2 PRESS
	 * @param interval 분 간격 (0 이하는 1)
	 * @param lang     언어 코드 (ko, en ...), 빈 값은 기기 언어
	 */
	public static void showPicker(final Activity act, final String callback, int type, String initDate, String minDate, String maxDate, final WebView webView, boolean legacy, final int focus, int interval, String lang) {
		if (type < TYPE_HM12 || type > TYPE_DMY) {
			type = TYPE_YMD;
		}

		PLog.d(TAG, "showPicker type:" + type + " init:" + initDate + " min:" + minDate + " max:" + maxDate + " interval:" + interval + " legacy:" + legacy + " focus:" + focus + " lang:" + lang);

		final Picker p = new Picker(type, interval);
		p.min = parse(minDate, p.isTime(), 1, 1);
		p.max = parse(maxDate, p.isTime(), 12, 31);
		p.cur = parseInit(initDate, p.isTime());
		p.clamp();

		// 언어 설정을 적용한 다이얼로그 Context
		ContextThemeWrapper ctx = new ContextThemeWrapper(act, getContextStyle(act));
		Locale locale = Locale.getDefault();
		if (!TextUtils.isEmpty(lang)) {
			locale = Locale.forLanguageTag(lang);
			Configuration conf = new Configuration();
			conf.setLocale(locale);
			ctx.applyOverrideConfiguration(conf);
		}

		AlertDialog dialog;
		boolean spinner = WNInterfacePopup.TIMEPICKER_MODE == 2;

		if (!spinner && (type == TYPE_YMD || type == TYPE_DMY)) {
			dialog = createCalendarDialog(ctx, act, callback, webView, p);
		} else if (!spinner && (type == TYPE_HM12 || type == TYPE_HM24)) {
			dialog = createClockDialog(ctx, act, callback, webView, p);
		} else {
			dialog = createWheelDialog(ctx, act, callback, webView, p, locale);
		}

		dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface d) {
				sendCancel(act, webView, callback);
			}
		});

		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface d) {
				// 입력 포커스로 연 경우 다시 누르면 열리도록 포커스를 푼다
				if (focus == 1) {
					webView.clearFocus();
				}
			}
		});

		dialog.show();
	}

	/** 달력 (YMD, DMY) */
	private static AlertDialog createCalendarDialog(Context ctx, final Activity act, final String callback, final WebView webView, final Picker p) {
		DatePickerDialog dialog = new DatePickerDialog(ctx, new DatePickerDialog.OnDateSetListener() {
			@Override
			public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
				p.cur[Y] = year;
				p.cur[M] = monthOfYear + 1;
				p.cur[D] = dayOfMonth;
				p.clamp();
				sendResult(act, webView, callback, p);
			}
		}, p.cur[Y], p.cur[M] - 1, p.cur[D]);

		if (p.min != null) {
			dialog.getDatePicker().setMinDate(toMillis(p.min, false));
		}
		if (p.max != null) {
			dialog.getDatePicker().setMaxDate(toMillis(p.max, true));
		}
		return dialog;
	}

	/** 시계 (HM12, HM24) : 분은 간격 단위로 내림 */
	private static AlertDialog createClockDialog(Context ctx, final Activity act, final String callback, final WebView webView, final Picker p) {
		return new TimePickerDialog(ctx, new TimePickerDialog.OnTimeSetListener() {
			@Override
			public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
				p.cur[H] = hourOfDay;
				p.cur[MI] = minute;
				p.clamp();
				sendResult(act, webView, callback, p);
			}
		}, p.cur[H], p.cur[MI], p.type == TYPE_HM24);
	}

	/** 휠 (spinner 모드, 부분 날짜 타입) */
	private static AlertDialog createWheelDialog(Context ctx, final Activity act, final String callback, final WebView webView, final Picker p, Locale locale) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getTheme(ctx));
		Context dctx = builder.getContext();

		p.ampm = DateFormatSymbols.getInstance(locale).getAmPmStrings();

		int[] fields;
		switch (p.type) {
			case TYPE_HM12:
				// 한국어는 "오전 10:30", 그 외는 "10:30 AM" 순서
				if ("ko".equals(locale.getLanguage())) {
					fields = new int[] { F_AMPM, F_HOUR12, F_MINUTE };
				} else {
					fields = new int[] { F_HOUR12, F_MINUTE, F_AMPM };
				}
				break;
			case TYPE_HM24:
				fields = new int[] { F_HOUR, F_MINUTE };
				break;
			case TYPE_DMY:
				fields = new int[] { F_DAY, F_MONTH, F_YEAR };
				break;
			case TYPE_YM:
				fields = new int[] { F_YEAR, F_MONTH };
				break;
			case TYPE_MMYYYY:
				fields = new int[] { F_MONTH, F_YEAR };
				break;
			case TYPE_YYYY:
				fields = new int[] { F_YEAR };
				break;
			case TYPE_MM:
				fields = new int[] { F_MONTH };
				break;
			case TYPE_DD:
				fields = new int[] { F_DAY };
				break;
			default:
				fields = new int[] { F_YEAR, F_MONTH, F_DAY };
				break;
		}

		LinearLayout row = new LinearLayout(dctx);
		row.setOrientation(LinearLayout.HORIZONTAL);
		row.setGravity(Gravity.CENTER);

		for (final int field : fields) {
			NumberPicker np = new NumberPicker(dctx);
			np.setTag(FIELD_TAGS[field]);
			np.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
			np.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
				@Override
				public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
					p.read();
					p.clamp();
					p.refresh();
				}
			});
			p.views[field] = np;
			row.addView(np, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
		}
		p.refresh();

		builder.setView(row);
		builder.setPositiveButton(dctx.getText(android.R.string.ok), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				p.read();
				p.clamp();
				sendResult(act, webView, callback, p);
			}
		});
		builder.setNegativeButton(dctx.getText(android.R.string.cancel), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
			}
		});
		return builder.create();
	}

	/** 선택값 응답 */
	private static void sendResult(Activity act, final WebView webView, String callback, Picker p) {
		JSONObject dateInfo = new JSONObject();
		try {
			dateInfo.put("status", "SUCCESS");

			String yyyy = String.valueOf(p.cur[Y]);
			String MM = two(p.cur[M]);
			String dd = two(p.cur[D]);

			switch (p.type) {
				case TYPE_HM12:
					int h12 = p.cur[H] % 12;
					dateInfo.put("hh", two(h12 == 0 ? 12 : h12)).put("mm", two(p.cur[MI])).put("ampm", p.cur[H] < 12 ? "AM" : "PM");
					break;
				case TYPE_HM24:
					dateInfo.put("HH", two(p.cur[H])).put("mm", two(p.cur[MI]));
					break;
				case TYPE_YM:
				case TYPE_MMYYYY:
					dateInfo.put("yyyy", yyyy).put("MM", MM);
					break;
				case TYPE_YYYY:
					dateInfo.put("yyyy", yyyy);
					break;
				case TYPE_MM:
					dateInfo.put("MM", MM);
					break;
				case TYPE_DD:
					dateInfo.put("dd", dd);
					break;
				default:
					Calendar cal = Calendar.getInstance();
					cal.clear();
					cal.set(p.cur[Y], p.cur[M] - 1, p.cur[D]);
					dateInfo.put("yyyy", yyyy).put("MM", MM).put("dd", dd).put("week", cal.get(Calendar.WEEK_OF_YEAR));
					break;
			}
		} catch (Exception e) {
			PLog.printTrace(e);
		}

		JSONObject resultJson = new JSONObject();
		try {
			resultJson.put("dateInfo", dateInfo);
		} catch (Exception e) {
			PLog.printTrace(e);
		}

		loadResponse(act, webView, callback, resultJson.toString());
	}

	/** 취소 응답 (WNInterfacePopup.cancelEvent 와 같은 형식) */
	private static void sendCancel(Activity act, WebView webView, String callback) {
		JSONObject resultJson = new JSONObject();
		try {
			resultJson.put("status", "FAIL");
			resultJson.put("error", "cancel.");
		} catch (Exception e) {
			PLog.printTrace(e);
		}
		loadResponse(act, webView, callback, resultJson.toString());
	}

	private static void loadResponse(Activity act, final WebView webView, String callback, String json) {
		final String url = "javascript:WNResponseDatePicker(" + callback + ", " + JSONObject.quote(json) + ")";
		act.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				webView.loadUrl(url);
			}
		});
	}

	private static String two(int v) {
		return v > 9 ? String.valueOf(v) : "0" + v;
	}

	/**
	 * "yyyyMMdd[HHmm]" (시간 타입은 "HHmm" 도) → {yyyy, MM, dd, HH, mm}
	 * 날짜에서 빠진 월/일은 defMonth / defDay, 값이 없거나 숫자가 아니면 null
	 */
	private static int[] parse(String s, boolean time, int defMonth, int defDay) {
		if (TextUtils.isEmpty(s)) {
			return null;
		}
		s = s.trim();
		try {
			int[] v = new int[5];
			if (time) {
				String hm;
				if (s.length() >= 12) {
					hm = s.substring(8, 12);
				} else if (s.length() >= 4 && s.length() <= 6) {
					hm = s.substring(0, 4);
				} else {
					return null;
				}
				v[H] = Integer.parseInt(hm.substring(0, 2));
				v[MI] = Integer.parseInt(hm.substring(2, 4));
			} else {
				if (s.length() < 4) {
					return null;
				}
				v[Y] = Integer.parseInt(s.substring(0, 4));
				v[M] = s.length() >= 6 ? Integer.parseInt(s.substring(4, 6)) : defMonth;
				v[D] = s.length() >= 8 ? Integer.parseInt(s.substring(6, 8)) : defDay;
			}
			return v;
		} catch (NumberFormatException e) {
			PLog.w(TAG, "invalid date value [" + s + "]");
			return null;
		}
	}

	/** 초기값 : 빠진 값은 현재 날짜/시간, 넘치는 값은 달력 계산으로 넘긴다 (20241301 → 2025.01.01) */
	private static int[] parseInit(String s, boolean time) {
		Calendar now = Calendar.getInstance();
		int[] v = parse(s, time, now.get(Calendar.MONTH) + 1, now.get(Calendar.DAY_OF_MONTH));
		if (v == null) {
			v = new int[5];
			v[Y] = now.get(Calendar.YEAR);
			v[M] = now.get(Calendar.MONTH) + 1;
			v[D] = now.get(Calendar.DAY_OF_MONTH);
			v[H] = now.get(Calendar.HOUR_OF_DAY);
			v[MI] = now.get(Calendar.MINUTE);
		} else if (time) {
			v[Y] = now.get(Calendar.YEAR);
			v[M] = now.get(Calendar.MONTH) + 1;
			v[D] = now.get(Calendar.DAY_OF_MONTH);
		} else {
			v[H] = now.get(Calendar.HOUR_OF_DAY);
			v[MI] = now.get(Calendar.MINUTE);
		}

		Calendar cal = Calendar.getInstance();
		cal.clear();
		cal.set(v[Y], v[M] - 1, v[D], v[H], v[MI]);
		v[Y] = cal.get(Calendar.YEAR);
		v[M] = cal.get(Calendar.MONTH) + 1;
		v[D] = cal.get(Calendar.DAY_OF_MONTH);
		v[H] = cal.get(Calendar.HOUR_OF_DAY);
		v[MI] = cal.get(Calendar.MINUTE);
		return v;
	}

	private static long toMillis(int[] v, boolean endOfDay) {
		Calendar cal = Calendar.getInstance();
		cal.clear();
		cal.set(v[Y], v[M] - 1, Math.min(v[D], daysInMonth(v[Y], v[M])));
		if (endOfDay) {
			cal.add(Calendar.DAY_OF_MONTH, 1);
			return cal.getTimeInMillis() - 1;
		}
		return cal.getTimeInMillis();
	}

	private static int daysInMonth(int year, int month) {
		Calendar cal = Calendar.getInstance();
		cal.clear();
		cal.set(year, month - 1, 1);
		return cal.getActualMaximum(Calendar.DAY_OF_MONTH);
	}

	/**
	 * 선택 상태 : 현재값, 범위, 휠
	 */
	private static class Picker {
		final int type;
		/** 분 간격 */
		final int step;
		int[] cur;
		int[] min;
		int[] max;
		final NumberPicker[] views = new NumberPicker[FIELD_TAGS.length];
		String[] ampm;

		Picker(int type, int interval) {
			this.type = type;
			this.step = interval > 1 && interval < 60 ? interval : 1;
		}

		boolean isTime() {
			return type == TYPE_HM12 || type == TYPE_HM24;
		}

		/** 타입의 단위로 비교할 값 */
		long key(int[] v) {
			switch (type) {
				case TYPE_HM12:
				case TYPE_HM24:
					return v[H] * 100L + v[MI];
				case TYPE_YYYY:
					return v[Y];
				case TYPE_YM:
				case TYPE_MMYYYY:
				case TYPE_MM:
					return v[Y] * 100L + v[M];
				default:
					return v[Y] * 10000L + v[M] * 100L + v[D];
			}
		}

		/** 타입의 단위까지 from 의 값을 옮긴다 */
		void copy(int[] from) {
			if (isTime()) {
				cur[H] = from[H];
				cur[MI] = from[MI];
				return;
			}
			cur[Y] = from[Y];
			if (type != TYPE_YYYY) {
				cur[M] = from[M];
			}
			if (type == TYPE_YMD || type == TYPE_DMY || type == TYPE_DD) {
				cur[D] = from[D];
			}
		}

		/** 월의 마지막 날, 분 간격, 최소/최대 범위를 맞춘다 */
		void clamp() {
			cur[D] = Math.min(cur[D], daysInMonth(cur[Y], cur[M]));
			cur[MI] -= cur[MI] % step;
			if (min != null && key(cur) < key(min)) {
				copy(min);
				// 최소 분이 간격에 맞지 않으면 다음 간격으로 올린다
				if (isTime() && cur[MI] % step != 0) {
					cur[MI] += step - cur[MI] % step;
					if (cur[MI] > 59) {
						cur[MI] -= step;
					}
				}
			}
			if (max != null && key(cur) > key(max)) {
				copy(max);
				cur[MI] -= cur[MI] % step;
			}
			cur[D] = Math.min(cur[D], daysInMonth(cur[Y], cur[M]));
		}

		/** 휠의 값을 현재값으로 읽는다 */
		void read() {
			if (views[F_YEAR] != null) {
				cur[Y] = views[F_YEAR].getValue();
			}
			if (views[F_MONTH] != null) {
				cur[M] = views[F_MONTH].getValue();
			}
			if (views[F_DAY] != null) {
				cur[D] = views[F_DAY].getValue();
			}
			if (views[F_HOUR] != null) {
				cur[H] = views[F_HOUR].getValue();
			}
			if (views[F_HOUR12] != null) {
				cur[H] = views[F_AMPM].getValue() * 12 + views[F_HOUR12].getValue();
			}
			if (views[F_MINUTE] != null) {
				cur[MI] = views[F_MINUTE].getValue() * step;
			}
		}

		/** 현재값에 맞추어 휠의 범위와 값을 다시 그린다 */
		void refresh() {
			boolean minY = min != null && cur[Y] == min[Y];
			boolean maxY = max != null && cur[Y] == max[Y];
			boolean minM = minY && cur[M] == min[M];
			boolean maxM = maxY && cur[M] == max[M];
			boolean minH = min != null && cur[H] == min[H];
			boolean maxH = max != null && cur[H] == max[H];

			if (views[F_YEAR] != null) {
				setRange(F_YEAR, min != null ? min[Y] : MIN_YEAR, max != null ? max[Y] : MAX_YEAR, cur[Y]);
			}
			if (views[F_MONTH] != null) {
				setRange(F_MONTH, minY ? min[M] : 1, maxY ? max[M] : 12, cur[M]);
			}
			if (views[F_DAY] != null) {
				setRange(F_DAY, minM ? min[D] : 1, Math.min(daysInMonth(cur[Y], cur[M]), maxM ? max[D] : 31), cur[D]);
			}
			if (views[F_HOUR] != null) {
				setRange(F_HOUR, min != null ? min[H] : 0, max != null ? max[H] : 23, cur[H]);
			}
			if (views[F_AMPM] != null) {
				int base = cur[H] >= 12 ? 12 : 0;
				setRange(F_AMPM, min != null && min[H] >= 12 ? 1 : 0, max != null && max[H] < 12 ? 0 : 1, base / 12);
				setRange(F_HOUR12, Math.max(0, (min != null ? min[H] : 0) - base), Math.min(11, (max != null ? max[H] : 23) - base), cur[H] - base);
			}
			if (views[F_MINUTE] != null) {
				setRange(F_MINUTE, minH ? (min[MI] + step - 1) / step : 0, maxH ? max[MI] / step : 59 / step, cur[MI] / step);
			}
		}

		private void setRange(int field, int lo, int hi, int value) {
			NumberPicker np = views[field];
			if (hi < lo) {
				hi = lo;
			}
			String[] labels = new String[hi - lo + 1];
			for (int i = 0; i < labels.length; i++) {
				labels[i] = label(field, lo + i);
			}
			np.setDisplayedValues(null);
			np.setMinValue(lo);
			np.setMaxValue(hi);
			np.setDisplayedValues(labels);
			np.setValue(Math.max(lo, Math.min(hi, value)));
		}

		private String label(int field, int v) {
			switch (field) {
				case F_YEAR:
					return String.valueOf(v);
				case F_HOUR12:
					return two(v == 0 ? 12 : v);
				case F_AMPM:
					return ampm[v];
				case F_MINUTE:
					return two(v * step);
				default:
					return two(v);
			}
		}
	}
}
