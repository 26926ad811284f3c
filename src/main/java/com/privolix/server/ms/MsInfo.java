package com.privolix.server.ms;

import java.io.File;

public class MsInfo {
	/**
	 * The file in base named code.ext, else one named label-code.ext; null when there is none.
	 */
	public static File getFile(File base, String code, String ext) {
		File file = new File(base, code + "." + ext);
		if (file.isFile()) {
			return file;
		}
		File[] labelled = base.listFiles((dir, name) -> name.endsWith("-" + code + "." + ext));
		return labelled != null && labelled.length > 0 ? labelled[0] : null;
	}
}
