/*
 * Turns JSON requests from a web page into native Android popups and sends the results back by
 * loading javascript: URLs into a WebView. The popups are confirm dialogs, normal, single and
 * multi choice lists, date and calendar pickers, and toasts. Most entry methods parse their
 * argument on the calling thread and post the dialog work to the UI thread with runOnUiThread; the
 * ones that return a String hand back a small status JSON (PROCESSING or FAIL) at once. Button and
 * item handlers build a result JSON, quote it, and call a fixed page function such as
 * WNCBSingleChoicePopup, passing the page's callback name unquoted. Static flags shared by every
 * instance keep a second list popup of the same kind from opening until the first is answered, and
 * shown dialogs are recorded in AlertDialogHistoryManager's list so their handlers can remove
 * them.
 */
package m.client.library.addon.popup;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.DialogInterface;
import android.os.Build;
import android.os.CountDownTimer;
import android.text.TextUtils;
import android.util.SparseBooleanArray;
import android.view.ContextThemeWrapper;
import android.webkit.WebView;
import android.widget.DatePicker;
import android.widget.Toast;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import m.client.android.library.core.control.AbstractInterface;
import m.client.android.library.core.managers.ActivityHistoryManager;
import m.client.android.library.core.utils.CommonLibUtil;
import m.client.android.library.core.utils.Logger;
import m.client.android.library.core.utils.PLog;
import m.client.android.library.core.view.AbstractActivity;
import m.client.android.library.core.view.MainActivity;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Inherits callerObject, webView and hideKeybord() from AbstractInterface. callerObject is the
 * activity used for UI-thread posts, resources and the fragment manager, and webView is where most
 * results are delivered.
 */
public class WNInterfacePopup extends AbstractInterface {
	/**
	 * 버전(배포 날짜)
	 */
	String version = "version  \t\t[ 2.1.4.30]";

	String date = "release_date \t[ 2022.01.12 ]";

	String name = "name\t\t\t[ Addon Popup ]";

	/**
	 * Static, so only the first instance created in the process writes the three identification
	 * strings above with Logger.w. Every later constructor skips the block.
	 */
	private static boolean isPrintLog = false;

	public WNInterfacePopup( AbstractActivity abscallerObject, WebView webView ) {
		super( abscallerObject, webView );

		if( !isPrintLog ) {
			Logger.w( version );
			Logger.w( date );
			Logger.w( name );

			isPrintLog = true;
		}
	}

	/**
	 * Cancel handler attached to the confirm and list dialogs. It clears the confirm-popup flag,
	 * dismisses the dialog and drops it from AlertDialogHistoryManager's list when present. It
	 * sends nothing to the page, so a cancelled dialog produces no JavaScript callback.
	 */
	private DialogInterface.OnCancelListener mCancleListener = new DialogInterface.OnCancelListener() {
		@Override
		public void onCancel( DialogInterface dialog ) {
			confirmPopupDuplicateEventCheck = false;
			dialog.dismiss();

			if( AlertDialogHistoryManager.getListDialog().contains( dialog ) ) {
				AlertDialogHistoryManager.getListDialog().remove( dialog );
			}
		}

	};

	/**
	 * multi 버튼 callback
	 * 
	 * @param listInfo
	 * @param buttonInfo
	 * @param sparseBooleanArray
	 * @param index
	 */
	private void popupMultiChoiceButtonProcess( final JSONArray listInfo, final JSONArray buttonInfo, SparseBooleanArray sparseBooleanArray, final int index ) {
		// Builds the multi-choice result from the ListView's checked positions and the index of
		// the tapped button (0 positive, 1 neutral, 2 negative). It then calls
		// WNCBMultiChoicePopup with the quoted result and that button's cbFuncName.
		try {
			final StringBuffer result = new StringBuffer();
			final JSONObject resultJson = new JSONObject();

			JSONArray selectedListInfo = new JSONArray();

			final int listCount = listInfo.length();
			String title = "";
			String value = "";

			// Walks every row of listInfo, not only the entries in the sparse array. For example,
			// with rows 0 and 2 checked out of three, selectedListInfo gets two objects whose
			// index values are 0 and 2. With nothing checked, an empty array is still sent.
			for( int i = 0; i < listCount; i++ ) {
				// SparseBooleanArray.get returns false for positions it never recorded, so
				// unchecked rows need no special handling.
				boolean check = sparseBooleanArray.get( i );

				if( check ) {
					title = listInfo.getJSONObject( i ).getString( "title" );
					value = listInfo.getJSONObject( i ).getString( "value" );

					JSONObject jsonInfo = new JSONObject();
					jsonInfo.put( "title", title );
					jsonInfo.put( "value", value );
					jsonInfo.put( "index", i );

					selectedListInfo.put( jsonInfo );
				}
			}

			resultJson.put( "selectedListInfo", selectedListInfo );

			// index picks the button entry whose cbFuncName receives the result. The button
			// handlers pass 0, 1 or 2 to match their slot.
			JSONObject o = (JSONObject)buttonInfo.get( index );

			// The result JSON is quoted into a string literal, while cbFuncName is appended raw.
			// For example, the page receives WNCBMultiChoicePopup("{\"selectedListInfo\":[...]}",
			// onPick), so the callback must be valid script text.
			result.append( "javascript:WNCBMultiChoicePopup(" ).append( JSONObject.quote(  resultJson.toString() ) ).append( ", " ).append( o.getString( "cbFuncName" ) ).append( ")" );

			// WebView calls belong on the UI thread, so the load is posted even when the handler
			// is already running there.
			callerObject.runOnUiThread( new Runnable() {
				@Override
				public void run() {
					webView.loadUrl( result.toString() );
				}
			} );
		} catch( Exception e ) {
			// Any JSON failure is only logged, such as a checked row without "value" or a button
			// without cbFuncName, and then no callback reaches the page.
			PLog.printTrace( e );
		}
	};

	/**
	 * popupSigle 버톤 프로세싱
	 * 
	 * @param jsonArrayInfo
	 * @param jsonButtonInfo
	 * @param selectIndex
	 * @param index
	 */
	private void popupSingleChoiceButtonProcess( final JSONArray jsonArrayInfo, final JSONArray jsonButtonInfo, final int selectIndex, final int index ) {
		// ListView reports -1 when no row is checked. Tapping a button with no selection therefore
		// sends nothing, and a null list or a negative button index is ignored the same way.
		if( jsonArrayInfo == null || selectIndex < 0 || index < 0 ) {
			return;
		}

		try {
			final StringBuffer result = new StringBuffer();

			// A selectIndex past the end of the list throws here and ends in the catch below with
			// only a log entry.
			String title = ((JSONObject)jsonArrayInfo.get( selectIndex )).getString( "title" );
			String value = ((JSONObject)jsonArrayInfo.get( selectIndex )).getString( "value" );
			JSONObject object = (JSONObject)jsonButtonInfo.get( index );

			JSONObject resultJson = new JSONObject();
			// Single-choice results carry the index, title and value of the one selected row. For
			// example, picking row 1 gives
			// {"selectedIdx":1,"selectedTitle":...,"selectedVal":...}.
			resultJson.put( "selectedIdx", selectIndex );
			resultJson.put( "selectedTitle", title );
			resultJson.put( "selectedVal", value );

			// Same shape as the multi-choice call: the quoted result comes first and the button's
			// raw cbFuncName second.
			result.append( "javascript:WNCBSingleChoicePopup(" ).append( JSONObject.quote( resultJson.toString() ) ).append( ", " ).append( object.getString( "cbFuncName" ) ).append( ")" );

			callerObject.runOnUiThread( new Runnable() {
				@Override
				public void run() {
					webView.loadUrl( result.toString() );
				}
			} );
		} catch( Exception e ) {
			PLog.printTrace( e );
		}
	};

