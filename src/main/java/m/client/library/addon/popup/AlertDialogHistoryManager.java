/*
 * Keeps one static list of AlertDialog objects that other code gets through getListDialog and adds
 * to. dismissDialog closes every dialog in it and resets the four duplicate-event flags in
 * WNInterfacePopup.
 */
package m.client.library.addon.popup;

import android.app.AlertDialog;
import android.app.Dialog;

import java.util.ArrayList;

public class AlertDialogHistoryManager {
	private static ArrayList<AlertDialog> m_arrayDialogs = new ArrayList<AlertDialog>();

	/**
	 * Works on a clone so the loop is not disturbed if dismissing a dialog changes m_arrayDialogs.
	 * The loop runs from last to first, and dismissed dialogs are not removed from the list here.
	 */
	public static void dismissDialog() {
		ArrayList<AlertDialog> tempDialogs = (ArrayList<AlertDialog>) m_arrayDialogs.clone();
		if (tempDialogs == null) {
			return;
		}
		for (int i = tempDialogs.size() - 1 ; i >= 0 ; i--) {
			Dialog dialog = tempDialogs.get(i);
			if (dialog != null) {				
				dialog.dismiss();
				// The flags are reset after each non-null dialog, so they end up false whenever at
				// least one dialog was dismissed.
				WNInterfacePopup.confirmPopupDuplicateEventCheck = false;
				WNInterfacePopup.multiChoiceListPopupDuplicateEventCheck = false;
				WNInterfacePopup.normalListPopupDuplicateEventCheck = false;
				WNInterfacePopup.singleChoiceListPopupDuplicateEventCheck = false;
			}
		}
	}
	
	/**
	 * Returns the live list, not a copy, so callers register dialogs by adding to it directly.
	 */
	public static ArrayList<AlertDialog> getListDialog() {
		if (m_arrayDialogs == null) {
			m_arrayDialogs = new ArrayList<AlertDialog>();
		}
		return m_arrayDialogs;
	}
}
