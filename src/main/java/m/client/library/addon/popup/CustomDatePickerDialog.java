package m.client.library.addon.popup;

import android.app.DatePickerDialog;
import android.content.Context;

/**
 * 달력 모드 날짜 선택 팝업 (wn2PopupRequestDatePicker mode "calendar")
 * 다른 팝업과 같은 다이얼로그 테마(DatePickerUtils.getContextStyle)로 달력을 띄운다.
 * 확인 → OnDateSetListener, 취소/백키 → OnCancelListener
 */
public class CustomDatePickerDialog extends DatePickerDialog {

	public CustomDatePickerDialog(Context context, OnDateSetListener listener, int year, int monthOfYear, int dayOfMonth) {
		super(context, DatePickerUtils.getContextStyle(context), listener, year, monthOfYear, dayOfMonth);
	}
}
