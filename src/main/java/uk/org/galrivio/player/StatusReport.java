/*
 * Builds the text shown in the info screen dialog: a licence or registration error line, a long
 * multi-section status report, and a short list of recent log rows. getStatus pulls values from
 * the static AppState, AppSettings, FileManager, backlog and network helpers and from the
 * DisplayManager passed in, appending one labelled line per value under localized section
 * headings. Any exception while building the report is logged and the whole report becomes an
 * empty string, while getRecentLogs returns the exception message instead.
 */
package uk.org.galrivio.player;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.wifi.WifiInfo;

import com.google.common.base.Strings;

import java.util.Map;

import uk.org.galrivio.device.NetworkHelper;
import uk.org.galrivio.log.LogBacklog;
import uk.org.galrivio.log.LogEntry;
import uk.org.galrivio.log.StatBacklog;
import uk.org.galrivio.log.SyncDatabase;
import uk.org.galrivio.xmds.AppSettings;
import uk.org.galrivio.xmds.AppState;
import uk.org.galrivio.xmds.XmdsTaskManager;

/**
 * Contains methods to produce the information needed to populate the on-screen
 * status displays.
 */
public class StatusReport {
	public String tag = "XFA:InfoScreen";
	protected Context context;
	protected DisplayManager playerState;

	/**
	 * Shared pattern for the timestamps in the report, such as the current date, backlog submit
	 * times and the next schedule update.
	 */
	private org.joda.time.format.DateTimeFormatter dateFormat = org.joda.time.format.DateTimeFormat.forPattern("yyyy-MM-dd HH:mm:ss");

	public StatusReport(Context service, DisplayManager state) {
		context = service;
		playerState = state;
	}

	/**
	 * @return the licence problem to report to the user, or an empty string if there is none
	 */
	public String getLicenceProblem() {
		// Registration is checked first, so an unregistered device shows the register error even
		// if it is also unlicensed; the empty string comes back only when both checks pass.
		if (!AppState.getEnabled()) {
			return context.getResources().getString(R.string.infoscreen_dialog_register_error);
		} else if (!AppState.isLicensed(context)) {
			return context.getResources().getString(R.string.infoscreen_dialog_licence_error);
		} else {
			return "";
		}
	}

