/*
 * Copies a file or a whole directory tree, taken from app assets or from the file system, to a
 * target path on a worker thread, and reports progress and the outcome through a CopyCallBack. The
 * constructor only stores the settings. run() measures the total size if it was given as 0, checks
 * that the target volume has enough free space, then calls the recursive path-based copy. That
 * copy calls the stream-based copy once for each leaf file. The byte counters are fields shared by
 * the whole recursion, so the percentage covers the whole job rather than one file. In move mode
 * each non-asset source is deleted after it is handled.
 */
package m.client.library.addon.file;

import android.content.Context;
import android.os.Environment;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import m.client.android.library.core.common.CommonLibHandler;
import m.client.android.library.core.utils.DeviceMemoryStatusUtil;
import m.client.android.library.core.utils.FileUtil;
import m.client.android.library.core.utils.IOUtils;
import m.client.android.library.core.utils.Logger;
import m.client.android.library.core.utils.PLog;

/**
 * 비동기 방식으로 File 복사
 */
public class AsyncCopyManager extends Thread {
    private final String INTERNAL_STORAGE = "INT";
    private final String EXTERNAL_STORAGE = "EXT";
    private final String EXTERNAL_STORAGE_NOT_AVAILABLE = "EXT_MEM_NOT_AVAIL";
    private final String INSUFFICIENT_MEMORY = "INSUFFICIENT_MEMORY";
    /**
     * Bytes read and written in each pass of the stream copy loop; each pass also sends one
     * onProgress call.
     */
    private static final int BUFFER_SIZE = 10240;
    /**
     * Defaults stay in place only when the constructor returns early on a blank source path.
     */
    private String stSourcePath = "res";
    private String stTargetPath = "";
    private Context ctx;
    /**
     * Total bytes of the job and the denominator of the percentage; a caller value of 0 makes
     * run() compute it from the source.
     */
    private double nTotalFileSize = 0;
    /**
     * Running counters for one run, added to across every file of the tree and never reset per
     * file.
     */
    private double numRemaining = 0;
    private double numReceived = 0;
    private double fnPercentage = 0;

    private CopyCallBack resCallBackObj;
    /**
     * Only the value YES, in any case, lets an existing target file be replaced; any other value
     * skips that file.
     */
    private String m_strOverwrite = "";
    private boolean m_bIsMove = false;
    /**
     * Rewritten by every copy(String,String) call, so after recursion it holds the kind of the
     * last path entered; copying a directory whose last listed entry is a file leaves it true.
     */
    private boolean isFile = true;

    /**
     * 비동기 복사
     *
     * @param context          Context
     * @param stSourcePath     소스경로
     * @param stTargetPath     타겟경로
     * @param totalFileSize    복사할 파일 총 크기
     * @param callbackInstance 콜백 인터페이스 등록
     * @param bOverwrite       덮어쓰기 여부 (YES이면 덮어씀)
     * @param bIsMove          복사 후 소스 삭제(이동) 여부
     */
    public AsyncCopyManager(Context context, String stSourcePath, String stTargetPath, int totalFileSize,
                            CopyCallBack callbackInstance, String bOverwrite, boolean bIsMove) {
        ctx = context;
        resCallBackObj = callbackInstance;

        // A blank source returns before any other field is set.
        if (stSourcePath == null || stSourcePath.trim().equals("")) {
            PLog.e("", "Source path is empty!!");
            resCallBackObj.onFail("FAIL", null);
            return;
        }

        // A null target is reported through onFail, but construction carries on and stores it.
        if (stTargetPath == null) {
            PLog.e("", "Target path is empty!!");
            resCallBackObj.onFail("FAIL", null);
        }

        this.stSourcePath = stSourcePath;
        this.stTargetPath = stTargetPath;
        nTotalFileSize = totalFileSize;
        m_strOverwrite = bOverwrite;
        m_bIsMove = bIsMove;
    }

