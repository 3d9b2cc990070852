/*
 * Builds alert dialogs as a DialogFragment so that the fragment manager can recreate them. The
 * Builder writes texts, item lists, the icon, the theme and flags into an arguments Bundle. It
 * writes click, cancel and dismiss listeners into static fields of the fragment class. create()
 * attaches the Bundle, and show() commits the fragment. When the dialog is needed, onCreateDialog
 * reads the Bundle back into a platform AlertDialog.Builder, adds only the parts that were set,
 * and wires in whatever the static listener fields hold at that moment.
 */
package m.client.android.library.core.utils;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.Bundle;

public class AlertDialogFragment extends DialogFragment
{
	/**
	 * Keeps plain values in mArguments, which create() passes to the fragment so they survive
	 * recreation. Listeners cannot go into a Bundle, so each listener setter writes straight into
	 * the outer class's static fields and takes effect as soon as it runs, even if create() is
	 * never called.
	 */
	public static class Builder
	{
		private final Bundle mArguments = new Bundle();
		/**
		 * Holds one of three states: VALUE_NULL leaves the fragment's own cancelable default
		 * untouched, and VALUE_TRUE or VALUE_FALSE is applied in create().
		 */
		private int mCancelable = VALUE_NULL;
		private final Context mContext;

		public Builder(Context aContext)
		{
			this(aContext, 0);
		}

		public Builder(Context aContext, int aTheme)
		{
			// The application context only resolves resource ids into text and text arrays while
			// the Builder is used, so the Bundle holds resolved text and never ids.
			mContext = aContext.getApplicationContext();
			// A theme of 0 is stored as it is and means no explicit theme when onCreateDialog
			// builds the dialog.
			mArguments.putInt(ARG_THEME, aTheme);
		}

		public AlertDialogFragment create()
		{
			final AlertDialogFragment fragment = new AlertDialogFragment();

			fragment.setArguments(mArguments);

			if( mCancelable != VALUE_NULL )
				fragment.setCancelable(mCancelable == VALUE_TRUE);

			return fragment;
		}

		public Builder setCancelable(boolean aCancelable)
		{
			mCancelable = aCancelable == true ? VALUE_TRUE : VALUE_FALSE;
			return this;
		}

		public Builder setIcon(int aResId)
		{
			mArguments.putInt(ARG_ICON, aResId);
			return this;
		}

		public Builder setInverseBackgroundForced(boolean aUse)
		{
			mArguments.putInt(ARG_INVERSE_BACKGROUND, aUse == true ? VALUE_TRUE : VALUE_FALSE);
			return this;
		}

		public Builder setMessage(int aResId)
		{
			return setMessage(mContext.getText(aResId));
		}

		public Builder setMessage(CharSequence aCharSequence)
		{
			mArguments.putCharSequence(ARG_MESSAGE, aCharSequence);
			return this;
		}

		public Builder setMultiChoiceItems(int aResId, boolean[] aCheckedItems,
				DialogInterface.OnMultiChoiceClickListener aListener)
		{
			final Resources resources = mContext.getResources();
			return setMultiChoiceItems(resources.getTextArray(aResId), aCheckedItems, aListener);
		}

		/**
		 * The flags array must match the items one for one. onCreateDialog drops the whole list if
		 * either array is null or the lengths differ, so three items with two flags show no list.
		 */
		public Builder setMultiChoiceItems(CharSequence[] aCharSequences, boolean[] aCheckedItems,
				DialogInterface.OnMultiChoiceClickListener aListener)
		{
			mArguments.putCharSequenceArray(ARG_MULTI_CHOICE_ITEMS, aCharSequences);
			mArguments.putBooleanArray(ARG_CHECKED_ITEMS, aCheckedItems);
			mMultiChoiceListener = aListener;
			return this;
		}

		public Builder setNegativeButton(int aResId)
		{
			return setNegativeButton(mContext.getText(aResId));
		}

		public Builder setNegativeButton(CharSequence aCharSequence)
		{
			mArguments.putCharSequence(ARG_NEGATIVE_BUTTON, aCharSequence);
			return this;
		}

		public Builder setNegativeButton(CharSequence aCharSequence, DialogInterface.OnClickListener aListener)
		{
			mArguments.putCharSequence(ARG_NEGATIVE_BUTTON, aCharSequence);
			mNegativeListener = aListener;
			return this;
		}

		public Builder setNeutralButton(int aResId)
		{
			return setNeutralButton(mContext.getText(aResId));
		}

		public Builder setNeutralButton(int aResId, DialogInterface.OnClickListener aListener)
		{
			return setNeutralButton(mContext.getText(aResId), aListener);
		}

