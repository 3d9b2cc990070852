/*
 * Records microphone audio to an MPEG-4/AAC file and drives a recording screen. That screen uses
 * three TextViews that are found by the resource names "name", "time" and "rec" in the caller's
 * activity. The constructor finds the views, picks the next file name and builds a Handler whose
 * SET_TIME messages reschedule themselves while isRecording is true. Each message updates the
 * clock and blinks the rec view. start() begins recording and the tick loop, and stop() ends both,
 * resets the display and picks a new file name for the next start().
 */
package m.client.android.library.core.utils;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.media.MediaRecorder;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;

import m.client.android.library.core.common.CommonLibHandler;

public class AudioRecorder
{
	private final int SET_TIME = 0;

	private Handler mHandler = null;
	private boolean isRecording = false;
	private Activity mCallerObject = null;
	private MediaRecorder mRecorder = null;
	private TextView mTimeTextView = null;
	private TextView mFileNameTextView = null;
	private TextView mRecView = null;
	private long mStartTime;
	private String mFilePath = null;
	private String mOverwrite = "Y";
	private String mName = null;
	private String mFileName = null;
	private String mLimitTime = null;
	final String mDirPath = CommonLibHandler.getInstance().g_strRecForNative;
	final int GMT = 9 * 3600000; // GMT+9 시간 간격(msec)

	/** ID **/
	private int ID_NAME = 0;
	private int ID_TIME = 0;
	private int ID_REC = 0;

	public AudioRecorder(Activity obj, String name, String fileName, String isOverwrite)
	{
		mCallerObject = obj;
		mName = name;

		// An empty name, or one under "/media/voice", makes getPath put the file directly at
		// mDirPath + "/" + file.
		if( TextUtils.isEmpty(mName) || mName.startsWith("/media/voice") )
		{
			mName = "";
		}

		mFileName = fileName;

		mOverwrite = isOverwrite;

		initID(mCallerObject);

		mTimeTextView = (TextView) mCallerObject.findViewById(ID_TIME);
		mFileNameTextView = (TextView) mCallerObject.findViewById(ID_NAME);
		mRecView = (TextView) mCallerObject.findViewById(ID_REC);

		mTimeTextView.setText("00:00:00");
		mRecView.setVisibility(View.INVISIBLE);
		mFilePath = getFilePath(mOverwrite);
		mFileNameTextView.setText(mFilePath);

		mHandler = new Handler()
		{
			@Override
			public void handleMessage(Message msg)
			{
				// Each tick shows the text computed on the previous tick and then computes the
				// next one. Once isRecording is false, the message is ignored and the loop ends.
				if( msg.what == SET_TIME && isRecording )
				{
					mTimeTextView.setText((String) msg.obj);

					Calendar cdr = Calendar.getInstance();
					long interval = cdr.getTimeInMillis() - mStartTime;

					SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss");

					if( TextUtils.isEmpty(mLimitTime) )
					{
						// The Calendar formats in the default time zone, so subtracting 9 hours
						// turns an elapsed duration into HH:mm:ss when that zone is GMT+9. For
						// example, an interval of 65000 shows 00:01:05. When mLimitTime holds a
						// millisecond count, the clock counts down from it instead.
						cdr.setTimeInMillis(interval - GMT);
					}
					else
					{
						cdr.setTimeInMillis(Integer.parseInt(mLimitTime) - interval - GMT);
					}

					Message update = obtainMessage(SET_TIME);
					update.obj = sdf.format(cdr.getTime());
					// Aligns the next tick with the next whole second since start. For example, an
					// interval of 1230 gives a delay of 770, so the tick fires at about 2000.
					sendMessageDelayed(update, 1000 - interval % 1000);

					mRecView.setVisibility(mRecView.getVisibility() == View.VISIBLE ? View.INVISIBLE : View.VISIBLE);
				}
			}
		};
	}

	private String getFilePath(String isOverwrite)
	{
		String recName = CommonLibUtil.getNameWithNumber(mName, "VOICE", mFileName, isOverwrite);
		// Only the part after the last "/" is kept, so "x/y/rec" becomes "rec", and getPath
		// supplies the directory.
		recName = recName.substring(recName.lastIndexOf("/") + 1);
		return recName;
	}

	/**
	 * Throws IOException when external storage is not mounted or when the parent directory cannot
	 * be created.
	 */
	private String getPath() throws IOException
	{
		StringBuffer sBuffer = new StringBuffer(mDirPath);
		sBuffer.append(mName).append("/").append(mFilePath);
		String pathToFile = sBuffer.toString();
		String state = Environment.getExternalStorageState();
		if( !state.equals(Environment.MEDIA_MOUNTED) )
		{
			throw new IOException("SD Card is not mounted.  It is " + state + ".");
		}

		File directory = new File(pathToFile).getParentFile();
		if( !directory.exists() && !directory.mkdirs() )
		{
			throw new IOException("Path to file could not be created.");
		}
		return pathToFile;
	}

	private void initID(Context obj)
	{
		Resources res = obj.getResources();

		ID_NAME = res.getIdentifier("name", "id", obj.getPackageName());
		ID_TIME = res.getIdentifier("time", "id", obj.getPackageName());
		ID_REC = res.getIdentifier("rec", "id", obj.getPackageName());
	}

	public boolean isRecording()
	{
		return isRecording;
	}

	public void release()
	{
		if( mRecorder != null )
		{
			if( isRecording )
			{
				// stop() is called only while recording, because MediaRecorder.stop on a recorder
				// that never started throws IllegalStateException.
				mRecorder.stop();
			}
			mRecorder.release();
		}
		mRecorder = null;
	}

	public String start() throws IOException
	{

		String filePath = getPath();

		mRecorder = new MediaRecorder();
		mRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
		mRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
		mRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
		mRecorder.setOutputFile(filePath);
		mRecorder.prepare();

		Message update = mHandler.obtainMessage(SET_TIME);
		update.obj = "00:00:00";
		Calendar cdr = Calendar.getInstance();
		mStartTime = cdr.getTimeInMillis();
		mRecorder.start();
		isRecording = true;

		mHandler.sendMessage(update);

		return filePath;

	}

	public void stop()
	{
		if( isRecording )
		{

			if( mRecorder != null )
			{
				mRecorder.stop();
			}

			isRecording = false;

			// isRecording is already false here, so the release() that follows frees the recorder
			// without calling stop a second time.
			if( mRecorder != null )
				mRecorder.reset();

			release();

			mTimeTextView.setText("00:00:00");
			mFilePath = getFilePath(mOverwrite);
			mFileNameTextView.setText(mFilePath);
			mRecView.setVisibility(View.INVISIBLE);
		}
	}

}
