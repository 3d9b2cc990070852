/*
 * Builds and sends a multipart/form-data POST from parts queued by addParameter and addFile. Each
 * part is stored as three consecutive list entries: name, value, and file name. sendMultipartPost
 * opens the connection and writes every triple between fixed boundaries, streaming file contents
 * in 8 KB chunks. It then closes the body and returns the response stream, or null if opening it
 * fails. The connection stays in a field so disconnect can release it later, and isUploadStart
 * records that the body was fully sent.
 */
package m.client.android.library.core.networks.http;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

import m.client.android.library.core.utils.PLog;

public final class HttpBinaryRequestor {

	// 파트마다 이름, 값(String, File 또는 NullFile), 파일명 세 항목씩 저장
	private ArrayList list = null;

	private URL targetURL = null;

	public HttpBinaryRequestor(URL targetURL) {
		// Twenty slots hold six full triples before the list grows.
		this(targetURL, 20);
	}

	public HttpBinaryRequestor(URL targetURL, int initialCapacity) {
		this.targetURL = targetURL;
		list = new ArrayList(initialCapacity);
	}

	/**
	 * parameterName 의 multipart/form-data로 전송되는 file 을 추가한다.
	 */
	public void addFile(String parameterName, File file, String fileName) {
		// A null file is queued as a NullFile marker, so the part is still sent, with an empty
		// filename and no content.
		if (file == null) {
			list.add(parameterName);
			list.add(new NullFile());
			list.add(new String(""));
		} else {
			list.add(parameterName);
			list.add(file);
			list.add(fileName);
		}
	}

	/**
	 * parameterName 의 multipart/form-data로 전송되는 값을 추가한다.
	 */
	public void addParameter(String parameterName, String parameterValue) {
		// The empty third entry keeps the triple layout even though plain fields have no file
		// name.
		if (parameterValue == null)
			throw new IllegalArgumentException("parameterValue can't be null!");

		list.add(parameterName);
		list.add(parameterValue);
		list.add(new String(""));
	}

	public static final String CRLF = "\r\n";

	private static String makeDelimeter() {
		return "---------------------------3a234a3c91141d";
	}

	/**
	 * Set by sendMultipartPost and cleared by disconnect.
	 */
	HttpURLConnection conn = null;

	/**
	 * multipart-post 처리기
	 */
	public InputStream sendMultipartPost() throws IOException {
		conn = (HttpURLConnection) targetURL.openConnection();

		String delimiter = makeDelimeter();

		byte[] crlf = CRLF.getBytes();
		byte[] delimiterBytes = delimiter.getBytes();
		byte[] contentDispositionStart = ("Content-Disposition: form-data; name=").getBytes();
		byte[] dQuote = ("\"").getBytes();
		byte[] fileContentType = ("Content-Type: application/octet-stream").getBytes();
		byte[] fileNameAttribute = ("; filename=").getBytes();
		byte[] dash = ("--").getBytes();

		conn.setRequestMethod("POST");
		conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + delimiter);

		conn.setDoInput(true);
		conn.setDoOutput(true);
		// The 3000 ms limit applies to connecting only; no read timeout is set here.
		conn.setConnectTimeout(3000);

		BufferedOutputStream bos = null;
		try {
			bos = new BufferedOutputStream(conn.getOutputStream());
			Object[] obs = new Object[list.size()];

			list.toArray(obs);

			for (int i = 0, len = obs.length; i < len; i += 3) {
				bos.write(dash);
				bos.write(delimiterBytes);
				bos.write(crlf);
				bos.write(contentDispositionStart);
				bos.write(dQuote);
				bos.write(((String) obs[i]).getBytes());
				bos.write(dQuote);

				// A String value becomes a plain field: headers, a blank line, the value, then
				// CRLF.
				if (obs[i + 1] instanceof String) {

					bos.write(crlf);
					bos.write(crlf);

					bos.write(((String) obs[i + 1]).getBytes());

					bos.write(crlf);
				} else {
					if (obs[i + 1] instanceof File) {
						bos.write(fileNameAttribute);
						bos.write(dQuote);

						// original file name
						bos.write(((String) obs[i + 2]).getBytes());

						bos.write(dQuote);
					} else {
						// For a NullFile, filename="" is written and the content section stays
						// empty.
						bos.write(fileNameAttribute);
						bos.write(dQuote);
						bos.write(dQuote);
					}

					bos.write(crlf);
					bos.write(fileContentType);
					bos.write(crlf);
					bos.write(crlf);

					if (obs[i + 1] instanceof File) {
						File file = (File) obs[i + 1];

						BufferedInputStream bis = null;

						try {
							bis = new BufferedInputStream(new FileInputStream(file));

							int numRead = 0;

							byte[] buf = new byte[8192];

							// Copies file bytes in 8192-byte chunks. A read failure is logged and
							// rethrown, and the input is closed in finally.
							while ((numRead = bis.read(buf)) != -1) {
								bos.write(buf, 0, numRead);
							}
						} catch (Exception e) {
							PLog.printTrace(e);
							throw e;
						} finally {
							if (bis != null) {
								try {
									bis.close();
								} catch (IOException e) {
								}
							}
						}
					}

					// Ends the file part so the next boundary starts on its own line.
					bos.write(crlf);
				}

			   	// 마지막 multipart 까지 처리
				if (i + 3 == len) {
					// The closing boundary, with its trailing dashes, follows only the last
					// triple. With no parts, the body is empty.
					bos.write(dash);
					bos.write(delimiterBytes);
					bos.write(dash);
					bos.write(crlf);
				}
			}

			bos.flush();
		} catch (Exception e) {
			PLog.printTrace(e);
			throw e;
		} finally {
			if (bos != null) {
				bos.close();
			}
		}

		InputStream is = null;
		try {
			// The flag is set once the body is written, before the response is read. If
			// getInputStream throws, for example on an error status, the exception is logged and
			// null is returned.
			isUploadStart = true;
			is = conn.getInputStream();
		} catch (Exception e) {
			PLog.printTrace(e);
		}

		return is;
	}

	boolean isUploadStart = false;

	public void disconnect(){
		if(conn!=null){
			// Nulling the field makes a second call do nothing.
			conn.disconnect();
			
			conn = null;
		}
	}
	
	public boolean getIsUploadStart() {
		return isUploadStart;
	}
	 
	public void setIsUploadStart(boolean isUploadStart) {
		// Lets callers reset the flag before another upload.
		this.isUploadStart = isUploadStart;
	}

	/**
	 * Marker for a file slot with no file. The writer checks the value's type, not its toString.
	 */
	private class NullFile {

		@Override
		public String toString() {
			return "";
		}
	}
}
