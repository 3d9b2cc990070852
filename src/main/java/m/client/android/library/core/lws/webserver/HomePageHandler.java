/*
 * Answers requests to a local HTTP server from the app's web files. handle decodes the request
 * URI, strips the leading slash and any query string, and rejects paths with ".." segments with
 * 404. It then maps the path through FileIoUtil.copyToInnerFile and uses checkHtmlFile to choose
 * between an error redirect or page and streaming the content. Content comes from an in-memory
 * script, cached font bytes, internal files, assets or a real path, and every file read passes
 * through getBytesFromWebFile, which only reads under files/res or the temp directory. Release
 * versus develop behaviour follows flags on the shared CommonLibHandler.
 */
package m.client.android.library.core.lws.webserver;

import android.content.Context;
import android.text.TextUtils;
import android.view.accessibility.AccessibilityManager;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;

import m.client.android.library.core.common.CommonLibHandler;
import m.client.android.library.core.managers.ActivityHistoryManager;
import m.client.android.library.core.utils.FileIoUtil;
import m.client.android.library.core.utils.FileUtil;
import m.client.android.library.core.utils.IOUtils;
import m.client.android.library.core.utils.Logger;
import m.client.android.library.core.utils.PLog;
import m.client.android.library.core.view.MainActivity;

import org.apache.http.HttpException;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.entity.ContentProducer;
import org.apache.http.entity.EntityTemplate;
import org.apache.http.protocol.HttpContext;
import org.apache.http.protocol.HttpRequestHandler;

/**
 * HTTP server 기능
 */
public class HomePageHandler implements HttpRequestHandler {
	/**
	 * Inside handle the HttpContext parameter shadows this name, so this.context is used there to
	 * reach the Android Context.
	 */
	private Context context = null;
	CommonLibHandler commHandle = CommonLibHandler.getInstance();

	public HomePageHandler(Context context) {
		this.context = context;
	}


	/**
	 * Counts the URI as present unless the top activity is a MainActivity whose screenName's last
	 * "/" segment occurs in the URI. For example, screenName "www/html/main.html" gives
	 * "main.html", and only URIs containing it get the real existence check below.
	 */
	private boolean checkHtmlFile(final String uri_) {

		boolean ret = true;

		if(ActivityHistoryManager.getInstance().getTopActivity() instanceof MainActivity) {

			MainActivity ma = (MainActivity)ActivityHistoryManager.getInstance().getTopActivity();

			if(ma != null & ma.screenName != null) {

				String screen = ma.screenName;
				String[] screenSplit = screen.split("/");

				if(screenSplit != null && screenSplit.length > 0 && uri_.contains(screenSplit[screenSplit.length - 1])) {

				} else {
					return ret;
				}
			} else {
				return ret;
			}
		} else {
			return ret;
		}

		boolean result = true;
		// Files on disk are checked in release mode (not develop, not first run) or in develop
		// mode with external storage. Every other case checks assets.
		if ((commHandle.g_bDevelopMode != true && commHandle.g_bFirstExecuting != true)
				|| (CommonLibHandler.getInstance().g_bDevelopMode && CommonLibHandler.getInstance().g_bUsingExtStorage == true)) {
			String tempUri = uri_;
			if (!TextUtils.isEmpty(uri_) && !uri_.startsWith("/")) {
				tempUri = "/" + uri_;
			}


			if(tempUri.startsWith("/res/")){
				tempUri = CommonLibHandler.getInstance().g_strHTMLDirForWeb.replace("/res/", "").replace("file:///", "") + tempUri;
			}

			// An encrypted ".enc" copy counts as the file being present, and it is checked before
			// the plain name.
			File encFile = new File(tempUri + ".enc");
			if (encFile.exists()) {
				result = true;
			}
			else {
				File htmlFile = new File(tempUri);
				if (htmlFile.exists()) {
					result = true;
				} else {
					result = false;
				}
			}
		} else {
			// The assets lookup uses the same order: first the ".enc" name, then the plain name.
			if (!FileUtil.isExistAssetsFile(context, uri_ + ".enc")) {
				result = FileUtil.isExistAssetsFile(context, uri_);
			} else {
				result = true;
			}
		}
		ret = result;
		return ret;
	}


