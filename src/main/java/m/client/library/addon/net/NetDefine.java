package m.client.library.addon.net;

/**
 * 네트워크 애드온 공통 설정
 */
public class NetDefine {
	/** 요청에 타임아웃을 적용할지 여부 */
	public static boolean useTimeout = true;
}
