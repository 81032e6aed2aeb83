/*
 * Builds a small HTML report from ActivityManager: the device's free memory and low-memory flag,
 * then one line for each running process whose name starts with the given package name, with its
 * total PSS when the system reports one.
 */
package com.elterix.contacts.android.activities;

import java.util.List;

import android.app.ActivityManager;
import android.os.Debug;

/**
 * The memory use of the device and of this app's processes, as HTML.
 */
public class MemoryInformation {
	private final ActivityManager activityManager;

	public MemoryInformation(ActivityManager activityManager) {
		this.activityManager = activityManager;
	}

	public String getAppInfo(String packageName) {
		ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
		activityManager.getMemoryInfo(memoryInfo);
		StringBuilder html = new StringBuilder("<html><body>");
		// availMem is in bytes, so 2097152 shows as 2048 kB.
		html.append("<b>Available memory:</b> ").append(memoryInfo.availMem / 1024).append(" kB<br/>");
		html.append("<b>Low memory:</b> ").append(memoryInfo.lowMemory).append("<br/>");
		List<ActivityManager.RunningAppProcessInfo> processes = activityManager.getRunningAppProcesses();
		// getRunningAppProcesses can return null, which leaves only the device lines.
		if (processes != null) {
			for (ActivityManager.RunningAppProcessInfo process : processes) {
				// A prefix match also takes the package's other processes, such as "pkg:remote".
				if (process.processName.startsWith(packageName)) {
					Debug.MemoryInfo[] info = activityManager.getProcessMemoryInfo(new int[] { process.pid });
					html.append("<b>").append(process.processName).append("</b> pid ").append(process.pid);
					if (info != null && info.length > 0) {
						html.append(": ").append(info[0].getTotalPss()).append(" kB PSS");
					}
					html.append("<br/>");
				}
			}
		}
		html.append("</body></html>");
		return html.toString();
	}
}