		public Builder setNeutralButton(CharSequence aCharSequence)
		{
			mArguments.putCharSequence(ARG_NEUTRAL_BUTTON, aCharSequence);
			return this;
		}

		public Builder setNeutralButton(CharSequence aCharSequence, DialogInterface.OnClickListener aListener)
		{
			mArguments.putCharSequence(ARG_NEUTRAL_BUTTON, aCharSequence);
			mNeutralListener = aListener;
			return this;
		}

		public Builder setOnCancelListener(DialogInterface.OnCancelListener aListener)
		{
			mCancelListener = aListener;
			return this;
		}

		public Builder setOnDismissListener(DialogInterface.OnDismissListener aListener)
		{
			mDismissListener = aListener;
			return this;
		}

		public Builder setPositiveButton(int aResId)
		{
			return setPositiveButton(mContext.getText(aResId));
		}

		public Builder setPositiveButton(int aResId, DialogInterface.OnClickListener aListener)
		{
			return setPositiveButton(mContext.getText(aResId), aListener);
		}

		public Builder setPositiveButton(CharSequence aCharSequence)
		{
			mArguments.putCharSequence(ARG_POSITIVE_BUTTON, aCharSequence);
			return this;
		}

		public Builder setPositiveButton(CharSequence aCharSequence, DialogInterface.OnClickListener aListener)
		{
			mArguments.putCharSequence(ARG_POSITIVE_BUTTON, aCharSequence);
			mPositiveListener = aListener;
			return this;
		}

		public Builder setSingleChoiceItems(int aResId, int aCheckedItem, DialogInterface.OnClickListener aListener)
		{
			final Resources resources = mContext.getResources();
			return setSingleChoiceItems(resources.getTextArray(aResId), aCheckedItem, aListener);
		}

		/**
		 * The checked index is stored beside the items, and -1 means no item is checked, as the
		 * platform builder expects.
		 */
		public Builder setSingleChoiceItems(CharSequence[] aCharSequences, int aCheckedItem,
				DialogInterface.OnClickListener aListener)
		{
			mArguments.putCharSequenceArray(ARG_SINGLE_CHOICE_ITEMS, aCharSequences);
			mArguments.putInt(ARG_CHECKED_ITEM, aCheckedItem);
			mSingleChoiceListener = aListener;
			return this;
		}

		public Builder setTitle(int aResId)
		{
			final CharSequence title = mContext.getText(aResId);
			mArguments.putCharSequence(ARG_TITLE, title);
			return this;
		}

		public Builder setTitle(CharSequence aCharSequence)
		{
			mArguments.putCharSequence(ARG_TITLE, aCharSequence);
			return this;
		}

		/**
		 * commitAllowingStateLoss lets this run after the activity has saved its state without
		 * throwing, but the added dialog can then be lost when the activity is restored.
		 */
		public void show(FragmentManager aManager, String aTag)
		{
			FragmentTransaction transaction = aManager.beginTransaction();
			transaction.add(create(), aTag);
			transaction.commitAllowingStateLoss();
		}

		/**
		 * Commits the caller's transaction, so anything already queued on it is committed together
		 * with the dialog, and the caller must not commit it again.
		 */
		public void show(FragmentTransaction aTransaction, String aTag)
		{
			aTransaction.add(create(), aTag);
			aTransaction.commitAllowingStateLoss();
		}
	}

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
	 * These tri-state codes serve both the cancelable and inverse-background flags. VALUE_NULL is
	 * 0 because Bundle.getInt returns 0 for a missing key, so a flag that was never set reads back
	 * as unset.
	 */
	private static final int VALUE_FALSE = 2;
	private static final int VALUE_NULL = 0;
	private static final int VALUE_TRUE = 1;

	/**
	 * Static, so a later Builder overwrites these for every instance; onDismiss clears them all
	 * unless the platform tears the dialog down.
	 */
	private static DialogInterface.OnCancelListener mCancelListener;
	private static DialogInterface.OnDismissListener mDismissListener;
	private static DialogInterface.OnMultiChoiceClickListener mMultiChoiceListener;
	private static DialogInterface.OnClickListener mNegativeListener;
	private static DialogInterface.OnClickListener mNeutralListener;
	private static DialogInterface.OnClickListener mPositiveListener;
	private static DialogInterface.OnClickListener mSingleChoiceListener;

