/*
 * Normalises page names and URLs for the web view. It decides what counts as a web page by
 * extension, strips asset and HTML directory prefixes, removes local schemes, and maps local paths
 * onto the local web server when that server is enabled. Several methods read shared settings from
 * the CommonLibHandler singleton.
 */
package m.client.android.library.core.utils;

import android.text.TextUtils;

import java.io.File;

import m.client.android.library.core.common.CommonLibHandler;
import m.client.android.library.core.lws.webserver.WebServer;

public class PathUtils
{
    public static final String[] WEBPAGE_TOKENS = {".html", ".do", ".js", ".jsp", ".php", ".htm", ".php5"};

    /**
     * url 생성
     *
     * @param strDefaultUrl
     * @param strPage
     * @return
     */
    public static String getFullPath(String strDefaultUrl, String strPage)
    {
        // Absolute http(s) URLs pass through untouched; a non-web-page name such as 'logo.png'
        // yields an empty string.
        if (strPage.startsWith("http://") || strPage.startsWith("https://"))
        {
            return strPage;
        }

        String fullPath = "";
        if (isWebpage(strPage))
        {
            // A leading slash marks a root-relative page, so the default URL is not prefixed:
            // '/main.html' becomes 'main.html', while 'main.html' with default 'base/' becomes
            // 'base/main.html'.
            if (strPage.startsWith("/"))
            {
                strPage = strPage.replaceFirst("/", "");
				fullPath = strPage;
			}
			else
			{
				fullPath = strDefaultUrl + strPage;
			}

			// replaceAll treats the directory strings as regular expressions and removes every
			// occurrence, not just a prefix.
			fullPath = fullPath.replaceAll(CommonLibHandler.getInstance().g_strPixAssetsDirForWeb, "");
			fullPath = fullPath.replaceAll(CommonLibHandler.getInstance().g_strHTMLDirForWeb, "");

            if (CommonLibUtil.isLocalSchema(fullPath))
            {
                fullPath = CommonLibHandler.getInstance().g_strHTMLDirForWeb + fullPath;
            }
        }
        return fullPath;
    }

    /**
     * if the scheme is local file, convert to real path using local server
     *
     * @param strPath
     * @return converted file path
     */
    public static String getLocalWebServerPath(String strPath)
    {
        StringBuffer buffer = new StringBuffer();
        // useLocalServer 값이 false 인 경우 로컬서버를 사용하지 않는다.
        String useLocalServer = CommonLibUtil.getVariableFromStorage("KEY_USE_LOCAL_SERVER", CommonLibHandler.getInstance().getApplicationContext());
        // A stored 'false' (in any case) disables the local server and returns the path unchanged.
        if (!TextUtils.isEmpty(useLocalServer) && useLocalServer.equalsIgnoreCase("false"))
        {
            buffer.append(strPath);
            return buffer.toString();

        }

        // Power-save mode bypasses the local server, even for local schemes.
        if (CommonLibUtil.isLocalSchema(strPath) && !CommonLibHandler.getInstance().isPowerSaveMode())
        {
            buffer.append(WebServer.getLocalServerDomain());
            buffer.append(File.separator);
            buffer.append(removeLocalScheme(strPath));
        }
		else
		{
		    // Any exception leaves strPath at its last assigned value, and that value is what gets
		    // returned.
		    try
		    {
		        if (strPath.startsWith("file:///res/"))
                {
                    strPath = CommonLibHandler.getInstance().g_strHTMLDirForWeb + strPath.replace("file:///res/", "");
                }
                else if (CommonLibHandler.getInstance().isPowerSaveMode() && strPath.startsWith("file:///android_asset/"))
                {
                    if (CommonLibHandler.getInstance().m_strUpdateTarget.toLowerCase().contains("doc"))
                    {
                        strPath = strPath.replace("file:///android_asset/", "file://" + CommonLibHandler.getInstance().getInternalFilesDir() + "/");
                    }
                }
            }
            catch (Exception e)
            {

            }
            buffer.append(strPath);
		}

        return buffer.toString();
    }

    /**
     * get converted page path<br/>
     *
     * @param strPageName
     * @return converted path.
     */
    public static String getRegularPageName(String strPageName)
    {
        if(strPageName == null)
        {
            return "";
        }
        strPageName = Utils.makePath(strPageName);
        if (isWebpage(strPageName))
        {
            strPageName = strPageName.replaceAll(CommonLibHandler.getInstance().g_strPixAssetsDirForWeb, "");
            strPageName = strPageName.replaceAll(CommonLibHandler.getInstance().g_strHTMLDirForWeb, "");

            // With multi-path enabled, the stripped web page name is made root-relative with a
            // leading slash.
            if (CommonLibHandler.getInstance().g_bIsMultiPath) {
                strPageName = "/" + strPageName;
            }
        }

        return strPageName;
    }

    public static String getSimeplePageName(String strPageName)
    {
        String fileSeparator = File.separator;
        if (isWebpage(strPageName))
        {
            // Keeps only the last separator-delimited segment of a web page path; for example,
            // 'a/b/c.html' gives 'c.html'.
            String[] segment = strPageName.split(fileSeparator);
            if (segment.length > 0)
            {
                strPageName = segment[segment.length - 1];
            }
        }

        return strPageName;
    }

	/**
	 * 웹페이지 여부를 확인한다.
	 *
	 * @param strUrl
	 * @return
	 */
	public static boolean isWebpage(String strUrl)
	{
		for (String token : WEBPAGE_TOKENS)
		{
			// Matches the token anywhere in the string, ignoring case, so 'Page.HTML?x=1' counts,
			// and so does any name containing '.js', such as 'data.json'.
			if (strUrl.toLowerCase().contains(token))
			{
				return true;
			}
		}

		return false;
	}

    /**
     * remove local schema(ex. file://, /android_asset, absolute path)
     *
     * @param strPath
     * @return converted path
     */
    public static String removeLocalScheme(String strPath)
    {
        String[] LOCAL_SCHEMES = {"file://", "/android_asset", File.separator};

        for (String scheme : LOCAL_SCHEMES)
        {
            try
            {
                if (!TextUtils.isEmpty(strPath) && strPath.startsWith(scheme))
                {
                    strPath = strPath.substring(scheme.length());
                }
            }
            catch (Exception e)
            {
            }
        }

        return strPath;
    }
}