	/**
	 * Opens CustomDatePickerDialog preset from value, which is text in yyyyMMdd form. On set, it
	 * sends the chosen date and its week of year to WNResponseDatePicker; on cancel, cancelEvent
	 * sends a FAIL result instead. It is called from wn2PopupRequestDatePicker's posted Runnable,
	 * so it runs on the UI thread.
	 */
	private void showCalendar( final String callBackFuncName, String value ) {
		CustomDatePickerDialog.OnDateSetListener listener = new CustomDatePickerDialog.OnDateSetListener() {
			@Override
			public void onDateSet( DatePicker view, int year, int monthOfYear, int dayOfMonth ) {
				JSONObject object = new JSONObject();

				// The picker reports zero-based months. Month index 2 becomes 3 here and is then
				// padded to "03".
				monthOfYear++;

				String yyyy = String.valueOf( year );
				// Values 1 to 9 get a leading zero and 10 and up stay as they are, so the combined
				// text is always eight digits for four-digit years.
				String MM = monthOfYear > 9 ? String.valueOf( monthOfYear ) : "0" + monthOfYear;
				String dd = dayOfMonth > 9 ? String.valueOf( dayOfMonth ) : "0" + dayOfMonth;

				String date = yyyy + MM + dd;

				// The padded text is parsed back into a Date so Calendar can compute WEEK_OF_YEAR.
				// That number follows the default locale's rules for the first day of the week and
				// the first week of the year.
				DateFormat format = new SimpleDateFormat( "yyyyMMdd" );

				Date d = null;
				// Stays -1 if parsing fails, and -1 is then sent to the page as the week.
				int week = -1;

				try {
					d = format.parse( date );
					Calendar cal = Calendar.getInstance();
					cal.setTime( d );

					week = cal.get( Calendar.WEEK_OF_YEAR );
				} catch( ParseException e ) {
					e.printStackTrace();
				}

				try {

					object.put( "status", "SUCCESS" );
					// yyyy, MM and dd are sent as zero-padded strings, and week is sent as an
					// integer.
					object.put( "yyyy", yyyy ).put( "MM", MM ).put( "dd", dd ).put( "week", week );
				} catch( JSONException e ) {
					PLog.printTrace( e );
				}

				final StringBuffer result = new StringBuffer();
				final JSONObject resultJson = new JSONObject();

				try {
					// A successful result is nested under dateInfo. The cancel result from
					// cancelEvent puts status and error at the top level instead.
					resultJson.put( "dateInfo", object );
				} catch( JSONException e ) {
					e.printStackTrace();
				}

				// Here the callback name comes first and the quoted JSON second, for example
				// WNResponseDatePicker(onDate, "{\"dateInfo\":{...}}"). The list popups use the
				// opposite order.
				result.append( "javascript:WNResponseDatePicker(" ).append( callBackFuncName ).append( ", " ).append( JSONObject.quote( resultJson.toString() ) ).append( ")" );

				callerObject.runOnUiThread( new Runnable() {
					@Override
					public void run() {
						webView.loadUrl( result.toString() );
					}
				} );

			}
		};

		int year = 0;
		int month = 0;
		int date = 0;

		// 초기값이 없거나 yyyyMMdd 보다 짧으면 오늘 날짜로 연다
		if( value == null || value.length() < 8 ) {
			value = new SimpleDateFormat( "yyyyMMdd" ).format( new Date() );
		}

		// Positions are fixed: characters 0 to 3 give the year, 4 to 5 the month and 6 to 7 the
		// day, and anything after the eighth character is ignored. Non-digit text in these
		// positions throws NumberFormatException out of this method.
		year = Integer.parseInt( value.substring( 0, 4 ) );

		month = Integer.parseInt( value.substring( 4, 6 ) );

		date = Integer.parseInt( value.substring( 6, 8 ) );

		// 범위를 벗어난 값은 그대로 전달한다
		if( month > 12 || month < 1 || date > 31 || date < 1 ) {

		} else {
			// An in-range month is converted to the picker's zero-based form, for example "03"
			// becomes 3 and then 2. Month 13 or day 0 reach the dialog unchanged.
			month = month - 1;
		}

		CustomDatePickerDialog piker = new CustomDatePickerDialog( callerObject, listener, year, month, date );

		// Cancelling the picker always calls cancelEvent with isCancel true, so the page hears a
		// FAIL result rather than silence.
		piker.setOnCancelListener( new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel( DialogInterface dialog ) {
				cancelEvent( callBackFuncName, callerObject, webView, true );
			}

		} );