	/**
	 * Applies the multi-choice list only when both arrays exist and have equal length; the static
	 * listener may be null.
	 */
	private void setMultiChoiceItems(AlertDialog.Builder aBuilder)
	{
		final Bundle arguments = getArguments();
		final CharSequence[] charSequences = arguments.getCharSequenceArray(ARG_MULTI_CHOICE_ITEMS);
		final boolean[] checkedItems = arguments.getBooleanArray(ARG_CHECKED_ITEMS);
		if( charSequences == null || checkedItems == null )
			return;
		if( charSequences.length != checkedItems.length )
			return;
		aBuilder.setMultiChoiceItems(charSequences, checkedItems, mMultiChoiceListener);
	}

	/**
	 * Each button appears only when its text was set, and the neutral and positive helpers follow
	 * the same pattern. The listener comes from the static slot, so a null listener gives a button
	 * that only dismisses the dialog.
	 */
	private void setNegativeButton(AlertDialog.Builder aBuilder)
	{
		final Bundle arguments = getArguments();
		final CharSequence charSequence = arguments.getCharSequence(ARG_NEGATIVE_BUTTON);
		if( charSequence == null )
			return;
		aBuilder.setNegativeButton(charSequence, mNegativeListener);
	}

	private void setNeutralButton(AlertDialog.Builder aBuilder)
	{
		final Bundle arguments = getArguments();
		final CharSequence charSequence = arguments.getCharSequence(ARG_NEUTRAL_BUTTON);
		if( charSequence == null )
			return;
		aBuilder.setNeutralButton(charSequence, mNeutralListener);
	}

	private void setPositiveButton(AlertDialog.Builder aBuilder)
	{
		final Bundle arguments = getArguments();
		final CharSequence charSequence = arguments.getCharSequence(ARG_POSITIVE_BUTTON);
		if( charSequence == null )
			return;
		aBuilder.setPositiveButton(charSequence, mPositiveListener);
	}

	private void setSingleChoiceItems(AlertDialog.Builder aBuilder)
	{
		final Bundle arguments = getArguments();
		final CharSequence[] charSequences = arguments.getCharSequenceArray(ARG_SINGLE_CHOICE_ITEMS);
		// getInt falls back to 0 when no index is stored, but the Builder always writes the items
		// and the index together.
		final int checkedItem = arguments.getInt(ARG_CHECKED_ITEM);
		if( charSequences == null )
			return;
		aBuilder.setSingleChoiceItems(charSequences, checkedItem, mSingleChoiceListener);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);
	}

	@Override
	public void onCancel(DialogInterface dialog)
	{
		// super runs first and then the caller's cancel listener; the dismiss step reaches
		// onDismiss separately.
		super.onCancel(dialog);
		if( mCancelListener != null )
			mCancelListener.onCancel(dialog);
	}

	@Override
	public Dialog onCreateDialog(Bundle aSavedInstanceState)
	{
		final Bundle arguments = getArguments();
		// A missing theme reads as 0 here, which selects the branch without an explicit theme.
		final int theme = arguments.getInt(ARG_THEME);
		// Theme 0 means none was given; the dialog then takes the default alert theme.
		final AlertDialog.Builder builder = theme != 0 ? new AlertDialog.Builder(getActivity(), theme)
				: new AlertDialog.Builder(Utils.getTheme(getActivity()));

		final CharSequence title = arguments.getCharSequence(ARG_TITLE);
		if( title != null )
			builder.setTitle(title);

		final CharSequence message = arguments.getCharSequence(ARG_MESSAGE);
		if( message != null )
			builder.setMessage(message);

		final int icon = arguments.getInt(ARG_ICON, 0); // 0 = invalid icon
		if( icon != 0 )
			builder.setIcon(icon);

		// A missing key reads as 0, which is VALUE_NULL, so the platform default stays unless the
		// Builder set the flag.
		final int inverse = arguments.getInt(ARG_INVERSE_BACKGROUND);
		if( inverse != VALUE_NULL )
			builder.setInverseBackgroundForced(inverse == VALUE_TRUE);

		// Lists are applied before buttons. The single-choice list goes onto the same platform
		// builder after the multi-choice one, so setting both on one Builder leaves the result to
		// the platform builder.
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
		super.onDismiss(dialog);
		// A dismiss from the platform's teardown (e.g. rotation) arrives after the fragment left its
		// activity; the recreated dialog keeps the listeners.
		if( !isAdded() )
			return;
		// The dismiss listener runs before the listeners are cleared. After any other dismiss,
		// every static listener is null, so the next dialog needs a new Builder.
		if( mDismissListener != null )
			mDismissListener.onDismiss(dialog);
		mNegativeListener = null;
		mNeutralListener = null;
		mPositiveListener = null;
		mCancelListener = null;
		mDismissListener = null;
		mSingleChoiceListener = null;
		mMultiChoiceListener = null;
	}
}
