/*
 * Builds an AlertDialog inside a DialogFragment from values packed into the fragment's argument
 * Bundle, so title, message, items and button labels can be read again when the fragment is
 * re-created. The nested Builder writes those values into a Bundle, while click, cancel and
 * dismiss callbacks go into static fields shared by every instance. onCreateDialog reads the
 * Bundle back and pairs each button or item list with the current static listener. onDismiss
 * passes dismissal on to the dismiss listener and then clears the shared listeners.
 */
package m.client.library.addon.popup;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;

@SuppressLint("NewApi")
public class AlertDialogFragment extends DialogFragment {
	private static final String ARG_CHECKED_ITEM = "checkedItem";
	private static final String ARG_CHECKED_ITEMS = "checkedItems";
	private static final String ARG_ICON = "icon";
	private static final String ARG_INVERSE_BACKGROUND = "inverseBackground";
	private static final String ARG_MESSAGE = "message";
	private static final String ARG_MULTI_CHOICE_ITEMS = "multiChoiceItems";
	private static final String ARG_NEGATIVE_BUTTON = "negative";
	private static final String ARG_NEUTRAL_BUTTON = "neutral";
	private static final String ARG_POSITIVE_BUTTON = "positive";
	private static final String ARG_SINGLE_CHOICE_ITEMS = "singleChoiceItems";
	private static final String ARG_THEME = "theme";
	private static final String ARG_TITLE = "title";

	/**
	 * Tri-state codes for options that may be left unset. VALUE_NULL is 0 because Bundle.getInt
	 * returns 0 for a missing key, so an option the Builder never set reads as "not set".
	 */
	private static final int VALUE_FALSE = 2;
	private static final int VALUE_NULL = 0;
	private static final int VALUE_TRUE = 1;

	/**
	 * Whichever Builder sets a listener last wins for every instance. All of these are cleared in
	 * onDismiss of the shown dialog.
	 */
	private static DialogInterface.OnCancelListener mCancelListener;
	private static DialogInterface.OnDismissListener mDismissListener;
	private static DialogInterface.OnMultiChoiceClickListener mMultiChoiceListener;
	private static DialogInterface.OnClickListener mNegativeListener;
	private static DialogInterface.OnClickListener mNeutralListener;
	private static DialogInterface.OnClickListener mPositiveListener;
	private static DialogInterface.OnClickListener mSingleChoiceListener;

	/**
	 * Adds the checkbox list only when both arrays exist and have the same length. For example, 3
	 * labels with 2 flags adds no list and gives no error.
	 */
	private void setMultiChoiceItems(AlertDialog.Builder builder)
	{
		Bundle arguments = getArguments();
		CharSequence[] items = arguments
				.getCharSequenceArray(ARG_MULTI_CHOICE_ITEMS);
		boolean[] checkedItems = arguments.getBooleanArray(ARG_CHECKED_ITEMS);
		if ((items == null) || (checkedItems == null)
				|| (items.length != checkedItems.length))
			return;
		builder.setMultiChoiceItems(items, checkedItems,
				mMultiChoiceListener);
	}

	private void setNegativeButton(AlertDialog.Builder builder)
	{
		CharSequence text = getArguments().getCharSequence(
				ARG_NEGATIVE_BUTTON);
		if (text == null)
			return;
		builder.setNegativeButton(text, mNegativeListener);
	}

	private void setNeutralButton(AlertDialog.Builder builder)
	{
		CharSequence text = getArguments().getCharSequence(
				ARG_NEUTRAL_BUTTON);
		if (text == null)
			return;
		builder.setNeutralButton(text, mNeutralListener);
	}

	private void setPositiveButton(AlertDialog.Builder builder)
	{
		CharSequence text = getArguments().getCharSequence(
				ARG_POSITIVE_BUTTON);
		if (text == null)
			return;
		builder.setPositiveButton(text, mPositiveListener);
	}