	// 경로에 상위 폴더(..) 구간이 포함되어 있는지 판단
	private static boolean hasParentSegment(String path) {
		// A null path gives false. Segments are split on both '/' and '\' and trimmed, so "a/ ..
		// /b" is caught, while a name such as "..a" is not.
		if (path == null) {
			return false;
		}
		for (String segment : path.split("[/\\\\]")) {
			if ("..".equals(segment.trim())) {
				return true;
			}
		}
		return false;
	}

	// 웹 리소스 폴더(files/res)나 복호화 임시 폴더(files/mcore_temp_file) 안의 파일만 읽는다
	private byte[] getBytesFromWebFile(String path) {
		try {
			// Canonical paths resolve ".." and links before comparing. The appended separator
			// makes the prefix match whole directory names, so ".../files/resX/a" does not pass as
			// ".../files/res/". Paths outside both folders and IO errors return null.
			String canonical = new File(path).getCanonicalPath() + File.separator;
			String files = new File(commHandle.getInternalFilesDir()).getCanonicalPath() + File.separator;
			if (canonical.startsWith(files + "res" + File.separator) || canonical.startsWith(files + FileIoUtil.TEMP_DIR + File.separator)) {
				return IOUtils.getBytesFromFile(path);
			}
		} catch (IOException e) {
			PLog.printTrace(e);
		}
		return null;
	}

	//Resource 파일의 존재 유무 판단
	private boolean checkResource(String src) {
		boolean ret = false;


		// In release mode only the file system is checked, with both "/res/" and "res/" forms
		// rewritten under the web HTML directory. Otherwise assets or the file system, plain or
		// ".enc", count.
		if (commHandle.g_bDevelopMode != true && commHandle.g_bFirstExecuting != true) {

				if(src.startsWith("/res/")){
					src = CommonLibHandler.getInstance().g_strHTMLDirForWeb.replace("/res/", "").replace("file:///", "") + src;
				}else if(src.startsWith("res/")){
					src = CommonLibHandler.getInstance().g_strHTMLDirForWeb.replace("/res", "").replace("file:///", "") + src;
				}

				if (FileUtil.isExistFile(src) || FileUtil.isExistFile(src + ".enc")) {
					ret = true;
				}

		} else {
			if (FileUtil.isExistAssetsFile(context, src) || FileUtil.isExistAssetsFile(context, src + ".enc") 
						|| FileUtil.isExistFile(src) || FileUtil.isExistFile(src + ".enc"))
				ret = true;
		}

		return ret;
	}

	


	/*
	 * HttpRequest 를 처리하여 HttpResponse 응답을 보낸다.
	 * 
	 * @see org.apache.http.protocol.HttpRequestHandler#handle(org.apache.http.HttpRequest,
	 * org.apache.http.HttpResponse, org.apache.http.protocol.HttpContext)
	 */

