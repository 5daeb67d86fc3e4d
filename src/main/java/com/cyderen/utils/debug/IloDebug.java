package com.cyderen.utils.debug;

import android.content.Context;
import android.content.pm.ApplicationInfo;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

/**
 * Debug helpers: the build type and the device log.
 */
public final class IloDebug {
	private IloDebug() {
	}

	public static boolean isDebugBuild(Context context) {
		return (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
	}

	// Writes the device log (logcat -d) into the file at path; where logcat can't run, the reason is written instead
	public static void extractLogToFile(String path) throws IOException, InterruptedException {
		try {
			new ProcessBuilder("logcat", "-d").redirectErrorStream(true).redirectOutput(new File(path)).start().waitFor();
		} catch (IOException e) {
			try (FileWriter w = new FileWriter(path)) {
				w.write(e.toString());
			}
		}
	}
}
