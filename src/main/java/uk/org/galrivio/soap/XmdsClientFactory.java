/*
 * Picks the XMDS client class for a protocol version. Version 3 or below, including 0 from a
 * failed probe, gets XmdsClientV3; 4 gets XmdsClientV4; anything above 4 gets XmdsVersion5Client.
 */
package uk.org.galrivio.soap;

import android.content.Context;

import uk.org.galrivio.xmds.AppSettings;
import uk.org.galrivio.xmds.AppState;

public class XmdsClientFactory {

    public static XmdsClient createClient(Context p_context) {
        int version = AppState.getXmdsVersion(p_context, true);
        if (version <= 3) {
            return new XmdsClientV3(AppSettings.getServerUrl(), AppSettings.getServerKey());
        } else if (version == 4) {
            return new XmdsClientV4(AppSettings.getServerUrl(), AppSettings.getServerKey());
        } else {
            return new XmdsVersion5Client(AppSettings.getServerUrl(), AppSettings.getServerKey());
        }
    }

    public static XmdsClient createClientWithUrl(Context p_context, String p_serverUrl, String p_serverKey) {
        // The version is looked up for p_serverUrl rather than for the configured server, and the
        // given URL and key pass to the client unchanged.
        int version = AppState.queryXmdsVersion(p_context, p_serverUrl);
        if (version <= 3) {
            return new XmdsClientV3(p_serverUrl, p_serverKey);
        } else if (version == 4) {
            return new XmdsClientV4(p_serverUrl, p_serverKey);
        } else {
            return new XmdsVersion5Client(p_serverUrl, p_serverKey);
        }
    }
}