	public void handle(HttpRequest request, HttpResponse response, HttpContext context) throws HttpException, IOException {

		// Decoding happens first, so an encoded ".." is caught by the segment check, and an
		// encoded "%3F" becomes "?" and is cut off as a query.
		String requestUri = URLDecoder.decode(request.getRequestLine().getUri(), "UTF-8");

		// 쿼리 스트링 제거
		if(requestUri.startsWith("/")) {
			// The query is only stripped when the URI starts with "/", and the trim only applies
			// when a query was removed.
			requestUri = requestUri.substring(1);

			if (!TextUtils.isEmpty(requestUri)) {
				if(requestUri.contains("?")) {
					requestUri = requestUri.substring(0,requestUri.indexOf("?"));
					requestUri = requestUri.trim();

					Logger.e(requestUri);
				}
			}
		}

		// The segment check runs on the decoded path before any file lookup or copy.
		if (hasParentSegment(requestUri)) {
			response.setStatusCode(HttpStatus.SC_NOT_FOUND);
			return;
		}

		// The rest of the method uses the path returned here, not requestUri.
		final String uri = FileIoUtil.copyToInnerFile(this.context, requestUri, true);

		PLog.v("HTML Handler", "-----> Handle URI[" + uri + "]");

		if (checkHtmlFile(uri) == false) {
			if (CommonLibHandler.getInstance().g_strErrorPageName != null
					&& CommonLibHandler.getInstance().g_strErrorPageName.length() > 0) {
				/****
				 * @desc : www 로 시작하지 않을 경우 res 로 들어오게 됨.(로컬 파일 접근)
				 *         http 나 https 로 시작된다면 외부페이지임. res 추가 하면 안됨.
				 ****/
				String pageName = CommonLibHandler.getInstance().g_strErrorPageName;
				// A name containing "http" or "res" anywhere is used unchanged. Otherwise
				// "error.html" becomes "/res/error.html".
				if (!pageName.contains("http") && !pageName.contains(("https")) && !pageName.contains("res")) {
					// 파일명이 / 로 시작하지 않으면 추가해주어야 한다.
					if (!pageName.startsWith("/")) {
						pageName = "/" + pageName;
					}

					pageName = "/res" + pageName;
				}
				
				// A 302 with a Location header sends the client to the error page instead of a
				// body.
				response.setStatusCode(HttpStatus.SC_MOVED_TEMPORARILY);
				response.setHeader("Location", pageName);
			} else {
				response.setStatusCode(HttpStatus.SC_NOT_FOUND);

				// The body is written only when the entity is sent. The URI is HTML-escaped before
				// it is placed in the page.
				EntityTemplate body = new EntityTemplate(new ContentProducer() {
					public void writeTo(final OutputStream outstream) throws IOException {
						OutputStreamWriter writer = new OutputStreamWriter(outstream, StandardCharsets.UTF_8);
						writer.write("<!DOCTYPE html> <html lang=\"en\"> <head> <style> * { margin:0; padding:0; }; html, body { width:100%; height: 100%; color:#646464; font-family:Helvetica, Arial, sans-serif; }; section { position: absolute; top: 0; left: 0; right: 0; width: 100%; min-height: 100%; }; .container { position: absolute; top: 50%; margin-top: -100px; width: 100%; text-align: center; }; .row { position: relative; width: 100%; float: left; clear: both; font-size: 24px; text-align: center; margin:16px 0; }; .row button { margin:0; padding: 8px; background-color: #646464; color: #e4e4e4; border:none; }; </style> </head> <body> <section> <div class=\"container\"> <div class=\"row\"> <p>");
						writer.write("File ");
						writer.write(TextUtils.htmlEncode(uri));
						writer.write(" not found");
						writer.write("</p> </div> <div class=\"row\"> </div> </div> </section> </body> </html>");
						writer.flush();
					}

				});

				body.setContentType("text/html; charset=UTF-8");
				response.setEntity(body);
			}
		} else {




			// This producer runs when the response entity is written, after handle has returned,
			// and bos belongs to this one producer.
			EntityTemplate body = new EntityTemplate(new ContentProducer() {
				ByteArrayOutputStream bos = null;

				public void writeTo(final OutputStream outstream) {

					String tempUri = uri;
					if(!TextUtils.isEmpty(tempUri)) {
						if(!uri.startsWith("/")) {
							tempUri = "/" + uri;
						}
					}

					try {
						InputStream is = null;

						bos = null;

						/////////bytes[] 데이터 할당////////////////////////////////////////
						byte[] bytes = null;

						// 폰트 파일은 메모리에 보관된 데이터를 사용하고, 없으면 읽으면서 보관
						if(uri != null && (uri.toLowerCase().contains(".ttf")||uri.toLowerCase().contains(".eot")||uri.toLowerCase().contains(".woff"))){
							if(CommonLibHandler.getInstance().getTTFMemroy(uri) != null){
								bytes = CommonLibHandler.getInstance().getTTFMemroy(uri);
							}
							else {
								bos = new ByteArrayOutputStream();
							}
						}

						// This script is always served from the handler's string, encoded with the
						// default charset, even when a cached value exists.
						if (uri.contains("wni/wnInterface.js")) {
							// wnInterface.js 는 메모리에 있는 스크립트를 사용
							PLog.i("", "--> import wnInterface.js");
							bytes = commHandle.getWJavascriptString().getBytes();
						} else if (bytes == null) {

							// The lookup order is internal files in release mode, then assets,
							// then the file at tempUri, then the path from IOUtils.getRealPath.
							if (commHandle.g_bDevelopMode != true && commHandle.g_bFirstExecuting != true) {
								// 릴리즈모드 일때
								if(tempUri.startsWith("/res/")){
									tempUri = CommonLibHandler.getInstance().g_strHTMLDirForWeb.replace("/res/", "").replace("file:///", "") + tempUri;
								}

								bytes = getBytesFromWebFile(tempUri);
							}

							if (bytes == null) {
								is = IOUtils.getStreamFromAsset(HomePageHandler.this.context, uri);
							}

							if (is == null && bytes == null) {
								File file = new File(tempUri);
								if (file.exists()) {
									bytes = getBytesFromWebFile(tempUri);
								} else {
									String originalPath = IOUtils.getRealPath(HomePageHandler.this.context, tempUri);

									if (new File(originalPath).exists()) {
										bytes = getBytesFromWebFile(originalPath);
									}
								}
							}
						}


						if (bytes != null) {
							outstream.write(bytes);
							if(bos != null)
								bos.write(bytes);
						} else if (is != null) {
							// Asset streams are copied in 8192-byte chunks, and each chunk is
							// mirrored into bos when a font is being cached.
							byte[] sourceByte = new byte[8192];
							BufferedInputStream bi = new BufferedInputStream(is);
							int count = 0;

							while ((count = bi.read(sourceByte)) != -1) {
								outstream.write(sourceByte, 0, count);

								if(bos != null)
									bos.write(sourceByte, 0, count);
							}
						}

						// The font cache is filled only after the whole body has been written.
						if(bos != null) {
							CommonLibHandler.getInstance().putTTFMemroy(uri,bos.toByteArray());
							bos.flush();
							bos.close();
							bos = null;
						}

						// The producer closes the output stream itself once the content has been
						// sent.
						if(outstream != null){
							outstream.flush();
							outstream.close();
						}
						if (is != null) {
							is.close();
						}

					} catch (Exception ex) {
						// Failures are only printed, so the client may get a partial or empty body
						// with the status already set.
						ex.printStackTrace();
					}
				}
			});

			String contentType = null;
			// guessContentTypeFromName returns null for unknown extensions, and that null is
			// passed on as the content type.
			contentType = URLConnection.guessContentTypeFromName(uri);		//MIME type 얻어오기


			// This is a separate check from checkHtmlFile, so a URI that passed that check can
			// still get 404 here while the body stays attached.
			if (checkResource(uri) == false) {
				response.setStatusCode(HttpStatus.SC_NOT_FOUND);
			}
			
			
				
			body.setContentType(contentType);					//전달하고자 하는 파일의 MIME type 설정
			// Any origin may read these responses.
			response.setHeader("Access-Control-Allow-Origin", "*");
			response.setEntity(body);									//body 전달

			// 접근성(TalkBack) 활성화 여부 확인
			if (uri.endsWith(".html") || uri.endsWith(".htm")) {
				try {
					AccessibilityManager accessibilityManager = (AccessibilityManager) this.context
							.getSystemService(Context.ACCESSIBILITY_SERVICE);
					@SuppressWarnings("unused")
					boolean accessibilityEnabled = accessibilityManager.isEnabled();
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
		}
	}
	
}
