/*
 * Base for XMDS clients: it probes a server for its protocol version, keeps backoff times shared
 * by all clients, and declares the calls each protocol version implements. fetchXmdsVersionFrom
 * issues a GET, stores the numeric reply through AppState and returns it, with 0 meaning failure.
 * checkXmdsAvailableAt turns that result into the player's enabled flag. After a TLS failure it
 * can set the system clock from the CMS and retry once. The static block, suspend and retry-after
 * times are read through the is and get methods.
 */
package uk.org.galrivio.soap;

import android.content.Context;

import java.io.IOException;
import java.net.URL;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLException;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.joda.time.LocalDateTime;
import org.xmlpull.v1.XmlPullParserException;

import uk.org.galrivio.log.LogEntry;
import uk.org.galrivio.player.Xibo;
import uk.org.galrivio.xmds.AppSettings;
import uk.org.galrivio.xmds.AppState;
import uk.org.galrivio.xmds.XmdsTaskManager;

public abstract class XmdsClient {
    /**
     * Static, so one value is shared by every client instance; null means no limit is set, as the
     * getters show.
     */
    static LocalDateTime blockedUntil;
    static LocalDateTime suspendedUntil;
    static LocalDateTime retryAfter;

    String serverUrl;
    String serverKey;

    public static int fetchXmdsVersion(Context p_context){
        // The ?what query is the request whose reply body is parsed as the version number.
        return fetchXmdsVersionFrom(p_context, AppSettings.getServerUrl() + "?what", false);
    }

    public static int fetchXmdsVersionFrom(Context p_context, String p_url) {
        return fetchXmdsVersionFrom(p_context, p_url, false);
    }

    /**
     * p_retrying is true only for the single retry after a clock sync, which keeps the SSL branch
     * from recursing again.
     */
    private static int fetchXmdsVersionFrom(Context p_context, String p_url, boolean p_retrying) {
        try {
            URL url = new URL(p_url);
            OkHttpClient okClient = AppState.createHttpClientBuilder()
                    .connectTimeout(10, TimeUnit.SECONDS)
                    .build();
            Request request = new Request.Builder()
                    .url(url)
                    .build();
            Response response = okClient.newCall(request).execute();
            if (!response.isSuccessful()) {
                throw new Exception("Unable to connect to XMDS. " + response);
            }
            // The whole body must parse as an int, such as "5"; a body with whitespace or other
            // text falls to the NumberFormatException branch and counts as version 3.
            int xmdsType = Integer.parseInt(response.body().string());
            AppState.setXmdsVersion(p_context, xmdsType);
            return xmdsType;
        } catch (NumberFormatException ex) {
            // a non-numeric response is treated as version 3
            AppState.setXmdsVersion(p_context, 3);
            return 3;
        } catch (SSLException ex) {
            XmdsTaskManager.submitLogEvent(new LogEntry(p_context, LogEntry.LEVEL_WARNING, "XmdsBase", "E = " + ex.getClass() + "/" + ex.getMessage()));
            // A clock sync is tried only on the first failure and only if the setting allows it; a
            // successful sync retries once, and any other outcome returns 0.
            if (!p_retrying && AppSettings.isTimeSyncFromCms()) {
                try {
                    syncClockFromCms(p_context, p_url);
                    return fetchXmdsVersionFrom(p_context, p_url, true);
                } catch (Exception e) {
                    XmdsTaskManager.submitLogEvent(new LogEntry(p_context, LogEntry.LEVEL_ERROR, "XmdsBase", "Unable to set date, E = " + ex.getClass() + "/" + ex.getMessage()));
                    return 0;
                }
            }
            return 0;
        } catch (Exception ex) {
            XmdsTaskManager.submitLogEvent(new LogEntry(p_context, LogEntry.LEVEL_ERROR, "XmdsBase", "E = " + ex.getClass() + "/" + ex.getMessage()));
        }
        return 0;
    }

