package m.client.android.library.core.view;

import m.client.android.library.core.common.Parameters;

/**
 * 화면이 넘겨받은 파라미터를 돌려준다
 */
public interface IParameterManageable {
	Parameters getParameters();
}