    /**
     * 복사
     *
     * @param stSRC 소스 경로 (파일 또는 디렉토리)
     * @param stTrg 타겟 경로
     * @throws IOException
     */
    private void copy(String stSRC, String stTrg) throws IOException {
        String[] list = null;

        // For both kinds of path, a non-null list means a directory with those entry names and
        // null means a single file.
        if (IOUtils.isAssetResource(stSRC)) {
            list = IOUtils.isDirectoryForAsset(ctx, stSRC);
        } else {
            list = IOUtils.isDirectory(stSRC);
        }
        // Reports the current counters on entering each path, with a read size of 0, before any of
        // its bytes move.
        if (resCallBackObj != null) {
            resCallBackObj.onProgress(stSRC, stTrg, (int) nTotalFileSize, 0, (int) numRemaining, (int) fnPercentage);
        }

        if (list == null) {
            isFile = true;
            // Returning here also skips the move deletion below, so a skipped source is kept.
            if (!m_strOverwrite.equalsIgnoreCase("YES") && new File(stTrg).exists()) {
                Logger.print(stTrg + " is Exist !!!");
                return;
            }

            InputStream src = null;
            if (IOUtils.isAssetResource(stSRC)) {
                src = IOUtils.getStreamFromAsset(ctx, stSRC);
            } else {
                src = IOUtils.getStreamFromFile(stSRC);
            }

            // A null stream is passed over without an error, and run() still reports success.
            if (src != null) {
                copy(src, stSRC, stTrg);
                Logger.print(stTrg + " is copied !!!");
            }
        } else {
            isFile = false;
            // Creates the target directory before recursing, so empty source directories are
            // reproduced too.
            new File(stTrg).mkdirs();

            for (String file : list) {
                // Child paths are joined with the platform separator, and every level shares the
                // same counters and isFile.
                copy(stSRC + File.separator + file, stTrg + File.separator + file);
            }
        }

        // 이동
        if (m_bIsMove) {
            // Runs after a directory's children are handled; File.delete removes a directory only
            // when it is empty, so a directory that still holds skipped files stays.
            if (!IOUtils.isAssetResource(stSRC)) {
                new File(stSRC).delete();
                Logger.print(stSRC + " is deleted !!!");
            } else {
                Logger.print(stSRC + " is Asset ! it cannot delete !!");
            }
        }
    }

    /**
     * 쓰레드 생성하여 처리
     */
    @Override
    public void run() {
        Boolean isSuccess = true;
        String errorType = null;
        Exception exception = null;

        // The size is measured only when the caller passed 0; the result feeds both the space
        // check and the percentage.
        if (nTotalFileSize == 0) {
            if (IOUtils.isAssetResource(stSourcePath)) {
                nTotalFileSize = IOUtils.getTotalFileSizeForAsset(ctx, stSourcePath);
            } else {
                nTotalFileSize = IOUtils.getTotalFileSize(stSourcePath);
            }
        }

        PLog.i("AsyncCopyManager", "nTotalFileSize: " + nTotalFileSize);

        try {
            long availIntSize = DeviceMemoryStatusUtil.getAvailableInternalMemorySize();
            PLog.i("AsyncCopyManager", "availIntSize: " + availIntSize);
            long availExtSize = DeviceMemoryStatusUtil.getAvailableExternalMemorySize();
            PLog.i("AsyncCopyManager", "availExtSize: " + availExtSize);
            // The target volume is picked by path prefix, tried in order: the app internal files
            // dir, then the app external files dir, then the shared external storage root by
            // absolute or canonical path. Each branch needs free space above 1.5 times the total,
            // so a 10 MB job needs more than 15 MB free. A prefix that matches but lacks space
            // falls through to the next branch, and if nothing is left the result is
            // INSUFFICIENT_MEMORY.
            if (stTargetPath.startsWith(CommonLibHandler.getInstance().getInternalFilesDir())
                    && (availIntSize > (nTotalFileSize * 1.5))) {
                // Internal Memory
                errorType = "OK";
            } else if (stTargetPath.startsWith(CommonLibHandler.getInstance().getExternalFilesDir())
                    && (availExtSize > (nTotalFileSize * 1.5))) {
                // External Memory
                if (DeviceMemoryStatusUtil.externalMemoryAvailable() == true) {
                    errorType = "OK";
                } else {
                    // Free space was enough, but external storage is reported unavailable.
                    errorType = EXTERNAL_STORAGE_NOT_AVAILABLE;
                }
            } else if ((stTargetPath.startsWith(Environment.getExternalStorageDirectory().getAbsolutePath())
                    || stTargetPath.startsWith(Environment.getExternalStorageDirectory().getCanonicalPath()))
                    && (availExtSize > (nTotalFileSize * 1.5))) {
                // External Memory
                if (DeviceMemoryStatusUtil.externalMemoryAvailable() == true) {
                    errorType = "OK";
                } else {
                    errorType = EXTERNAL_STORAGE_NOT_AVAILABLE;
                }
            } else {
                // Insufficient Memory
                errorType = INSUFFICIENT_MEMORY;
            }

            PLog.i("AsyncCopyManager", "errorType: " + errorType);

            // Only OK goes on to copy, and only if the source exists as an asset directory, an
            // asset file or a file-system path; otherwise the result is FAIL.
            if (errorType.equalsIgnoreCase("OK")) {
                File sourceFile = new File(stSourcePath);
                if (IOUtils.isAssetResource(stSourcePath) ? (IOUtils.isDirectoryForAsset(ctx, stSourcePath) != null || FileUtil.isExistAssetsFile(ctx, stSourcePath)) : sourceFile.exists()) {
                    copy(stSourcePath, stTargetPath);
                } else {
                    isSuccess = false;
                    errorType = "FAIL";
                }
            } else {
                isSuccess = false;
            }
        } catch (Exception e) {
            // Any exception from the size queries, the path checks or the copy ends here as FAIL,
            // and it is passed on to onFail.
            e.printStackTrace();
            errorType = "FAIL";
            isSuccess = false;
            exception = e;
        }

        /* Activity 측에 callback */
        if (resCallBackObj != null) {
            if (isSuccess) {
                resCallBackObj.onSuccess(isFile);
            } else {
                try {
                    // Waits 100 ms before onFail and ignores an interruption; when started as a
                    // thread, every callback runs on this worker thread.
                    Thread.sleep(100);
                } catch (Exception e) {
                }

                resCallBackObj.onFail(errorType, exception);
            }
        }
    }

