package m.client.library.addon.netext;

import java.io.File;
import java.io.IOException;

/**
 * 덮어쓰지 않는 다운로드의 파일 이름 정책.
 * 같은 이름의 파일이 있으면 a.pdf → a(1).pdf, a(2).pdf ... 처럼 비어 있는 이름을 찾고, 그 파일을 만들어 자리를 잡아 둔다.
 */
public class FileRenamePolicy {

	public File rename(File f) {
		String name = f.getName();
		String body = name;
		String ext = "";
		int dot = name.lastIndexOf(".");
		if (dot > 0) {
			body = name.substring(0, dot);
			ext = name.substring(dot);
		}

		// 이름이 비어 있으면 그대로, 아니면 번호를 올려 가며 찾는다
		int count = 0;
		while (!createNewFile(f) && count < 9999) {
			count++;
			f = new File(f.getParent(), body + "(" + count + ")" + ext);
		}
		return f;
	}

	// 없던 파일을 새로 만들었으면 true
	private boolean createNewFile(File f) {
		try {
			return f.createNewFile();
		} catch (IOException e) {
			return false;
		}
	}
}
