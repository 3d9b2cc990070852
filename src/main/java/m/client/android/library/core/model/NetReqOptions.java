/*
 * Holds options for one network request in public fields; indicator defaults to true, the other
 * booleans to false, and the strings to empty.
 */
package m.client.android.library.core.model;

/**
 * 네트워크 요청 옵션
 */
public class NetReqOptions {
	public boolean encrypt = false;
	public boolean dummy = false;
	public String userData = "";
	public String targetServerName = "";
	public String trCode = "";
	public boolean indicator = true;
	public String indicatorMsg = "";
	public boolean cancelable = false;
	public String retargetUrl = "";
	public String tagId = "";
}
