package m.client.android.library.core.utils;

import android.os.Environment;
import android.os.StatFs;

import java.io.File;

/**
 * 단말 저장공간 상태
 */
public class DeviceMemoryStatusUtil
{
	/**
	 * 외부 저장소 사용 가능 여부 (mounted)
	 */
	public static boolean externalMemoryAvailable()
	{
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * 내부 저장소 남은 용량 (byte)
	 */
	public static long getAvailableInternalMemorySize()
	{
		return getAvailableSize(Environment.getDataDirectory());
	}

	/**
	 * 외부 저장소 남은 용량 (byte). 사용할 수 없으면 -1.
	 */
	public static long getAvailableExternalMemorySize()
	{
		if (!externalMemoryAvailable())
		{
			return -1;
		}
		return getAvailableSize(Environment.getExternalStorageDirectory());
	}

	private static long getAvailableSize(File path)
	{
		StatFs stat = new StatFs(path.getPath());
		return stat.getAvailableBlocksLong() * stat.getBlockSizeLong();
	}
}