    /**
     * @param src    소스 스트림
     * @param stSRC  소스 경로
     * @param stDesc 타겟 경로
     * @throws IOException
     */
    private void copy(InputStream src, String stSRC, String stDesc) throws IOException {
        // Creates missing parent directories so that a single file can be copied into a new
        // folder.
        BufferedInputStream bis = new BufferedInputStream(src);
        File fl = new File(stDesc);
        if (!fl.getParentFile().exists()) {
            fl.getParentFile().mkdirs();
        }

        // FileOutputStream truncates an existing file, which is how overwrite takes effect.
        FileOutputStream fos = new FileOutputStream(new File(stDesc));
        BufferedOutputStream bos = new BufferedOutputStream(fos);
        byte[] buf = new byte[BUFFER_SIZE];
        int len = 0;
        while ((len = bis.read(buf, 0, BUFFER_SIZE)) != -1) {
            bos.write(buf, 0, len);
            // With a total of 20480 and two reads of 10240 bytes, the percentage goes 50 and then
            // 100; it is clamped at 100 when the total was too small.
            numReceived = numReceived + len;
            numRemaining = nTotalFileSize - numReceived;
            fnPercentage = (numReceived / nTotalFileSize) * 100;

            if (fnPercentage > 100)
                fnPercentage = 100;

            if (resCallBackObj != null) {
                resCallBackObj.onProgress(stSRC, stDesc, (int) nTotalFileSize, len, (int) numRemaining,
                        (int) fnPercentage);
            }
        }
        // Closing the buffered output also flushes and closes the file stream beneath it.
        bos.flush();
        bos.close();
        bis.close();
    }

    /**
     * Only onSuccess must be implemented; onProgress does nothing by default, and onFail prints
     * the trace of an exception that is null for failures from the space check or a missing
     * source.
     */
    public abstract static class CopyCallBack {

        /**
         * @param isFile 마지막으로 복사한 대상이 파일이면 true, 디렉토리면 false
         */
        public abstract void onSuccess(boolean isFile);

        /**
         * @param nTotal       전체파일 크기
         * @param nReaded      이번에 읽은 크기
         * @param nLeft        남은 크기 (numRemaining)
         * @param nProgressPer 함수내 백분율 percentage
         */
        public void onProgress(String source, String target, int nTotal, int nReaded, int nLeft, int nProgressPer) {
        }

        /**
         * 복사 에러
         */
        public void onFail(String errorType, Exception exception) {
            PLog.printTrace(exception);
        }
    }
}