		piker.show();
	}

	/**
	 * Static, and takes the activity and WebView as arguments rather than reading instance fields.
	 * When isCancel is false it sends nothing; otherwise it sends
	 * {"status":"FAIL","error":"cancel."} to WNResponseDatePicker with the callback name first.
	 */
	private static void cancelEvent( final String callBackFuncName, final Activity activity, final WebView web, boolean isCancel ) {
		if( !isCancel )
			return;

		final StringBuffer result = new StringBuffer();
		final JSONObject resultJson = new JSONObject();

		try {
			resultJson.put( "status", "FAIL" );
			resultJson.put( "error", "cancel." );
		} catch( JSONException e ) {
			PLog.printTrace( e );
		}

		result.append( "javascript:WNResponseDatePicker(" ).append( callBackFuncName ).append( ", " ).append( JSONObject.quote( resultJson.toString() ) ).append( ")" );

		activity.runOnUiThread( new Runnable() {
			@Override
			public void run() {
				web.loadUrl( result.toString() );
			}
		} );
	}

	/**
	 * 날짜 선택 요청 (wn2PopupRequestDatePicker 와 동일)
	 * 
	 * @param json
	 * @return
	 */
	public String wn2PopupDate( String json ) {
		// Alias with the same JSON contract and the same status result as
		// wn2PopupRequestDatePicker.
		return wn2PopupRequestDatePicker( json );
	};

	/**
	 * 날짜 선택 시 인터페이스
	 * 
	 * @param json
	 * @return
	 */
	public String wn2PopupDatePicker( String json ) {
		JSONObject obj = new JSONObject();

		try {
			// getString throws for an absent key, so callback, dateType, initDate, minDate,
			// maxDate and interval are all required and only lang is optional. Any failure yields
			// {"status":"FAIL","error":"failed."}.
			JSONObject input = new JSONObject( json );

			String callback = input.getString( "callback" );
			String dateType = input.getString( "dateType" );
			String initDate = input.getString( "initDate" );
			String minDate = input.getString( "minDate" );
			String maxDate = input.getString( "maxDate" );
			String interval = input.getString( "interval" );
			String lang = "";

			if( input.has( "lang" ) )
				lang = input.getString( "lang" );

			// PROCESSING is written before the remaining parsing. If a later step throws, the
			// catch overwrites the same key with FAIL.
			obj.put( "status", "PROCESSING" );

			// Non-numeric interval text, such as "" or "5m", throws NumberFormatException and
			// reaches the generic catch, which gives a FAIL status.
			int nInterval = Integer.parseInt( interval );

			// The listener only writes the picked date to the log, with the month shifted to
			// 1-based. Nothing is sent to the page.
			android.app.DatePickerDialog.OnDateSetListener ds = new android.app.DatePickerDialog.OnDateSetListener() {

				@Override
				public void onDateSet( DatePicker view, int year, int monthOfYear, int dayOfMonth ) {

					Logger.e( year + "  " + (monthOfYear + 1) + "  " + dayOfMonth );
				}
			};

			android.app.DatePickerDialog d = new android.app.DatePickerDialog( callerObject, DatePickerUtils.getContextStyle( callerObject ), ds, 2013, 9 + 1, 22 );
			// The dialog is created and shown on the calling thread, not posted with runOnUiThread
			// as in the other entry methods.
			d.show();

		} catch( Exception e ) {
			e.printStackTrace();
			try {
				obj.put( "status", "FAIL" );
				obj.put( "error", "failed." );
			} catch( Exception a ) {
				a.printStackTrace();
			}
		}

		return obj.toString();
	}

	/**
	 * Shows a toast. A numeric showTime is a duration in milliseconds, driven by a CountDownTimer;
	 * otherwise the keywords SHORT or LONG choose the platform duration. JSON errors are only
	 * printed.
	 */
	public void wn2PopupInstance( String json ) {
		try {
			JSONObject input = new JSONObject( json );

			// optString returns "" for absent keys. A missing message therefore shows an empty
			// toast, and a missing showTime falls through to the short duration.
			final String message = input.optString( "message" );
			String showTime = input.optString( "showTime" );

			int nShowTime = 0;
			boolean isTimed = false;
			try {
				// For example, "3000" parses and takes the timed path, while "LONG" throws
				// NumberFormatException and keeps isTimed false.
				nShowTime = Integer.parseInt( showTime );
				isTimed = true;
			} catch( Exception e ) {
				// 숫자가 아니면 SHORT / LONG 으로 처리한다
			}
			if( isTimed ) {
				final int finalShowTimeMillis = nShowTime;

				// 토스트와 타이머는 Looper 가 있는 UI 쓰레드에서 만든다
				callerObject.runOnUiThread( new Runnable() {
					@Override
					public void run() {
						// One Toast is built and shown again on each qualifying tick, which keeps
						// it on screen for roughly the requested time instead of the fixed
						// LENGTH_SHORT.
						Toast toast = Toast.makeText( callerObject, message, Toast.LENGTH_SHORT );

						// Ticks come every 1000 ms. With 3000, ticks arrive near 3000, 2000 and
						// 1000 ms remaining, then onFinish runs.
						new CountDownTimer( finalShowTimeMillis, 1000 ) {
							long oldTime = 0;

							// 카운트가 진행될때 마다 호출된다.
							@Override
							public void onTick( long millisUntilFinished ) {
								// The first tick always passes because oldTime is 0. After that, a
								// tick passes only when the remaining time has dropped by at least
								// 1000 ms since the last shown tick, for example 3000 then 2000.
								if( oldTime == 0 || oldTime - millisUntilFinished >= 1000 ) {
									final long finalTime = millisUntilFinished;
									oldTime = millisUntilFinished;

									// The timer was created on the UI thread, so its callbacks run
									// there. The post queues show() after the current tick.
									callerObject.runOnUiThread( new Runnable() {
										@Override
										public void run() {
											toast.show();
											Logger.e( "" + finalTime );
										}
									} );
								}
							}

							// 시간이 다되면 호출된다
							@Override
							public void onFinish() {
								// Hides the toast once the countdown ends, so a long duration does
								// not linger past the requested time.
								toast.cancel();
							}
						}.start();
					}
				} );
			} else {
				// Only an exact "LONG" after trimming selects LENGTH_LONG. Any other text,
				// including lower-case "long", gives the short duration.
				int nToastTime = Toast.LENGTH_SHORT;

				if( showTime.trim().equals( "SHORT" ) ) {
					nToastTime = Toast.LENGTH_SHORT;
				} else if( showTime.trim().equals( "LONG" ) ) {
					nToastTime = Toast.LENGTH_LONG;
				}

				final int finalShowTime = nToastTime;

				callerObject.runOnUiThread( new Runnable() {
					@Override
					public void run() {
						Toast.makeText( callerObject, message, finalShowTime ).show();
					}
				} );
			}
		} catch( JSONException e ) {
			e.printStackTrace();
		}
	}

	/**
	 * Synchronized dispatcher for the three list popups. It validates common fields and routes by
	 * mode. It returns PROCESSING once a popup method has been called, even though that popup may
	 * still be blocked by its duplicate flag or fail later on the UI thread.
	 */
	public synchronized String wn2PopupList( String json ) {
		JSONObject obj = new JSONObject();

		try {
			JSONObject input = new JSONObject( json );

			// mode, title, list and cancelable are required for every mode. A missing key gives
			// FAIL with the JSONException message as the error.
			String mode  = input.getString( "mode" );
			String title = input.getString( "title" );
			String list  = input.getString( "list" );
			String cancelable  = input.getString( "cancelable" );

			obj.put( "status", "PROCESSING" );

			// The raw text is tested, so only "" or exactly "[]" is rejected here. Text such as "[
			// ]" passes, but the popup's run() then finds zero rows and shows nothing.
			if( TextUtils.isEmpty( list ) || "[]".equals( list ) ) {
				// Its message becomes the error value: {"status":"FAIL","error":"PopupList is
				// empty."}.
				throw new Exception( "PopupList is empty." );
			}

			// NORMAL also requires callback and selected. A missing cancelButtonTitle stays "",
			// which makes the popup use the "mp_cancel" resource label. A mode other than NORMAL,
			// SINGLE or MULTI shows nothing but still returns PROCESSING.
			if( mode.equals( "NORMAL" ) ) {
				String callback = input.getString( "callback" );
				String selected = input.getString( "selected" );
				String cancelButtonTitle = "";
				
				if(input.has( "cancelButtonTitle" ))
					cancelButtonTitle = input.getString( "cancelButtonTitle" );

				wnNormalListPopup( title, list, callback, cancelable, selected, cancelButtonTitle );
			} else if( mode.equals( "SINGLE" ) ) {
				// SINGLE takes button definitions instead of a callback, and cancelable is passed
				// through as the _cancel argument.
				String buttons = input.getString( "buttons" );
				String selected = input.getString( "selected" );

				wnSingleChoiceListPopup( title, list, buttons, cancelable, selected );
			} else if( mode.equals( "MULTI" ) ) {
				String buttons = input.getString( "buttons" );
				// For MULTI, selected must be the text of a JSON array of row indexes. The popup
				// parses it on the UI thread.
				String selected = input.getString( "selected" );

				wnMultiChoiceListPopup( title, list, buttons, cancelable, selected );
			}
		} catch( Exception e ) {
			e.printStackTrace();
			try {
				obj.put( "status", "FAIL" );
				// The exception's own message is reported, so callers see texts such as the
				// empty-list message or a missing-key error.
				obj.put( "error", e.getMessage() );
			} catch( Exception a ) {
				a.printStackTrace();
			}
		}

		return obj.toString();
	}

	/**
	 * Parses the request on the calling thread and posts the picker to the UI thread. It returns
	 * PROCESSING, or FAIL with "failed." if any required key is absent or interval is not a
	 * number.
	 */
	public String wn2PopupRequestDatePicker( String json ) {
		JSONObject obj = new JSONObject();

		try {
			JSONObject input = new JSONObject( json );

			final String callback = input.getString( "callback" );

			final String dateType = input.getString( "dateType" );
			final String initDate = input.getString( "initDate" );
			final String minDate = input.getString( "minDate" );
			final String maxDate = input.getString( "maxDate" );
			final String interval = input.getString( "interval" );
			// optString makes mode optional. An absent mode is "", which takes the final branch
			// and resets TIMEPICKER_MODE to 0.
			final String mode = input.optString( "mode" );

			boolean isCalendar = false;

			// Matching is case-insensitive, so "Spinner" sets the shared mode to 2. "calendar"
			// leaves TIMEPICKER_MODE at whatever the previous call set.
			if( !TextUtils.isEmpty( mode ) && mode.toLowerCase().equals(  "spinner") ) {
				TIMEPICKER_MODE = 2;
			} else if( !TextUtils.isEmpty( mode ) && mode.toLowerCase().equals(  "calendar") ) {
				isCalendar = true;
			} else {
				TIMEPICKER_MODE = 0;
			}

			String lang = "";

			if( input.has( "lang" ) )
				lang = input.getString( "lang" );

			obj.put( "status", "PROCESSING" );

			// Parsing happens before the post. A non-numeric interval therefore fails the whole
			// call and no picker is ever shown.
			final int nInterval = Integer.parseInt( interval );

			// Final copies so the anonymous Runnable can capture these values.
			final boolean finalIsCalendar = isCalendar;
			final String langSet = lang;

			callerObject.runOnUiThread( new Runnable() {
				@Override
				public void run() {

					// 날짜 타입 코드
					int selectDate = 0;

					// Trimmed text is matched exactly, for example " YMD " gives 3 and "DMY" gives
					// 9. Unmatched or lower-case types stay 0.
					if( dateType != null ) {
						if( dateType.trim().equals( "HM12" ) ) {
							selectDate = 1;
						} else if( dateType.trim().equals( "HM24" ) ) {
							selectDate = 2;
						} else if( dateType.trim().equals( "YMD" ) ) {
							selectDate = 3;
						} else if( dateType.trim().equals( "DMY" ) ) {
							selectDate = 9;
						} else if( dateType.trim().equals( "YM" ) ) {
							selectDate = 4;
						} else if( dateType.trim().equals( "MMYYYY" ) ) {
							selectDate = 5;
						} else if( dateType.trim().equals( "YYYY" ) ) {
							selectDate = 6;
						} else if( dateType.trim().equals( "MM" ) ) {
							selectDate = 7;
						} else if( dateType.trim().equals( "DD" ) ) {
							selectDate = 8;
						}
					}

					// Closes the soft keyboard before any picker opens over the page.
					hideKeybord();

					// The calendar path uses only callback and initDate. dateType, the min and max
					// dates, interval and lang apply only to the DatePickerUtils path.
					if( finalIsCalendar ) {
						showCalendar( callback, initDate );
					} else {
						// This call passes false and 0 where wnRequestDatePickerEx passes true and
						// a focus code, and it passes the parsed interval where that method passes
						// 0.
						DatePickerUtils.showPicker( callerObject, callback, selectDate, initDate, minDate, maxDate, webView, false, 0, nInterval, langSet );
					}

				}
			} );

		} catch( Exception e ) {
			e.printStackTrace();
			try {
				obj.put( "status", "FAIL" );
				obj.put( "error", "failed." );
			} catch( Exception a ) {
				a.printStackTrace();
			}
		}

		return obj.toString();
	}

	/**
	 * Public and static, so every instance shares it. wn2PopupRequestDatePicker sets it to 2 for
	 * spinner mode or 0 otherwise, and calendar mode leaves it unchanged.
	 */
	public static int TIMEPICKER_MODE = 0;

	/** 중복이벤트 체크 변수 */
	public static boolean confirmPopupDuplicateEventCheck = false;
	/**
	 * Each list flag is set to true after its popup is posted and cleared by that popup's button
	 * or item handlers. While a flag is true, the matching list method returns without showing
	 * anything; the single-choice method also shows a short toast.
	 */
	public static boolean normalListPopupDuplicateEventCheck = false;
	public static boolean singleChoiceListPopupDuplicateEventCheck = false;
	public static boolean multiChoiceListPopupDuplicateEventCheck = false;

	public String wn2PopupConfirm( String json ) {

		// Logs the platform level and release for diagnosis. The chosen path does not depend on
		// them.
		PLog.d( "NAVITE_INTERFACE", "Build.VERSION.SDK_INT:: " + Build.VERSION.SDK_INT );
		PLog.d( "NAVITE_INTERFACE", "Build.VERSION.RELEASE:: " + Build.VERSION.RELEASE );

		// Always uses the fragment-based dialog path.
		return wn2PopupConfirm_api11Over( json );
	}

	/**
	 * Builds the confirm dialog with the platform AlertDialog.Builder. The shown dialog is
	 * recorded in AlertDialogHistoryManager so each button handler can remove it on dismissal.
	 */
	public String wn2PopupConfirm_api10Under( String json ) {
		JSONObject resultJson = new JSONObject();

		// The argument is held in a one-element array for the anonymous Runnable. Inside run() a
		// local named json shadows the parameter.
		final String eventJson[] = new String[1];
		eventJson[0] = json;

		callerObject.runOnUiThread( new Runnable() {
			@Override
			public void run() {
				try {
					JSONObject json = new JSONObject( eventJson[0] );

					String title = json.getString( "title" );
					String message = json.getString( "message" );
					String buttons = json.getString( "buttons" );

					// waitUntilDone "Y" makes the dialog non-cancelable, and any other value, such
					// as "N", allows cancelling. A missing key throws and is only logged, so no
					// dialog appears.
					boolean cancelAble = !json.getString( "waitUntilDone" ).equals( "Y" );

					PLog.d( "NAVITE_INTERFACE", "buttons:: " + buttons );

					final JSONArray jsonButtonInfo = new JSONArray( buttons );
					final int nButtonCount = jsonButtonInfo.length();

					// With an empty buttons array no dialog is shown, yet the caller has already
					// been told PROCESSING.
					if( nButtonCount > 0 ) {
						AlertDialog.Builder builder = null;

						builder = new AlertDialog.Builder( DatePickerUtils.getTheme( callerObject ) );

						if( !TextUtils.isEmpty( title ) && !"__DEFAULT__".equals( title ) ) {
							builder.setTitle( title );
						}
						if( !TextUtils.isEmpty( message ) ) {
							builder.setMessage( message );
						}

						// 버튼 수만큼 아래 case 로 이어서 설정한다
						switch( nButtonCount ) {
							// The cases fall through, so three buttons fill all three slots. Entry
							// 2 goes to the negative button, which calls cbFuncName(2); entry 1 to
							// neutral (1); entry 0 to positive (0). Four or more entries match no
							// case and give a dialog without buttons.
							case 3: {
								final JSONObject jsonObj = ((JSONObject)jsonButtonInfo.get( 2 ));

								String buttonTitle = jsonObj.getString( "title" );

								// An empty or "__DEFAULT__" title is replaced by the "mp_ok"
								// resource string, and this applies to every slot, not only the
								// positive one.
								buttonTitle = TextUtils.isEmpty( buttonTitle ) || "__DEFAULT__".equals( buttonTitle ) ? CommonLibUtil.getResourceString( callerObject, "mp_ok" ) : buttonTitle;
								builder.setNegativeButton( buttonTitle, new DialogInterface.OnClickListener() {
									@Override
									public void onClick( DialogInterface dialog, int which ) {
										confirmPopupDuplicateEventCheck = false;
										dialog.dismiss();

										if( AlertDialogHistoryManager.getListDialog().contains( dialog ) ) {
											AlertDialogHistoryManager.getListDialog().remove( dialog );
										}

										callerObject.runOnUiThread( new Runnable() {
											@Override
											public void run() {
												try {
													// cbFuncName is inserted into the script as is. For
													// example, "onConfirm" yields
													// javascript:eval(onConfirm)(2);, so the page must
													// pass text that evaluates to a function.
													webView.loadUrl( "javascript:eval(" + jsonObj.getString( "cbFuncName" ) + ")(2);" );
												} catch( Exception e ) {
													PLog.printTrace( e );
												}
											}
										} );
									}
								} );
							}
							case 2: {
								final JSONObject jsonObj = ((JSONObject)jsonButtonInfo.get( 1 ));
								String buttonTitle = jsonObj.getString( "title" );

								buttonTitle = TextUtils.isEmpty( buttonTitle ) || "__DEFAULT__".equals( buttonTitle ) ? CommonLibUtil.getResourceString( callerObject, "mp_ok" ) : buttonTitle;
								builder.setNeutralButton( buttonTitle, new DialogInterface.OnClickListener() {
									@Override
									public void onClick( DialogInterface dialog, int which ) {
										confirmPopupDuplicateEventCheck = false;
										dialog.dismiss();

										if( AlertDialogHistoryManager.getListDialog().contains( dialog ) ) {
											AlertDialogHistoryManager.getListDialog().remove( dialog );
										}

										callerObject.runOnUiThread( new Runnable() {
											@Override
											public void run() {
												try {
													webView.loadUrl( "javascript:eval(" + jsonObj.getString( "cbFuncName" ) + ")(1);" );
												} catch( Exception e ) {
													PLog.printTrace( e );
												}
											}
										} );
									}
								} );
							}
							case 1: {
								final JSONObject jsonObj = ((JSONObject)jsonButtonInfo.get( 0 ));

								String buttonTitle = jsonObj.getString( "title" );

								buttonTitle = TextUtils.isEmpty( buttonTitle ) || "__DEFAULT__".equals( buttonTitle ) ? CommonLibUtil.getResourceString( callerObject, "mp_ok" ) : buttonTitle;
								builder.setPositiveButton( buttonTitle, new DialogInterface.OnClickListener() {
									@Override
									public void onClick( DialogInterface dialog, int which ) {
										confirmPopupDuplicateEventCheck = false;
										dialog.dismiss();

										if( AlertDialogHistoryManager.getListDialog().contains( dialog ) ) {
											AlertDialogHistoryManager.getListDialog().remove( dialog );
										}

										callerObject.runOnUiThread( new Runnable() {
											@Override
											public void run() {
												try {
													webView.loadUrl( "javascript:eval(" + jsonObj.getString( "cbFuncName" ) + ")(0);" );
												} catch( Exception e ) {
													PLog.printTrace( e );
												}
											}
										} );
									}
								} );
							}
							default:
								break;
						}

						builder.setOnCancelListener( new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel( DialogInterface dialog ) {
								confirmPopupDuplicateEventCheck = false;
								dialog.dismiss();

								if( AlertDialogHistoryManager.getListDialog().contains( dialog ) ) {
									AlertDialogHistoryManager.getListDialog().remove( dialog );
								}
							}
						} );

						builder.setCancelable( cancelAble );

						builder.setOnCancelListener( mCancleListener );

						hideKeybord();

						// show() returns the AlertDialog, and that instance is what the handlers
						// look for in the history list when they remove it.
						AlertDialogHistoryManager.getListDialog().add( builder.show() );
					}

				} catch( Exception e ) {
					PLog.printTrace( e );
				}
			}
		} );

		// The flag is set after the post, and PROCESSING is returned before the UI thread has
		// parsed the request. A malformed request is therefore only logged, never reported in the
		// return value.
		confirmPopupDuplicateEventCheck = true;

		try {
			resultJson.put( "status", "PROCESSING" );
		} catch( Exception e ) {
			e.printStackTrace();
		}

		return resultJson.toString();
	}

	/**
	 * Fragment-based confirm dialog. It runs the same parsing and button rules as the platform
	 * path, but shows through AlertDialogFragment under the "dialog" tag and sends results to the
	 * top activity's WebView.
	 */
	public String wn2PopupConfirm_api11Over( String json ) {
		JSONObject resultJson = new JSONObject();

		final String eventJson[] = new String[1];
		eventJson[0] = json;

		callerObject.runOnUiThread( new Runnable() {

			@SuppressLint( "NewApi" )
			@Override
			public void run() {
				try {
					JSONObject json = new JSONObject( eventJson[0] );

					String title = json.getString( "title" );
					String message = json.getString( "message" );
					String buttons = json.getString( "buttons" );

					boolean cancelAble = !json.getString( "waitUntilDone" ).equals( "Y" );

					PLog.d( "NAVITE_INTERFACE", "buttons:: " + buttons );

					final JSONArray jsonButtonInfo = new JSONArray( buttons );
					final int nButtonCount = jsonButtonInfo.length();

					if( nButtonCount > 0 ) {
						AlertDialogFragment.Builder builder = null;
						// The context is wrapped with the style from
						// DatePickerUtils.getContextStyle, so the dialog takes the same look as
						// the pickers.
						builder = new AlertDialogFragment.Builder( new ContextThemeWrapper( callerObject, DatePickerUtils.getContextStyle( callerObject ) ) );

						if( !TextUtils.isEmpty( title ) && !"__DEFAULT__".equals( title ) ) {
							builder.setTitle( title );
						}
						if( !TextUtils.isEmpty( message ) ) {
							builder.setMessage( message );
						}

						// 버튼 수만큼 아래 case 로 이어서 설정한다
						switch( nButtonCount ) {
							// Same fall-through slot mapping as the platform path: with two
							// buttons, entry 1 becomes neutral and reports 1, and entry 0 becomes
							// positive and reports 0.
							case 3: {
								final JSONObject jsonObj = ((JSONObject)jsonButtonInfo.get( 2 ));

								String buttonTitle = jsonObj.getString( "title" );

								buttonTitle = TextUtils.isEmpty( buttonTitle ) || "__DEFAULT__".equals( buttonTitle ) ? CommonLibUtil.getResourceString( callerObject, "mp_ok" ) : buttonTitle;
								builder.setNegativeButton( buttonTitle, new DialogInterface.OnClickListener() {
									@SuppressLint( "NewApi" )
									@Override
									public void onClick( DialogInterface dialog, int which ) {
										confirmPopupDuplicateEventCheck = false;
										dialog.dismiss();

										if( AlertDialogHistoryManager.getListDialog().contains( dialog ) ) {
											AlertDialogHistoryManager.getListDialog().remove( dialog );
										}

										callerObject.runOnUiThread( new Runnable() {
											@Override
											public void run() {
												try {
													// The target WebView is looked up when the button is
													// tapped, from the top activity in
													// ActivityHistoryManager. If that activity is not a
													// MainActivity, the cast fails and the exception is
													// only logged.
													MainActivity act = (MainActivity)ActivityHistoryManager.getInstance().getTopActivity();

													act.getCurrentMPWebView().loadUrl( "javascript:eval(" + jsonObj.getString( "cbFuncName" ) + ")(2);" );
												} catch( Exception e ) {
													PLog.printTrace( e );
												}
											}
										} );
									}
								} );
							}
							case 2: {
								final JSONObject jsonObj = ((JSONObject)jsonButtonInfo.get( 1 ));
								String buttonTitle = jsonObj.getString( "title" );

								buttonTitle = TextUtils.isEmpty( buttonTitle ) || "__DEFAULT__".equals( buttonTitle ) ? CommonLibUtil.getResourceString( callerObject, "mp_ok" ) : buttonTitle;
								builder.setNeutralButton( buttonTitle, new DialogInterface.OnClickListener() {
									@SuppressLint( "NewApi" )
									@Override
									public void onClick( DialogInterface dialog, int which ) {
										confirmPopupDuplicateEventCheck = false;
										dialog.dismiss();

										if( AlertDialogHistoryManager.getListDialog().contains( dialog ) ) {
											AlertDialogHistoryManager.getListDialog().remove( dialog );
										}

										callerObject.runOnUiThread( new Runnable() {
											@Override
											public void run() {
												try {
													MainActivity act = (MainActivity)ActivityHistoryManager.getInstance().getTopActivity();

													act.getCurrentMPWebView().loadUrl( "javascript:eval(" + jsonObj.getString( "cbFuncName" ) + ")(1);" );
												} catch( Exception e ) {
													PLog.printTrace( e );
												}
											}
										} );
									}
								} );
							}
							case 1: {
								final JSONObject jsonObj = ((JSONObject)jsonButtonInfo.get( 0 ));

								String buttonTitle = jsonObj.getString( "title" );

								buttonTitle = TextUtils.isEmpty( buttonTitle ) || "__DEFAULT__".equals( buttonTitle ) ? CommonLibUtil.getResourceString( callerObject, "mp_ok" ) : buttonTitle;
								builder.setPositiveButton( buttonTitle, new DialogInterface.OnClickListener() {
									@SuppressLint( "NewApi" )
									@Override
									public void onClick( DialogInterface dialog, int which ) {

										confirmPopupDuplicateEventCheck = false;
										dialog.dismiss();

										if( AlertDialogHistoryManager.getListDialog().contains( dialog ) ) {
											AlertDialogHistoryManager.getListDialog().remove( dialog );
										}

										callerObject.runOnUiThread( new Runnable() {
											@Override
											public void run() {
												try {
													MainActivity act = (MainActivity)ActivityHistoryManager.getInstance().getTopActivity();

													act.getCurrentWebView().loadUrl( "javascript:eval(" + jsonObj.getString( "cbFuncName" ) + ")(0);" );
												} catch( Exception e ) {
													PLog.printTrace( e );
												}
											}
										} );
									}
								} );
							}
							default:
								break;
						}

						builder.setOnCancelListener( new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel( DialogInterface dialog ) {
								confirmPopupDuplicateEventCheck = false;
								dialog.dismiss();

								if( AlertDialogHistoryManager.getListDialog().contains( dialog ) ) {
									AlertDialogHistoryManager.getListDialog().remove( dialog );
								}
							}
						} );

						builder.setCancelable( cancelAble );

						builder.setOnCancelListener( mCancleListener );

						hideKeybord();

						// The "dialog" tag is shared by the confirm and list popups, so a fragment
						// found under it belongs to whichever of them was shown last.
						FragmentManager fragmentManager = callerObject.getFragmentManager();
						FragmentTransaction ft = fragmentManager.beginTransaction();
						Fragment prev = fragmentManager.findFragmentByTag( "dialog" );
						if( prev != null ) {
							ft.remove( prev );
						}
						ft.addToBackStack( null );

						// The AlertDialogFragment is shown through the fragment manager under that
						// shared tag.
						builder.show( fragmentManager, "dialog" );
					}

				} catch( Exception e ) {
					PLog.printTrace( e );
				}
			}
		} );

		confirmPopupDuplicateEventCheck = true;

		try {
			resultJson.put( "status", "PROCESSING" );
		} catch( Exception e ) {
			e.printStackTrace();
		}

		return resultJson.toString();
	}

	/**
	 * Reads callBackFuncName, type, initDate, lowdate, maxdate and focusType (keys are
	 * case-sensitive, note lowdate and maxdate) plus an optional lang. A parse error is only
	 * printed and the picker is still posted with the fields read so far; for example, a missing
	 * focusType leaves it "" and gives focus code 0.
	 */
	public void wnRequestDatePickerEx( String json ) {
		String callBackFuncName = "";
		String type = "";
		String initDate = "";
		String lowDate = "";
		String maxDate = "";
		String focusType = "";
		String lang = "";

		try {
			JSONObject input = new JSONObject( json );

			callBackFuncName = input.getString( "callBackFuncName" );
			type = input.getString( "type" );
			initDate = input.getString( "initDate" );
			lowDate = input.getString( "lowdate" );
			maxDate = input.getString( "maxdate" );
			focusType = input.getString( "focusType" );

			if( input.has( "lang" ) ) {
				lang = input.getString( "lang" );
			}

		} catch( JSONException e ) {
			e.printStackTrace();
		}

		// Final copies for the Runnable, taken after the try so that fields left at their ""
		// defaults are captured too.
		final String finalType = type;
		final String finalInitDate = initDate;
		final String finalLowDate = lowDate;
		final String finalMaxDate = maxDate;
		final String finalFocusType = focusType;
		final String finalLangSet = lang;
		final String finalCallBackFuncName = callBackFuncName;

		callerObject.runOnUiThread( new Runnable() {
			@Override
			public void run() {
				// 날짜 타입 코드
				int selectDate = 0;

				// Same type-to-code table as wn2PopupRequestDatePicker, so both entry points give
				// DatePickerUtils identical codes.
				if( finalType != null ) {
					if( finalType.trim().equals( "HM12" ) ) {
						selectDate = 1;
					} else if( finalType.trim().equals( "HM24" ) ) {
						selectDate = 2;
					} else if( finalType.trim().equals( "YMD" ) ) {
						selectDate = 3;
					} else if( finalType.trim().equals( "DMY" ) ) {
						selectDate = 9;
					} else if( finalType.trim().equals( "YM" ) ) {
						selectDate = 4;
					} else if( finalType.trim().equals( "MMYYYY" ) ) {
						selectDate = 5;
					} else if( finalType.trim().equals( "YYYY" ) ) {
						selectDate = 6;
					} else if( finalType.trim().equals( "MM" ) ) {
						selectDate = 7;
					} else if( finalType.trim().equals( "DD" ) ) {
						selectDate = 8;
					}
				}

				// 포커스 타입 코드 (0: 미지정, 1: FOCUS, 2: PRESS)
				int focusSet = 0;

				// Matching is exact after trimming, so a lower-case "focus" gives 0.
				if( finalFocusType != null ) {
					if( finalFocusType.trim().equals( "FOCUS" ) ) {
						focusSet = 1;
					} else if( finalFocusType.trim().equals( "PRESS" ) ) {
						focusSet = 2;
					}
				}

				hideKeybord();

				// Passes true, the focus code and an interval of 0, unlike
				// wn2PopupRequestDatePicker.
				DatePickerUtils.showPicker( callerObject, finalCallBackFuncName, selectDate, finalInitDate, finalLowDate, finalMaxDate, webView, true, focusSet, 0, finalLangSet );
			}
		} );
	}

	/**
	 * Takes plain arguments rather than JSON. Only an exact "LONG" after trimming gives the long
	 * duration, and every other value is shown short.
	 */
	public void wnShowInstanceMessage( final String message, String time ) {
		int showTime = Toast.LENGTH_SHORT;

		if( time.trim().equals( "SHORT" ) ) {
			showTime = Toast.LENGTH_SHORT;
		} else if( time.trim().equals( "LONG" ) ) {
			showTime = Toast.LENGTH_LONG;
		}

		final int finalShowTime = showTime;

		callerObject.runOnUiThread( new Runnable() {
			@Override
			public void run() {
				Toast.makeText( callerObject, message, finalShowTime ).show();
			}
		} );
	}

	/**
	 * 목록 선택 팝업 : single
	 * 
	 * @param title
	 * @param listInfo
	 * @param buttonInfo
	 */
	public synchronized void wnSingleChoiceListPopup( String title, String listInfo, String buttonInfo, String selected ) {
		// Defaults _cancel to "N".
		wnSingleChoiceListPopup( title, listInfo, buttonInfo, "N", selected );
	}

	/**
	 * Shows a single-choice list whose selection is reported only when a button is tapped. While a
	 * previous single-choice popup is pending, it shows a short toast and returns without posting
	 * anything.
	 */
	@SuppressLint( "NewApi" )
	public synchronized void wnSingleChoiceListPopup( final String title, final String listInfo, final String buttonInfo, final String _cancel, final String selected ) {

		if( singleChoiceListPopupDuplicateEventCheck ) {
			callerObject.runOnUiThread( new Runnable() {
				@Override
				public void run() {
					Toast.makeText( callerObject, "중복 발생!!", Toast.LENGTH_SHORT ).show();
				}
			} );
			return;
		}

		callerObject.runOnUiThread( new Runnable() {
			// Fragment-based builder. It pre-checks the row at index selected and maps up to three
			// button entries to negative, neutral and positive slots.
			private void wnSingleChoiceListPopup_api11Over( String title, String buttonInfo, String _cancel, String selected, CharSequence[] items, final JSONArray listJsonArr ) throws JSONException {
				AlertDialogFragment.Builder build = null;

				build = new AlertDialogFragment.Builder( DatePickerUtils.getTheme( callerObject ) );

				if( !TextUtils.isEmpty( title ) && !"__DEFAULT__".equals( title ) ) {
					build.setTitle( title );
				}

				// Prints the parsed index to standard output. Non-numeric selected text throws
				// here, and run() catches it, logs it and clears the flag.
				System.out.println( "Integer.parseInt(selected): " + Integer.parseInt( selected ) );

				// For example, selected "1" pre-checks the second row. Row taps change only the
				// ListView's checked state, which the buttons read later.
				build.setSingleChoiceItems( items, Integer.parseInt( selected ), new DialogInterface.OnClickListener() {
					@Override
					public void onClick( DialogInterface dialog, int which ) {
						// 호출 X
					}
				} );

				JSONArray jsonButtonInfo = new JSONArray( buttonInfo );
				final int nButtonCount = jsonButtonInfo.length();

				if( nButtonCount > 0 ) {

					// 버튼 수만큼 아래 case 로 이어서 설정한다
					switch( nButtonCount ) {
						// The slot index passed to popupSingleChoiceButtonProcess (2, 1 or 0)
						// selects which button entry's cbFuncName receives the result.
						case 3: {
							String strEtc = ((JSONObject)jsonButtonInfo.get( 2 )).getString( "title" );

							strEtc = TextUtils.isEmpty( strEtc ) || "__DEFAULT__".equals( strEtc ) ? CommonLibUtil.getResourceString( callerObject, "mp_ok" ) : strEtc;

							build.setNegativeButton( strEtc, new DialogInterface.OnClickListener() {

								@Override
								public void onClick( DialogInterface dialog, int which ) {
									singleChoiceListPopupDuplicateEventCheck = false;
									dialog.dismiss();

									if( AlertDialogHistoryManager.getListDialog().contains( dialog ) ) {
										AlertDialogHistoryManager.getListDialog().remove( dialog );
									}

									// Reads the checked position at tap time, so the result
									// reflects the user's final choice rather than the initial
									// selected value.
									int nCheckedItemPos = ((AlertDialog)dialog).getListView().getCheckedItemPosition();

									popupSingleChoiceButtonProcess( listJsonArr, jsonButtonInfo, nCheckedItemPos, 2 );
								}
							} );
						}
						case 2: {
							String strCancel = ((JSONObject)jsonButtonInfo.get( 1 )).getString( "title" );

							strCancel = TextUtils.isEmpty( strCancel ) || "__DEFAULT__".equals( strCancel ) ? CommonLibUtil.getResourceString( callerObject, "mp_ok" ) : strCancel;

							build.setNeutralButton( strCancel, new DialogInterface.OnClickListener() {
								@Override
								public void onClick( DialogInterface dialog, int which ) {
									singleChoiceListPopupDuplicateEventCheck = false;
									dialog.dismiss();

									if( AlertDialogHistoryManager.getListDialog().contains( dialog ) ) {
										AlertDialogHistoryManager.getListDialog().remove( dialog );
									}

									int nCheckedItemPos = ((AlertDialog)dialog).getListView().getCheckedItemPosition();

									popupSingleChoiceButtonProcess( listJsonArr, jsonButtonInfo, nCheckedItemPos, 1 );
								}
							} );
						}
						case 1: {
							String strOk = ((JSONObject)jsonButtonInfo.get( 0 )).getString( "title" );

							strOk = TextUtils.isEmpty( strOk ) || "__DEFAULT__".equals( strOk ) ? CommonLibUtil.getResourceString( callerObject, "mp_ok" ) : strOk;

							build.setPositiveButton( strOk, new DialogInterface.OnClickListener() {

								@Override
								public void onClick( DialogInterface dialog, int which ) {
									singleChoiceListPopupDuplicateEventCheck = false;
									dialog.dismiss();

									if( AlertDialogHistoryManager.getListDialog().contains( dialog ) ) {
										AlertDialogHistoryManager.getListDialog().remove( dialog );
									}

									int nCheckedItemPos = ((AlertDialog)dialog).getListView().getCheckedItemPosition();

									popupSingleChoiceButtonProcess( listJsonArr, jsonButtonInfo, nCheckedItemPos, 0 );
								}
							} );
						}
						default:
							break;
					}

				}

				boolean cancelAble = !_cancel.equalsIgnoreCase( "N" );
				build.setCancelable( false );

				build.setOnCancelListener( mCancleListener );

				hideKeybord();

				FragmentManager fragmentManager = callerObject.getFragmentManager();
				FragmentTransaction ft = fragmentManager.beginTransaction();
				Fragment prev = fragmentManager.findFragmentByTag( "dialog" );
				if( prev != null ) {
					ft.remove( prev );
				}
				ft.addToBackStack( null );

				build.show( fragmentManager, "dialog" );
			}

			// Platform AlertDialog variant. Button titles are used as given here, with no
			// "__DEFAULT__" or empty fallback, and the shown dialog is recorded in the history
			// list.
			private void wnSingleChoiceListPopup_api10Under( String title, String buttonInfo, String _cancel, String selected, CharSequence[] items, final JSONArray listJsonArr ) throws JSONException {
				AlertDialog.Builder build1 = null;

				build1 = new AlertDialog.Builder( DatePickerUtils.getTheme( callerObject ) );

				if( !TextUtils.isEmpty( title ) && !"__DEFAULT__".equals( title ) ) {
					build1.setTitle( title );
				}

				build1.setSingleChoiceItems( items, Integer.parseInt( selected ), new DialogInterface.OnClickListener() {
					@Override
					public void onClick( DialogInterface dialog, int which ) {
					}
				} );

				JSONArray jsonButtonInfo = new JSONArray( buttonInfo );
				int nButtonCount = jsonButtonInfo.length();

				if( nButtonCount > 0 ) {

					// 버튼 수만큼 아래 case 로 이어서 설정한다
					switch( nButtonCount ) {
						case 3: {
							String strEtc = ((JSONObject)jsonButtonInfo.get( 2 )).getString( "title" );

							build1.setNegativeButton( strEtc, new DialogInterface.OnClickListener() {
								@Override
								public void onClick( DialogInterface dialog, int which ) {
									singleChoiceListPopupDuplicateEventCheck = false;

									dialog.dismiss();

									if( AlertDialogHistoryManager.getListDialog().contains( dialog ) ) {
										AlertDialogHistoryManager.getListDialog().remove( dialog );
									}

									int nCheckedItemPos = ((AlertDialog)dialog).getListView().getCheckedItemPosition();

									popupSingleChoiceButtonProcess( listJsonArr, jsonButtonInfo, nCheckedItemPos, 2 );
								}
							} );
						}
						case 2: {
							String strCancel = ((JSONObject)jsonButtonInfo.get( 1 )).getString( "title" );

							build1.setNeutralButton( strCancel, new DialogInterface.OnClickListener() {

								@Override
								public void onClick( DialogInterface dialog, int which ) {
									singleChoiceListPopupDuplicateEventCheck = false;
									dialog.dismiss();

									if( AlertDialogHistoryManager.getListDialog().contains( dialog ) ) {
										AlertDialogHistoryManager.getListDialog().remove( dialog );
									}

									int nCheckedItemPos = ((AlertDialog)dialog).getListView().getCheckedItemPosition();

									popupSingleChoiceButtonProcess( listJsonArr, jsonButtonInfo, nCheckedItemPos, 1 );
								}
							} );
						}
						case 1: {
							String strOk = ((JSONObject)jsonButtonInfo.get( 0 )).getString( "title" );

							build1.setPositiveButton( strOk, new DialogInterface.OnClickListener() {
								@Override
								public void onClick( DialogInterface dialog, int which ) {
									singleChoiceListPopupDuplicateEventCheck = false;

									dialog.dismiss();
									if( AlertDialogHistoryManager.getListDialog().contains( dialog ) ) {
										AlertDialogHistoryManager.getListDialog().remove( dialog );
									}

									int nCheckedItemPos = ((AlertDialog)dialog).getListView().getCheckedItemPosition();

									popupSingleChoiceButtonProcess( listJsonArr, jsonButtonInfo, nCheckedItemPos, 0 );
								}
							} );
						}
						default:
							break;
					}

				}

				boolean cancelAble = !_cancel.equalsIgnoreCase( "N" );
				build1.setCancelable( false );

				build1.setOnCancelListener( mCancleListener );

				hideKeybord();

				AlertDialogHistoryManager.getListDialog().add( build1.show() );
			}

			@Override
			public void run() {
				// Rows must each carry a "title". A missing title or malformed list text throws,
				// and the catch below clears the flag. An empty array shows nothing.
				try {
					final JSONArray listJsonArr = new JSONArray( listInfo );
					final int listCount = listJsonArr.length();

					if( listCount > 0 ) {
						CharSequence[] items = new CharSequence[listJsonArr.length()];
						for( int i = 0; i < listCount; i++ ) {
							JSONObject rowObj = (JSONObject)listJsonArr.get( i );
							items[i] = rowObj.getString( "title" );
						}

						wnSingleChoiceListPopup_api11Over( title, buttonInfo, _cancel, selected, items, listJsonArr );

					}

				} catch( Exception e ) {
					PLog.printTrace( e );
					// 팝업을 띄우지 못했으므로 다음 요청을 막지 않는다
					singleChoiceListPopupDuplicateEventCheck = false;
				}
			}
		} );

		// Marks a single-choice popup as pending until one of its buttons clears the flag.
		singleChoiceListPopupDuplicateEventCheck = true;
	}

	/**
	 * 목록 선택 팝업 : multi
	 * 
	 * @param title
	 * @param listInfo
	 * @param buttonInfo
	 */
	public synchronized void wnMultiChoiceListPopup( String title, String listInfo, String buttonInfo, String selected ) {
		// Defaults _cancel to "N".
		wnMultiChoiceListPopup( title, listInfo, buttonInfo, "N", selected );
	}

	/**
	 * Shows a multi-choice list with rows pre-checked from the selected array. While a previous
	 * multi-choice popup is pending, it returns silently.
	 */
	@SuppressLint( "NewApi" )
	public synchronized void wnMultiChoiceListPopup( final String title, final String listInfo, final String buttonInfo, final String _cancel, final String selected ) {
		if( multiChoiceListPopupDuplicateEventCheck ) {
			return;
		}

		callerObject.runOnUiThread( new Runnable() {
			// Fragment-based builder. It applies the checkItems initial state and up to three
			// buttons that each report every checked row.
			private void wnMultiChoiceListPopup_api11Over( String title, String buttonInfo, String _cancel, CharSequence[] items, boolean[] checkItems, final JSONArray listJsonArr ) throws JSONException {

				AlertDialogFragment.Builder build = null;

				build = new AlertDialogFragment.Builder( DatePickerUtils.getTheme( callerObject ) );

				// Only emptiness is tested for the multi-choice title, so "__DEFAULT__" is shown
				// as ordinary text here.
				if( !TextUtils.isEmpty( title ) ) {
					build.setTitle( title );
				}

				// Row taps only toggle the ListView's checked state. The buttons read all checked
				// positions when tapped.
				build.setMultiChoiceItems( items, checkItems, new DialogInterface.OnMultiChoiceClickListener() {
					@Override
					public void onClick( DialogInterface dialog, int which, boolean isChecked ) {
						// 호출 X
					}
				} );

				final JSONArray jsonButtonInfo = new JSONArray( buttonInfo );
				final int nButtonCount = jsonButtonInfo.length();

				if( nButtonCount > 0 ) {
					// 버튼 수만큼 아래 case 로 이어서 설정한다
					switch( nButtonCount ) {
						case 3: {
							String strEtc = ((JSONObject)jsonButtonInfo.get( 2 )).getString( "title" );
							strEtc = TextUtils.isEmpty( strEtc ) || "__DEFAULT__".equals( strEtc ) ? CommonLibUtil.getResourceString( callerObject, "mp_ok" ) : strEtc;

							build.setNegativeButton( strEtc, new DialogInterface.OnClickListener() {
								@Override
								public void onClick( DialogInterface dialog, int which ) {
									multiChoiceListPopupDuplicateEventCheck = false;

									dialog.dismiss();
									if( AlertDialogHistoryManager.getListDialog().contains( dialog ) ) {
										AlertDialogHistoryManager.getListDialog().remove( dialog );
									}

									// getCheckedItemPositions reflects the user's final checks,
									// including rows unchecked after starting out checked.
									SparseBooleanArray sparceArray = ((AlertDialog)dialog).getListView().getCheckedItemPositions();
									popupMultiChoiceButtonProcess( listJsonArr, jsonButtonInfo, sparceArray, 2 );
								}
							} );
						}
						case 2: {
							String strCancel = ((JSONObject)jsonButtonInfo.get( 1 )).getString( "title" );
							strCancel = TextUtils.isEmpty( strCancel ) || "__DEFAULT__".equals( strCancel ) ? CommonLibUtil.getResourceString( callerObject, "mp_ok" ) : strCancel;

							build.setNeutralButton( strCancel, new DialogInterface.OnClickListener() {
								@Override
								public void onClick( DialogInterface dialog, int which ) {
									multiChoiceListPopupDuplicateEventCheck = false;

									dialog.dismiss();
									if( AlertDialogHistoryManager.getListDialog().contains( dialog ) ) {
										AlertDialogHistoryManager.getListDialog().remove( dialog );
									}

									SparseBooleanArray sparceArray = ((AlertDialog)dialog).getListView().getCheckedItemPositions();
									popupMultiChoiceButtonProcess( listJsonArr, jsonButtonInfo, sparceArray, 1 );
								}
							} );
						}
						case 1: {
							String strOk = ((JSONObject)jsonButtonInfo.get( 0 )).getString( "title" );
							strOk = TextUtils.isEmpty( strOk ) || "__DEFAULT__".equals( strOk ) ? CommonLibUtil.getResourceString( callerObject, "mp_ok" ) : strOk;

							build.setPositiveButton( strOk, new DialogInterface.OnClickListener() {
								@Override
								public void onClick( DialogInterface dialog, int which ) {
									multiChoiceListPopupDuplicateEventCheck = false;

									dialog.dismiss();
									if( AlertDialogHistoryManager.getListDialog().contains( dialog ) ) {
										AlertDialogHistoryManager.getListDialog().remove( dialog );
									}

									SparseBooleanArray sparceArray = ((AlertDialog)dialog).getListView().getCheckedItemPositions();

									// 버튼 종류별 프로세스 처리
									popupMultiChoiceButtonProcess( listJsonArr, jsonButtonInfo, sparceArray, 0 );
								}
							} );
						}
						default:
							break;
					}

				}

				boolean cancelAble = (!_cancel.equalsIgnoreCase( "N" ));
				build.setCancelable( false );

				build.setOnCancelListener( mCancleListener );

				hideKeybord();

				FragmentManager fragmentManager = callerObject.getFragmentManager();
				FragmentTransaction ft = fragmentManager.beginTransaction();
				Fragment prev = fragmentManager.findFragmentByTag( "dialog" );
				if( prev != null ) {
					ft.remove( prev );
				}
				ft.addToBackStack( null );

				build.show( fragmentManager, "dialog" );

			}

			// Platform AlertDialog variant with the same check and button rules. The shown dialog
			// is added to AlertDialogHistoryManager's list.
			private void wnMultiChoiceListPopup_api10Under( String title, String buttonInfo, String _cancel, CharSequence[] items, boolean[] checkItems, final JSONArray listJsonArr ) throws JSONException {
				AlertDialog.Builder build = null;

				build = new AlertDialog.Builder( DatePickerUtils.getTheme( callerObject ) );

				if( !TextUtils.isEmpty( title ) ) {
					build.setTitle( title );
				}

				build.setMultiChoiceItems( items, checkItems, new DialogInterface.OnMultiChoiceClickListener() {

					@Override
					public void onClick( DialogInterface dialog, int which, boolean isChecked ) {
						// 호출X
					}
				} );

				final JSONArray jsonButtonInfo = new JSONArray( buttonInfo );
				int nButtonCount = jsonButtonInfo.length();

				if( nButtonCount > 0 ) {
					// 버튼 수만큼 아래 case 로 이어서 설정한다
					switch( nButtonCount ) {
						case 3: {
							String strEtc = ((JSONObject)jsonButtonInfo.get( 2 )).getString( "title" );
							strEtc = TextUtils.isEmpty( strEtc ) || "__DEFAULT__".equals( strEtc ) ? CommonLibUtil.getResourceString( callerObject, "mp_ok" ) : strEtc;

							build.setNegativeButton( strEtc, new DialogInterface.OnClickListener() {

								@Override
								public void onClick( DialogInterface dialog, int which ) {
									multiChoiceListPopupDuplicateEventCheck = false;

									dialog.dismiss();
									if( AlertDialogHistoryManager.getListDialog().contains( dialog ) ) {
										AlertDialogHistoryManager.getListDialog().remove( dialog );
									}

									SparseBooleanArray sparceArray = ((AlertDialog)dialog).getListView().getCheckedItemPositions();
									popupMultiChoiceButtonProcess( listJsonArr, jsonButtonInfo, sparceArray, 2 );
								}
							} );
						}
						case 2: {
							String strCacnel = ((JSONObject)jsonButtonInfo.get( 1 )).getString( "title" );
							strCacnel = TextUtils.isEmpty( strCacnel ) || "__DEFAULT__".equals( strCacnel ) ? CommonLibUtil.getResourceString( callerObject, "mp_ok" ) : strCacnel;

							build.setNeutralButton( strCacnel, new DialogInterface.OnClickListener() {
								@Override
								public void onClick( DialogInterface dialog, int which ) {
									multiChoiceListPopupDuplicateEventCheck = false;

									dialog.dismiss();
									if( AlertDialogHistoryManager.getListDialog().contains( dialog ) ) {
										AlertDialogHistoryManager.getListDialog().remove( dialog );
									}

									SparseBooleanArray sparceArray = ((AlertDialog)dialog).getListView().getCheckedItemPositions();
									popupMultiChoiceButtonProcess( listJsonArr, jsonButtonInfo, sparceArray, 1 );
								}
							} );
						}
						case 1: {
							String strOk = ((JSONObject)jsonButtonInfo.get( 0 )).getString( "title" );
							strOk = TextUtils.isEmpty( strOk ) || "__DEFAULT__".equals( strOk ) ? CommonLibUtil.getResourceString( callerObject, "mp_ok" ) : strOk;

							build.setPositiveButton( strOk, new DialogInterface.OnClickListener() {

								@Override
								public void onClick( DialogInterface dialog, int which ) {
									multiChoiceListPopupDuplicateEventCheck = false;

									dialog.dismiss();
									if( AlertDialogHistoryManager.getListDialog().contains( dialog ) ) {
										AlertDialogHistoryManager.getListDialog().remove( dialog );
									}

									SparseBooleanArray sparceArray = ((AlertDialog)dialog).getListView().getCheckedItemPositions();
									popupMultiChoiceButtonProcess( listJsonArr, jsonButtonInfo, sparceArray, 0 );
								}
							} );
						}
						default:
							break;

					}

				}

				boolean cancelAble = !_cancel.equalsIgnoreCase( "N" );
				build.setCancelable( false );

				build.setOnCancelListener( mCancleListener );

				hideKeybord();

				AlertDialogHistoryManager.getListDialog().add( build.show() );

			}

			@Override
			public void run() {
				try {
					final JSONArray listJsonArr = new JSONArray( listInfo );
					final int listCount = listJsonArr.length();

					// selected must be JSON array text. Anything else throws and is only logged,
					// so no dialog appears.
					final JSONArray checkedJsonArr = new JSONArray( selected );

					if( listCount > 0 ) {
						CharSequence[] items = new CharSequence[listJsonArr.length()];
						for( int i = 0; i < listCount; i++ ) {

							items[i] = listJsonArr.getJSONObject( i ).getString( "title" );

						}

						boolean[] checkItems = new boolean[listJsonArr.length()];

						// Only in-range integers mark rows. For example, with three rows, [0, 5,
						// "1"] checks only row 0: 5 is out of range and "1" is a string.
						for( int j = 0; j < checkedJsonArr.length(); j++ ) {

							if( checkedJsonArr.get( j ) instanceof Integer ) {
								int value = checkedJsonArr.getInt( j );

								if( value >= 0 && value < listJsonArr.length() ) {
									checkItems[value] = true;
								}
							}
						}

						wnMultiChoiceListPopup_api11Over( title, buttonInfo, _cancel, items, checkItems, listJsonArr );

					}

				} catch( Exception e ) {
					PLog.printTrace( e );
				}
			}
		} );

		// Marks a multi-choice popup as pending until one of its buttons clears the flag.
		multiChoiceListPopupDuplicateEventCheck = true;
	}

	/**
	 * 리스트 선택 정책
	 * 
	 * @param title
	 * @param listInfo
	 * @param callBackFuncName
	 */
	public synchronized void wnNormalListPopup( String title, String listInfo, String callBackFuncName ) {
		// Defaults: _cancel "N", selected "0" so the first row starts checked, and an empty cancel
		// label so the "mp_cancel" resource is used.
		wnNormalListPopup( title, listInfo, callBackFuncName, "N", "0", "" );
	}

	/**
	 * Shows a list where tapping a row answers at once and a negative button reports cancellation.
	 * While a previous one is pending, it returns silently.
	 */
	@SuppressLint( "NewApi" )
	public synchronized void wnNormalListPopup( final String title, final String listInfo, final String callBackFuncName, final String _cancel, final String selected, final String cancelStr ) {
		if( normalListPopupDuplicateEventCheck ) {
			return;
		}

		callerObject.runOnUiThread( new Runnable() {
			// Fragment-based builder. Row taps report SUCCESS, and the negative button reports
			// CANCEL.
			private void wnNormalListPopup_api11Over( String title, final String callBackFuncName, String _cancel, String selected, CharSequence[] items, final JSONArray listJsonArr, String cancelStr ) {
				AlertDialogFragment.Builder build = null;

				build = new AlertDialogFragment.Builder( DatePickerUtils.getTheme( callerObject ) );

				if( !TextUtils.isEmpty( title ) && !"__DEFAULT__".equals( title ) ) {
					build.setTitle( title );
				}

				// A row tap clears the flag, dismisses the dialog and reports that row. For
				// example, tapping row 1 sends selectedIdx 1 with its title and value.
				build.setSingleChoiceItems( items, Integer.parseInt( selected ), new DialogInterface.OnClickListener() {
					@Override
					public void onClick( DialogInterface dialog, final int which ) {
						normalListPopupDuplicateEventCheck = false;

						dialog.dismiss();
						if( AlertDialogHistoryManager.getListDialog().contains( dialog ) ) {
							AlertDialogHistoryManager.getListDialog().remove( dialog );
						}

						try {
							final StringBuffer result = new StringBuffer();
							String title = ((JSONObject)listJsonArr.get( which )).getString( "title" );
							String value = ((JSONObject)listJsonArr.get( which )).getString( "value" );

							final JSONObject resultJson = new JSONObject();
							resultJson.put( "status", "SUCCESS" );
							resultJson.put( "selectedIdx", which );
							resultJson.put( "selectedTitle", title );
							resultJson.put( "selectedVal", value );

							// The quoted result comes first and callBackFuncName second, for
							// example WNCBNormalChoiceListPopup("{...}", onList).
							result.append( "javascript:WNCBNormalChoiceListPopup(" ).append( JSONObject.quote( resultJson.toString() ) ).append( ", " ).append( callBackFuncName ).append( ")" );

							callerObject.runOnUiThread( new Runnable() {
								@Override
								public void run() {
									webView.loadUrl( result.toString() );
								}
							} );
						} catch( Exception e ) {
							PLog.printTrace( e );
						}

					}
				} );

				// The label is cancelStr when it is non-empty, otherwise the "mp_cancel" resource
				// string.
				String strCacnel = CommonLibUtil.getResourceString( callerObject, "mp_cancel" );
				strCacnel = TextUtils.isEmpty( cancelStr ) ? strCacnel : cancelStr;

				// Sends status CANCEL with empty strings for selectedIdx, selectedTitle and
				// selectedVal, so the page gets the same keys as on success.
				build.setNegativeButton( strCacnel, new DialogInterface.OnClickListener() {
					@Override
					public void onClick( DialogInterface dialog, final int which ) {
						normalListPopupDuplicateEventCheck = false;

						try {
							final StringBuffer result = new StringBuffer();

							final JSONObject resultJson = new JSONObject();
							resultJson.put( "status", "CANCEL" );
							resultJson.put( "selectedIdx", "" );
							resultJson.put( "selectedTitle", "" );
							resultJson.put( "selectedVal", "" );

							result.append( "javascript:WNCBNormalChoiceListPopup(" ).append( JSONObject.quote( resultJson.toString() ) ).append( ", " ).append( callBackFuncName ).append( ")" );

							callerObject.runOnUiThread( new Runnable() {
								@Override
								public void run() {
									webView.loadUrl( result.toString() );
								}
							} );
						} catch( Exception e ) {
							PLog.printTrace( e );
						}

					}
				} );

				boolean cancelAble = !_cancel.equalsIgnoreCase( "N" );
				build.setCancelable( false );

				build.setOnCancelListener( mCancleListener );

				hideKeybord();

				FragmentManager fragmentManager = callerObject.getFragmentManager();
				FragmentTransaction ft = fragmentManager.beginTransaction();
				Fragment prev = fragmentManager.findFragmentByTag( "dialog" );
				if( prev != null ) {
					ft.remove( prev );
				}
				ft.addToBackStack( null );

				build.show( fragmentManager, "dialog" );
			}

			// Platform AlertDialog variant with the same item and cancel behaviour. The shown
			// dialog is added to AlertDialogHistoryManager's list.
			private void wnNormalListPopup_api10Under( String title, final String callBackFuncName, String _cancel, String selected, CharSequence[] items, final JSONArray listJsonArr, String cancelStr ) {
				AlertDialog.Builder build = null;

				build = new AlertDialog.Builder( DatePickerUtils.getTheme( callerObject ) );

				if( !TextUtils.isEmpty( title ) && !"__DEFAULT__".equals( title ) ) {
					build.setTitle( title );
				}

				build.setSingleChoiceItems( items, Integer.parseInt( selected ), new DialogInterface.OnClickListener() {
					@Override
					public void onClick( DialogInterface dialog, final int which ) {
						normalListPopupDuplicateEventCheck = false;

						dialog.dismiss();
						if( AlertDialogHistoryManager.getListDialog().contains( dialog ) ) {
							AlertDialogHistoryManager.getListDialog().remove( dialog );
						}

						try {
							final StringBuffer result = new StringBuffer();
							String title = ((JSONObject)listJsonArr.get( which )).getString( "title" );
							String value = ((JSONObject)listJsonArr.get( which )).getString( "value" );

							final JSONObject resultJson = new JSONObject();
							resultJson.put( "status", "SUCCESS" );
							resultJson.put( "selectedIdx", which );
							resultJson.put( "selectedTitle", title );
							resultJson.put( "selectedVal", value );

							result.append( "javascript:WNCBNormalChoiceListPopup(" ).append( JSONObject.quote( resultJson.toString() ) ).append( ", " ).append( callBackFuncName ).append( ")" );

							callerObject.runOnUiThread( new Runnable() {
								@Override
								public void run() {
									webView.loadUrl( result.toString() );
								}
							} );
						} catch( Exception e ) {
							PLog.printTrace( e );
						}

					}
				} );

				String cancel = CommonLibUtil.getResourceString( callerObject, "mp_cancel" );
				cancel = TextUtils.isEmpty( cancelStr ) ? cancel : cancelStr;

				build.setNegativeButton( cancel, new DialogInterface.OnClickListener() {
					@Override
					public void onClick( DialogInterface dialog, final int which ) {
						normalListPopupDuplicateEventCheck = false;

						try {
							final StringBuffer result = new StringBuffer();

							final JSONObject resultJson = new JSONObject();
							resultJson.put( "status", "CANCEL" );
							resultJson.put( "selectedIdx", "" );
							resultJson.put( "selectedTitle", "" );
							resultJson.put( "selectedVal", "" );

							result.append( "javascript:WNCBNormalChoiceListPopup(" ).append( JSONObject.quote( resultJson.toString() ) ).append( ", " ).append( callBackFuncName ).append( ")" );

							callerObject.runOnUiThread( new Runnable() {
								@Override
								public void run() {
									webView.loadUrl( result.toString() );
								}
							} );

						} catch( Exception e ) {
							PLog.printTrace( e );
						}

					}
				} );

				boolean cancelAble = !_cancel.equalsIgnoreCase( "N" );
				build.setCancelable( false );

				build.setOnCancelListener( mCancleListener );

				hideKeybord();

				AlertDialogHistoryManager.getListDialog().add( build.show() );
			}

			@Override
			public void run() {
				// Builds the row titles from listInfo. An empty array shows nothing, and a parse
				// error or missing title is logged and clears the flag.
				try {
					final JSONArray listJsonArr = new JSONArray( listInfo );
					final int listCount = listJsonArr.length();

					if( listCount > 0 ) {
						CharSequence[] items = new CharSequence[listJsonArr.length()];

						for( int i = 0; i < listCount; i++ ) {
							JSONObject rowObj = (JSONObject)listJsonArr.get( i );
							items[i] = rowObj.getString( "title" );
						}

						wnNormalListPopup_api11Over( title, callBackFuncName, _cancel, selected, items, listJsonArr, cancelStr );

					}

				} catch( Exception e ) {
					PLog.printTrace( e );
					// 팝업을 띄우지 못했으므로 다음 요청을 막지 않는다
					normalListPopupDuplicateEventCheck = false;
				}
			}
		} );

		// Marks a normal-list popup as pending until a row or the cancel button clears the flag.
		normalListPopupDuplicateEventCheck = true;
	}
}