	/**
	 * checkedItem is read before the null test. If the key is missing it reads 0, which is
	 * harmless because the Builder always stores it together with the items.
	 */
	private void setSingleChoiceItems(AlertDialog.Builder builder)
	{
		Bundle arguments = getArguments();
		CharSequence[] items = arguments
				.getCharSequenceArray(ARG_SINGLE_CHOICE_ITEMS);
		int checkedItem = arguments.getInt(ARG_CHECKED_ITEM);
		if (items == null)
			return;
		builder.setSingleChoiceItems(items, checkedItem,
				mSingleChoiceListener);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);
	}

	@Override
	public void onCancel(DialogInterface dialog)
	{
		super.onCancel(dialog);
		if (mCancelListener == null)
			return;
		mCancelListener.onCancel(dialog);
	}

	/**
	 * Each optional part is added only when its key holds a non-null or non-zero value, so the
	 * Builder setters a caller never used leave the AlertDialog.Builder defaults in place.
	 */
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState)
	{
		Bundle arguments = getArguments();
		// A theme of 0, which is what Builder(Context) stores, falls back to the theme from
		// DatePickerUtils.getTheme for the current activity.
		int theme = arguments.getInt(ARG_THEME);
		AlertDialog.Builder builder = theme != 0 ? new AlertDialog.Builder(getActivity(), theme) : new AlertDialog.Builder(
				DatePickerUtils.getTheme(getActivity()));
		CharSequence title = arguments.getCharSequence(ARG_TITLE);
		if (title != null)
			builder.setTitle(title);
		CharSequence message = arguments.getCharSequence(ARG_MESSAGE);
		if (message != null)
			builder.setMessage(message);
		// A resource id of 0 means no icon.
		int icon = arguments.getInt(ARG_ICON, 0);
		if (icon != 0)
			builder.setIcon(icon);
		int inverseBackground = arguments.getInt(ARG_INVERSE_BACKGROUND);
		// Only an explicit choice calls setInverseBackgroundForced: VALUE_TRUE forces it on and
		// VALUE_FALSE forces it off. Unset leaves the platform default.
		if (inverseBackground != VALUE_NULL)
		{
			boolean forced = false;
			if (inverseBackground == VALUE_TRUE)
				forced = true;
			builder.setInverseBackgroundForced(forced);
		}
		// The list and button listeners are read from the static fields now, when the dialog is
		// built, not when the Builder was used. A later Builder that sets a listener before this
		// runs changes which callback this dialog gets.
		setMultiChoiceItems(builder);
		setSingleChoiceItems(builder);
		setPositiveButton(builder);
		setNegativeButton(builder);
		setNeutralButton(builder);
		return builder.create();
	}

	@Override
	public void onDismiss(DialogInterface dialog)
	{
		// The dismiss listener runs before the fields are cleared. After this, a dialog created
		// again has no callbacks until a Builder sets them again. A dialog that is no longer this
		// fragment's own (its view was destroyed because the activity is re-created) leaves them to
		// the restored dialog.
		boolean shown = getDialog() == dialog;
		super.onDismiss(dialog);
		if (mDismissListener != null)
			mDismissListener.onDismiss(dialog);
		if (!shown)
			return;
		mPositiveListener = null;
		mNegativeListener = null;
		mNeutralListener = null;
		mDismissListener = null;
		mCancelListener = null;
		mSingleChoiceListener = null;
		mMultiChoiceListener = null;
	}

	/**
	 * Holds all state that must survive re-creation in mArguments. Listeners are written straight
	 * into the outer class's static fields, so configuring one Builder affects every dialog built
	 * afterwards until a dismissal clears them.
	 */
	public static class Builder
	{
		private final Bundle mArguments = new Bundle();
		/**
		 * Kept outside the Bundle because cancelability is applied to the fragment in create(),
		 * not read in onCreateDialog.
		 */
		private int mCancelable = VALUE_NULL;
		private final Context mContext;

		public Builder(Context context)
		{
			this(context, 0);
		}

		public Builder(Context context, int theme)
		{
			// The application context is kept so the Builder does not hold the activity. Resource
			// ids are resolved through it when a setter is called, not when the dialog is shown.
			this.mContext = context.getApplicationContext();
			// Always written, so onCreateDialog sees either a real theme or 0.
			this.mArguments.putInt(ARG_THEME, theme);
		}

		/**
		 * If setCancelable was never called, the fragment keeps its own default cancelability.
		 */
		public AlertDialogFragment create()
		{
			AlertDialogFragment fragment = new AlertDialogFragment();
			fragment.setArguments(this.mArguments);
			if (this.mCancelable != VALUE_NULL)
				fragment.setCancelable(this.mCancelable == VALUE_TRUE);
			return fragment;
		}
		/**
		 * commitAllowingStateLoss lets this commit after the activity has saved its state instead
		 * of throwing. In that case the added fragment can be lost if the activity is restored.
		 */
		public void show(FragmentManager manager, String tag)
		{
			FragmentTransaction transaction = manager
					.beginTransaction();
			transaction.add(create(), tag);
			transaction.commitAllowingStateLoss();
		}

		public void show(FragmentTransaction transaction,
			String tag)
		{
			transaction.add(create(), tag);
			transaction.commitAllowingStateLoss();
		}

		public Builder setCancelable(boolean cancelable)
		{
			if (cancelable)
				this.mCancelable = VALUE_TRUE;
			else
				this.mCancelable = VALUE_FALSE;
			return this;
		}

		public Builder setIcon(int iconId)
		{
			this.mArguments.putInt(ARG_ICON, iconId);
			return this;
		}

		public Builder setInverseBackgroundForced(boolean forced)
		{
			this.mArguments.putInt(ARG_INVERSE_BACKGROUND, forced ? VALUE_TRUE : VALUE_FALSE);
			return this;
		}

		public Builder setMessage(int messageId)
		{
			return setMessage(this.mContext.getText(messageId));
		}

		public Builder setMessage(CharSequence message)
		{
			this.mArguments.putCharSequence(ARG_MESSAGE, message);
			return this;
		}

		public Builder setMultiChoiceItems(int itemsId,
			boolean[] checkedItems,
			DialogInterface.OnMultiChoiceClickListener listener)
		{
			return setMultiChoiceItems(this.mContext.getResources()
					.getTextArray(itemsId), checkedItems,
					listener);
		}

		public Builder setMultiChoiceItems(CharSequence[] items,
			boolean[] checkedItems,
			DialogInterface.OnMultiChoiceClickListener listener)
		{
			this.mArguments.putCharSequenceArray(ARG_MULTI_CHOICE_ITEMS,
					items);
			this.mArguments.putBooleanArray(ARG_CHECKED_ITEMS, checkedItems);
			mMultiChoiceListener = listener;
			return this;
		}

		public Builder setNegativeButton(int textId)
		{
			return setNegativeButton(this.mContext.getText(textId));
		}

		/**
		 * The overloads without a listener store only the label. They leave any listener already
		 * in the static field, even one set by another Builder, and it is attached to this button.
		 */
		public Builder setNegativeButton(CharSequence text)
		{
			this.mArguments.putCharSequence(ARG_NEGATIVE_BUTTON, text);
			return this;
		}

		public Builder setNegativeButton(CharSequence text,
			DialogInterface.OnClickListener listener)
		{
			this.mArguments.putCharSequence(ARG_NEGATIVE_BUTTON, text);
			mNegativeListener = listener;
			return this;
		}

		public Builder setNeutralButton(int textId)
		{
			return setNeutralButton(this.mContext.getText(textId));
		}

		public Builder setNeutralButton(int textId,
			DialogInterface.OnClickListener listener)
		{
			return setNeutralButton(this.mContext.getText(textId),
					listener);
		}

		public Builder setNeutralButton(CharSequence text)
		{
			this.mArguments.putCharSequence(ARG_NEUTRAL_BUTTON, text);
			return this;
		}

		public Builder setNeutralButton(CharSequence text,
			DialogInterface.OnClickListener listener)
		{
			this.mArguments.putCharSequence(ARG_NEUTRAL_BUTTON, text);
			mNeutralListener = listener;
			return this;
		}

		public Builder setOnCancelListener(
			DialogInterface.OnCancelListener listener)
		{
			mCancelListener = listener;
			return this;
		}

		public Builder setOnDismissListener(
			DialogInterface.OnDismissListener listener)
		{
			mDismissListener = listener;
			return this;
		}

		public Builder setPositiveButton(int textId)
		{
			return setPositiveButton(this.mContext.getText(textId));
		}

		public Builder setPositiveButton(int textId,
			DialogInterface.OnClickListener listener)
		{
			return setPositiveButton(this.mContext.getText(textId),
					listener);
		}

		public Builder setPositiveButton(CharSequence text)
		{
			this.mArguments.putCharSequence(ARG_POSITIVE_BUTTON, text);
			return this;
		}

		public Builder setPositiveButton(CharSequence text,
			DialogInterface.OnClickListener listener)
		{
			this.mArguments.putCharSequence(ARG_POSITIVE_BUTTON, text);
			mPositiveListener = listener;
			return this;
		}

		public Builder setSingleChoiceItems(int itemsId, int checkedItem,
			DialogInterface.OnClickListener listener)
		{
			return setSingleChoiceItems(
					this.mContext.getResources().getTextArray(itemsId),
					checkedItem, listener);
		}

		public Builder setSingleChoiceItems(
			CharSequence[] items, int checkedItem,
			DialogInterface.OnClickListener listener)
		{
			this.mArguments.putCharSequenceArray(ARG_SINGLE_CHOICE_ITEMS,
					items);
			this.mArguments.putInt(ARG_CHECKED_ITEM, checkedItem);
			mSingleChoiceListener = listener;
			return this;
		}

		/**
		 * Unlike the other int overloads, this writes the resolved text directly instead of
		 * delegating to setTitle(CharSequence). The stored result is the same.
		 */
		public Builder setTitle(int titleId)
		{
			this.mArguments.putCharSequence(ARG_TITLE, this.mContext.getText(titleId));
			return this;
		}

		public Builder setTitle(CharSequence title)
		{
			this.mArguments.putCharSequence(ARG_TITLE, title);
			return this;
		}
	}
}