    private static void syncClockFromCms(Context p_context, String p_url) throws Exception {
        // Switches to plain http, since https just failed, and swaps the version query for the
        // clock query on the same URL.
        String clockUrl = p_url.replace("https://", "http://").replace("?what", "?clock");
        URL url = new URL(clockUrl);
        OkHttpClient okClient = AppState.createHttpClientBuilder()
                .connectTimeout(10, TimeUnit.SECONDS)
                .build();
        Request request = new Request.Builder().url(url).build();
        Response response = okClient.newCall(request).execute();
        if (!response.isSuccessful()) {
            throw new Exception("Unable to connect to CMS. " + response);
        }
        if (response.body() == null) {
            throw new Exception("Null clock body");
        }
        // AppState parses the body with this pattern and applies it to the system clock; a
        // non-null but malformed body fails inside that call.
        AppState.syncSystemClock(p_context, response.body().string(), "yyyy-MM-dd'T'HH:mm:ssZ");
    }

    public static boolean checkXmdsAvailable(Context p_context) {
        return checkXmdsAvailableAt(p_context, AppSettings.getServerUrl() + "?what");
    }

    /**
     * Calls the public overload, so an SSL failure here can still lead to one clock sync and
     * retry.
     */
    public static boolean checkXmdsAvailableAt(Context p_context, String p_url) {
        // A result of 0 means XMDS could not be reached
        Xibo.setEnabled(fetchXmdsVersionFrom(p_context, p_url) != 0);
        return Xibo.isEnabled();
    }

    public static boolean isBlocked() {
        return getBlockedUntil().isAfter(LocalDateTime.now());
    }

    public static LocalDateTime getBlockedUntil() {
        LocalDateTime until = blockedUntil;
        // A null field reads as a year in the past, so isBlocked stays false until a time is set;
        // suspension and retry-after use the same default.
        return until == null ? LocalDateTime.now().minusYears(1) : until;
    }

    public static boolean isSuspended() {
        return getSuspendedUntil().isAfter(LocalDateTime.now());
    }

    public static LocalDateTime getSuspendedUntil() {
        LocalDateTime until = suspendedUntil;
        return until == null ? LocalDateTime.now().minusYears(1) : until;
    }

    public static boolean isBackingOff() {
        return getRetryAfter().isAfter(LocalDateTime.now());
    }

    /**
     * XmdsVersion5Client sets retryAfter on an HTTP 429 reply, and isBackingOff stays true until
     * that time passes.
     */
    public static LocalDateTime getRetryAfter() {
        LocalDateTime until = retryAfter;
        return until == null ? LocalDateTime.now().minusYears(1) : until;
    }

    public XmdsClient(String p_serverUrl, String p_serverKey) {
        serverUrl = p_serverUrl;
        serverKey = p_serverKey;
    }

    // abstract methods
    public abstract String registerDisplay(String p_clientVersion, int p_clientCode, String p_macAddress, String p_xmrChannel, String p_xmrPubKey);
    public abstract boolean submitScreenshot(byte[] p_screenshotData) throws Exception;
    public abstract boolean mediaInventory(String p_mediaInventory) throws IOException, InterruptedException, XmlPullParserException;
    public abstract boolean submitStats(String p_statXml);
    public abstract boolean submitLog(String p_logXml);
    /**
     * XmdsVersion5Client puts this value into each request URL as the v parameter.
     */
    public abstract int getXmdsVersion();
    public abstract String getRequiredFiles() throws IOException, InterruptedException, XmlPullParserException;
    public abstract String getResource(int p_layoutId, String p_regionId, String p_mediaId) throws IOException, InterruptedException, XmlPullParserException;
    public abstract byte[] getFileChunk(String fileIdOrPath, String fileType, long offset, long chunkSize) throws IOException, InterruptedException, XmlPullParserException;
    public abstract String getSchedule() throws IOException, InterruptedException, XmlPullParserException;
    public abstract boolean notifyStatus(String p_status) throws Exception;
}