	/**
	 * Returns a string representing the state for the InfoScreen Dialog.
	 */
	public String getStatus() {
		// A single catch covers the whole report, so one failing source discards all sections and
		// returns an empty string after logging the exception message.
		try {
			MemoryReport mem = MemoryReport.getFullReport(context);
			Bounds size = playerState.getDisplaySize();

			StringBuilder status = new StringBuilder();
			status.append(context.getString(R.string.status_general_information)).append("\n");
			status.append(context.getString(R.string.status_date)).append(": ").append(org.joda.time.DateTime.now().toString(this.dateFormat)).append("\n");
			status.append(context.getString(R.string.status_version)).append(": ").append(AppState.getVersionName(context)).append("\n");
			// This line has no newline yet, so the optional update time lands on the same line
			// before the newline that follows it.
			status.append(context.getString(R.string.status_code_version)).append(": ").append(AppState.getVersionCode(context)).append(" - ").append("868dbe3");

			long lastUpdate = AppState.getLastUpdateTime(context);
			// Zero means no update time is known, and the parenthesised date is left out.
			if (lastUpdate != 0) {
				status.append(" (").append(new org.joda.time.DateTime(lastUpdate).toString(dateFormat)).append(") ");
			}
			status.append("\n");
			status.append(context.getString(R.string.status_content_management_system)).append(": ");
			status.append(AppSettings.getServerAddress()).append(" (");

			if (AppSettings.isXmrEnabled()) {
                // The period runs from Xibo.getCachedNow() to the current time and is printed by
                // Joda's default period formatter, followed by "ago".
                org.joda.time.Period timeSinceXmr = new org.joda.time.Period(Xibo.getCachedNow(), org.joda.time.DateTime.now());
                status.append(AppSettings.getXmrNetworkAddress()).append(" - ");
                status.append(Xibo.getCachedNow().toString(this.dateFormat)).append(" - ");
                status.append(org.joda.time.format.PeriodFormat.getDefault().print(timeSinceXmr)).append(" ago");
			}
			else {
				status.append("XMR N/A");
			}

			status.append(") ");

			status.append("\n");
			if (NetworkHelper.isWifiConnected(context)) {
				try {
					WifiInfo wifi = NetworkHelper.getWifiInfo(context);
					if (wifi != null) {
						status.append("WIFI: rssi = ").append(wifi.getRssi());
						// The frequency is added only from SDK 22 upward. Any exception in this
						// block is swallowed so the rest of the report still builds.
						if (android.os.Build.VERSION.SDK_INT > 21)
							status.append(", Hz = ").append(wifi.getFrequency());

					}
					status.append("\n");
				} catch (Exception e) {}
			}

			// The sync server line appears only when the custom flag is set and the returned text
			// is non-empty.
			if (AppSettings.isCustomFlag()) {
				String syncStatus = playerState.getSyncServer();
				if (!Strings.isNullOrEmpty(syncStatus)) {
					status.append(syncStatus);
					status.append("\n");
				}
			}

			// With no heartbeat recorded the heartbeat line is left out entirely.
			if (playerState.lastHeartBeat != null) {
				status.append(context.getString(R.string.status_heartbeat)).append(": ");
                org.joda.time.Period timeSinceHeartbeat = new org.joda.time.Period(playerState.lastHeartBeat, org.joda.time.LocalDateTime.now());
				status.append(org.joda.time.format.PeriodFormat.getDefault().print(timeSinceHeartbeat)).append(" ago.");
				status.append("\n");
			}

			status.append(context.getString(R.string.status_storage_selected)).append(": ").append(FileManager.getStorageName()).append(". ").append(mem.availableSpacePercent).append("%").append("\n");
			status.append(context.getString(R.string.status_display_name)).append(": ").append(AppSettings.getDisplayName()).append("\n");
			status.append(context.getString(R.string.status_licenced)).append(": ").append(AppState.isLicensed(context).toString()).append(" (");

			String licenceType = AppState.getLicenceType();
			status.append(licenceType);
			if (licenceType.equals("trial")) {
				// The localized resource string is used as the format pattern, with the remaining
				// trial days as its argument.
				status.append(", ").append(String.format(context.getString(R.string.status_trial_days_remaining), AppState.getTrialDaysLeft(context)));
			}
			status.append(")").append("\n");
			status.append(context.getString(R.string.status_registered)).append(": ").append(AppState.getEnabled().toString()).append("\n");
			status.append(context.getString(R.string.status_current_layout)).append(": ").append(AppState.describeStatus()).append("\n");
			status.append(context.getString(R.string.status_screen_size)).append(": ").append(size.getWidth()).append(" x ").append(size.getHeight()).append("\n");
			status.append(context.getString(R.string.status_memory_limit)).append(": ").append(mem.maxMemory).append(" MB").append("\n");
			status.append(context.getString(R.string.status_memory_allocation)).append(": ").append(mem.totalMemory).append(" MB").append("\n");
			status.append(context.getString(R.string.status_memory_image_cache)).append(": ").append(String.format("%.2f", BitmapCache.hitRate())).append("\n");
			status.append(context.getString(R.string.status_screen_shot_request_interval)).append(": ").append(AppSettings.getScreenShotRequestInterval()).append("\n");
			status.append(context.getString(R.string.status_use_surface_view)).append(": ").append(AppSettings.isUseSurfaceVideoView()).append("\n");
			status.append(context.getString(R.string.status_stats_backlog)).append(": ");
			// For any aggregation level other than "Individual", the aggregated count comes first,
			// giving lines such as "12 / 40 - 2024-01-01 10:00:00".
			if (!AppSettings.getAggregationLevel().equals("Individual")) {
				status.append(StatBacklog.getAggregatedCount(context)).append(" / ");
			}
			status.append(StatBacklog.getCount(context)).append(" - ").append(StatBacklog.getLastSubmitted().toString(dateFormat)).append("\n");
			status.append(context.getString(R.string.status_logs_backlog)).append(": ").append(LogBacklog.getCount(context)).append(" - ").append(LogBacklog.getLastSubmitted().toString(dateFormat)).append("\n");
			status.append("\n");

			status.append(context.getString(R.string.status_cms_status)).append("\n");
			status.append(context.getString(R.string.status_register)).append(": ").append(AppState.getCollectStatus()).append("\n");
			status.append(context.getString(R.string.status_schedule)).append(": ").append(AppState.getDownloadStatus()).append("\n");
			// Completed downloads are the queue size minus the pending count: 10 queued with 3
			// pending shows "7/10".
			status.append(context.getString(R.string.status_required_files)).append(" (").append(AppSettings.getDownloadWindowStatus()).append("): ").append(AppState.getSendStatus()).append(". ").append((FileManager.getQueueSize() - FileManager.getPendingCount())).append("/").append(FileManager.getQueueSize()).append("\n");
			// F and N are the pending file and XMDS task counts, followed by the shared HTTP
			// client's total and idle pooled connections.
			status.append(context.getString(R.string.status_network_pending)).append(" - F: ").append(XmdsTaskManager.getFileTaskCount()).append(" / N: ").append(XmdsTaskManager.getXmdsTaskCount()).append(". HTTP: ").append(AppState.httpClient.connectionPool().connectionCount()).append(" / Idle: ").append(AppState.httpClient.connectionPool().idleConnectionCount()).append("\n");

			status.append(context.getString(R.string.count_failed_xmds_connection)).append(": ").append(AppState.getRetryCount()).append("\n");
			status.append("\n");
			// Each schedule item's layout id goes into the full list and into exactly one of the
			// valid or invalid lists, depending on isReady(); every entry, the last included, ends
			// with ", ".
			StringBuilder schedule = new StringBuilder();
			StringBuilder validLayouts = new StringBuilder();
			StringBuilder invalidLayouts = new StringBuilder();
			for (ScheduleItem scheduleItem : playerState.normalRunner.getSchedule()) {
				schedule.append(scheduleItem.layoutId).append(", ");
				if (scheduleItem.isReady()) {
					validLayouts.append(scheduleItem.layoutId).append(", ");
				} else {
					invalidLayouts.append(scheduleItem.layoutId).append(", ");
				}
			}

			status.append(context.getString(R.string.status_schedule_status)).append("\n");
			status.append(context.getString(R.string.status_all_layouts)).append(": ").append(playerState.lastScheduleId).append("\n");
			status.append(context.getString(R.string.status_scheduled_layouts)).append(": ").append(schedule.toString()).append("\n");
			status.append(context.getString(R.string.status_valid_layouts)).append(": ").append(validLayouts.toString()).append("\n");
			status.append(context.getString(R.string.status_invalid_layouts)).append(": ").append(invalidLayouts.toString()).append("\n");
			status.append(context.getString(R.string.status_next_schedule_update)).append(": ").append(playerState.nextScheduleUpdate.toString(dateFormat)).append("\n");
			// The interrupt manager's one-line summary is inserted at the end of the schedule
			// section.
			status.append(playerState.interruptManager.getSummary()).append("\n");
			status.append("\n");

			status.append(context.getString(R.string.status_blacklist)).append("\n");
			// One "[key] value" line per FileManager error entry; with no errors the heading is
			// followed directly by a blank line.
			for (Map.Entry<String, String> e : FileManager.getInstance(context).getErrors().entrySet()) {
				status.append("[").append(e.getKey()).append("] ").append(e.getValue()).append("\n");
			}
			status.append("\n");

			status.append(context.getString(R.string.status_log_messages)).append("\n");
			// Only the five newest log rows are included.
			String recentLogs = getRecentLogs(context, 5);
			status.append(recentLogs);
			status.append("\n\n");

			status.append(context.getString(R.string.install_service_status)).append("\n");

			status.append(context.getString(R.string.install_service_update_window)).append(": ");
			// The update window is shown as hours and minutes only, such as "02:00 - 04:00".
			org.joda.time.format.DateTimeFormatter formatTime = org.joda.time.format.DateTimeFormat.forPattern("HH:mm");
			status.append(AppSettings.getUpdateStartWindow().toString(formatTime));
			status.append(" - ");
			status.append(AppSettings.getUpdateEndWindow().toString(formatTime));
			status.append("\n");

			status.append(context.getString(R.string.install_service_version_information)).append(": ");
			status.append(AppSettings.getVersionInstructions()).append("\n");
			// The update message line is added only when the message is non-empty.
			if (!Strings.isNullOrEmpty(AppSettings.getUpdateMessage())) {
				status.append(AppSettings.getUpdateMessage()).append("\n");
			}
			status.append(AppSettings.getUpdateWindowStatus());

			return status.toString();
		} catch (Exception e) {
			XmdsTaskManager.submitLogEvent(new LogEntry(context, "InfoScreen - getStatus", e.getMessage()));
			return "";
		}
	}

	/**
	 * Returns up to count rows from the log table, newest first by dt, one "Method: ... Message:
	 * ..." line each. An empty table gives an empty string. A NullPointerException or SQLiteException
	 * is not thrown; its message becomes the return value.
	 */
	public static String getRecentLogs(Context c, int count) {
		try {
			StringBuilder buffer = new StringBuilder();

			String[] projection = { "method",  "message"};
			SQLiteDatabase db = SyncDatabase.getInstance(c).getReadableDatabase();

			// The row limit is passed as a string and "dt DESC" orders the newest rows first.
			Cursor cursor = db.query("log", projection, null, null, null, null, "dt DESC", "" + count);
			// On an empty result moveToFirst leaves the cursor after the last row, so the loop
			// does not run and an empty string is returned.
			cursor.moveToFirst();
			while (!cursor.isAfterLast()) {
				buffer.append("Method: ").append(cursor.getString(cursor.getColumnIndex("method"))).append(". Message: ").append(cursor.getString(cursor.getColumnIndex("message"))).append(". \n");
				cursor.moveToNext();
			}

			cursor.close();

			return buffer.toString();
		} catch (NullPointerException | android.database.sqlite.SQLiteException e) {
			return e.getMessage();
		}
	}
}
