package m.client.android.library.core.view;

/**
 * 화면마다 고유한 class id 를 관리한다
 */
public interface IClassIDManageable {
	void addClassId();

	int getClassId();

	int getNextClassId();
}
