/*
 * Gathers a snapshot of process heap, system memory, storage space on the player's storage path, a
 * device identifier and app names, and serialises part of it to JSON. getFullReport fills the
 * snapshot by calling the two storage helpers and getDeviceId, and any failure there yields an
 * empty report instead of an exception. Memory figures are kept in MiB, storage figures in bytes.
 */
package uk.org.galrivio.player;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Build;
import android.os.StatFs;
import android.telephony.TelephonyManager;

import org.json.JSONException;
import org.json.JSONObject;

import uk.org.galrivio.log.LogEntry;
import uk.org.galrivio.xmds.AppState;
import uk.org.galrivio.xmds.XmdsTaskManager;

public class MemoryReport {
	/**
	 * Memory fields hold whole MiB after integer division, e.g. 268435456 bytes becomes 256, and
	 * anything under 1 MiB becomes 0.
	 */
	public long maxMemory = 0;
	public long totalMemory = 0;
	public long availableMemory = 0;
	public long freeMemory = 0;

	public long availableSpace = 0;
	public long totalSpace = 0;
	public double availableSpacePercent = 0.0;

	/**
	 * Static, so shared by every report; getFullReport does not set these.
	 */
	public static int screenWidth = 0;
	public static int screenHeight = 0;

	public String deviceName;
	public String packageName;
	public String applicationName;

	/**
	 * Only storage, names and screen size are written; the memory fields and the percentage are
	 * left out.
	 */
	public JSONObject toJson() throws JSONException {
		JSONObject jsonObject = new JSONObject();

		jsonObject.put("availableSpace", this.availableSpace);
		jsonObject.put("totalSpace", this.totalSpace);
		jsonObject.put("packageName", this.packageName);
		jsonObject.put("applicationName", this.applicationName);
		jsonObject.put("deviceName", this.deviceName);
		jsonObject.put("width", screenWidth);
		jsonObject.put("height", screenHeight);

		return jsonObject;
	}

	public static MemoryReport getFullReport(Context context) {

		try {
			MemoryReport memoryReport = new MemoryReport();
			Runtime runtime = Runtime.getRuntime();

			memoryReport.maxMemory = runtime.maxMemory() / 1048576;
			memoryReport.totalMemory = runtime.totalMemory() / 1048576;

			ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
			((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).getMemoryInfo(memoryInfo);
			memoryReport.availableMemory = memoryInfo.availMem / 1048576;
			memoryReport.freeMemory = runtime.freeMemory() / 1048576;

			memoryReport.availableSpace = MemoryReport.getAvailableSpace(context);
			memoryReport.totalSpace = MemoryReport.getTotalSpace(context);
			// Rounded whole percentage, e.g. 4 GB free of 16 GB gives 25.0; if both values are 0
			// the ratio is NaN and Math.round gives 0.
			memoryReport.availableSpacePercent = Math.round(((double) memoryReport.availableSpace / (double) memoryReport.totalSpace) * 100.0);

			memoryReport.deviceName = MemoryReport.getDeviceId(context);
			memoryReport.packageName = AppState.getPackageName(context);
			memoryReport.applicationName = AppState.getAppLabel(context);

			return memoryReport;
		} catch (Exception e) {
			XmdsTaskManager.submitLogEvent(new LogEntry(
					context, LogEntry.LEVEL_ERROR, "Memory Report - getFullReport", e.getMessage()));
		}

		return new MemoryReport();
	}

	@SuppressWarnings("deprecation")
	public static long getAvailableSpace(Context context) {
		long availableSpace;
		StatFs externalStatFs = new StatFs(FileManager.getStoragePath(context));

		// Before API 18, bytes are block count times block size; the count is a long, so the
		// product uses long arithmetic, e.g. 1,000,000 blocks of 4096 bytes gives 4,096,000,000.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
			long availableMemoryBlocks = externalStatFs.getAvailableBlocks();
			int externalMemoryBlockSize = externalStatFs.getBlockSize();
			availableSpace = availableMemoryBlocks * externalMemoryBlockSize;
		} else {
			availableSpace = externalStatFs.getAvailableBytes();
		}

		return availableSpace;
	}

	@SuppressWarnings("deprecation")
	public static long getTotalSpace(Context context) {
		long totalSpace;
		StatFs externalStatFs = new StatFs(FileManager.getStoragePath(context));

		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
			long totalMemoryBlocks = externalStatFs.getBlockCount();
			int externalMemoryBlockSize = externalStatFs.getBlockSize();
			totalSpace = totalMemoryBlocks * externalMemoryBlockSize;
		} else {
			totalSpace = externalStatFs.getTotalBytes();
		}

		return totalSpace;
	}

	public static String getDeviceId(Context context) {
		// Only a SecurityException becomes an empty string; any other exception reaches the
		// caller.
		try {
			TelephonyManager telephonyManager = ((TelephonyManager) (context.getSystemService(Context.TELEPHONY_SERVICE)));

			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
				return telephonyManager.getImei();
			} else {
				return telephonyManager.getDeviceId();
			}

		} catch (SecurityException e) {
			// This is fine
			return "";
		}
	}
}
