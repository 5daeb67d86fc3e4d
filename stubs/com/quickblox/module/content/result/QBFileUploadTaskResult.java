// Stand-in for the QuickBlox Android SDK 1.x: the answer carrying an uploaded file.
package com.quickblox.module.content.result;

import com.quickblox.core.result.Result;
import com.quickblox.module.content.model.QBFile;

public class QBFileUploadTaskResult extends Result {
	private final QBFile file;

	public QBFileUploadTaskResult(QBFile file) {
		this.file = file;
	}

	public QBFile getFile() {
		return file;
	}
}
