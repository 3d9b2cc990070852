/*
 * Deletes the app's temporary files off the calling thread: run builds the temp directory path
 * under the files directory and passes it to removeTempData.
 */
package m.client.android.library.core.utils;

import android.content.Context;

import java.io.File;

import m.client.android.library.core.common.CommonLibHandler;

public class RemoveTempFileThread extends Thread
{
	Context mcontext ;
	public RemoveTempFileThread(Context context)
	{
		mcontext = context;
	}
	public  void run()
	{
		String strTempDir = String.valueOf(mcontext.getFilesDir()) + File.separator + FileIoUtil.TEMP_DIR +File.separator;
		CommonLibHandler.getInstance().removeTempData(mcontext, strTempDir);
	}

}
