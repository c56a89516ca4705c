/*
 * Registers the display with the CMS and applies the reply. register() calls registerDisplay with
 * the app version, MAC address, credentials hash and, when available, the XMR public key. For XMDS
 * versions other than 3, the reply is XML: its root code attribute decides readiness, and
 * saveSettings writes its child elements into the default SharedPreferences and reloads
 * AppSettings. For version 3 the reply is plain text compared with a fixed sentence. When ready,
 * the method may sync the clock, store the CMS CRCs, and try a new CMS address or HTTPS by
 * registering there first. The final ready flag goes to AppState.setEnabled, any exception
 * disables the display, and the time-zone check runs afterwards in every case.
 */
package uk.org.galrivio.xmds;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.google.common.base.Strings;

import java.io.IOException;
import java.io.StringReader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.joda.time.DateTimeZone;
import org.ksoap2.SoapFault;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

import uk.org.galrivio.command.Command;
import uk.org.galrivio.error.RequestException;
import uk.org.galrivio.log.LogEntry;
import uk.org.galrivio.player.AppResources;
import uk.org.galrivio.soap.XmdsClient;
import uk.org.galrivio.soap.XmdsClientFactory;

public class RegisterTask {
    private Context context;
    
    public RegisterTask(Context context) {
        this.context = context;
    }
    
    public void register() {
        // The status is set before the network call, so it shows progress while registration is
        // under way.
        AppState.setCollectStatus(context.getString(AppResources.StringResources.status_register_config_init));
        String cmsResponse;

        try {
            // Date stuff
            Date d = new Date();
            SimpleDateFormat monitorFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());

            XmdsClient client = XmdsClientFactory.createClient(context);

            String key = "";
            try {
                // A RequestException leaves key as the empty string, and registration goes ahead
                // without a key.
                key = AppState.getXmrPublicKeyString(context) ;
            } catch (RequestException re) {
                // No key available, register without one
            }

            cmsResponse = client.registerDisplay(
                    AppState.getVersionName(context),
                    AppState.getVersionCode(context),
                    AppState.getMacAddress(context),
                    AppSettings.getCredentialsHash(),
                    key
            );

            // Stays false unless a ready reply sets it; a failed move to a new CMS can set it back
            // to false.
            boolean cmsReady = false;

            if (client.getXmdsVersion() != 3 ) {
                Document res = parseXml(cmsResponse);
                Element resEle = res.getDocumentElement();

                // Case-insensitive, so "ready" also counts; an absent code attribute does not
                // match and takes the not-ready branch.
                cmsReady = resEle.getAttribute("code").equalsIgnoreCase("READY");

                // Code should be ready according to the CMS
                if(cmsReady) {
                    AppState.setCollectStatus(context.getString(AppResources.StringResources.status_register_config_checked_at, context.getString(AppResources.StringResources.status_registered), monitorFormat.format(d)));

                    try {
                        String versionInstructions = resEle.getAttribute("version_instructions");
                        // A failure here is only logged and does not stop registration.
                        AppSettings.setVersionInstructions(versionInstructions);
                    } catch (Exception e) {
                        // Unable to set version instructions - just go with it for now.
                        XmdsTaskManager.submitLogEvent(new LogEntry(context, "XFA:Register", "Unable to set version information."));
                    }

                    // Settings are saved and reloaded before the checks below, so AppSettings
                    // reflects this reply when time sync, the new address and forced HTTPS are
                    // read.
                    saveSettings(context, res);

                    // Set the datetime
                    if (AppSettings.isTimeSyncFromCms()) {
                        try {
                            // Use the local date/time if the CMS sent one, otherwise the date
                            String dateTag = (Strings.isNullOrEmpty(resEle.getAttribute("localDate"))) ? "date" : "localDate";
                            String time = resEle.getAttribute(dateTag);

                            // The CMS value must match this pattern; a parse failure is caught,
                            // logged, and the clock is left unchanged.
                            AppState.syncSystemClock(context, time, "yyyy-MM-dd HH:mm:ss");
                        } catch (Exception e) {
                            XmdsTaskManager.submitLogEvent(new LogEntry(context, "XFA:Register", "Unable to set date/time."));
                        }
                    }

                    // Both CRC attributes from this reply are kept in AppState exactly as
                    // received.
                    AppState.setCmsRequiredFilesCrc(resEle.getAttribute("checkRf"));
                    AppState.setCmsScheduleCrc(resEle.getAttribute("checkSchedule"));

                    // Switch to the new CMS address if one has been provided
                    String newAddress = AppSettings.getNewCmsAddress();
                    String newKey = AppSettings.getNewCmsKey();

                    // Switches only when the new address and key are both non-empty and the
                    // address differs, ignoring case, from the current server address.
                    if (!Strings.isNullOrEmpty(newAddress) && !Strings.isNullOrEmpty(newKey) && !AppSettings.getServerAddress().equalsIgnoreCase(newAddress)) {
                        try {
                            // Check it exists and is ready
                            client = XmdsClientFactory.createClientWithUrl(context, newAddress + "/xmds.php", AppSettings.getNewCmsKey());
                            String newResponse = client.registerDisplay(
                                    AppState.getVersionName(context),
                                    AppState.getVersionCode(context),
                                    AppState.getMacAddress(context),
                                    AppSettings.getCredentialsHash(),
                                    key
                            );

                            // Saved as soon as the new CMS answers without throwing, before its
                            // reply is checked, so a not-ready reply still leaves the new address
                            // and key stored but marks the display not ready.
                            saveServerDetails(newAddress, newKey);

                            // Same fixed-sentence readiness test as the version 3 path below,
                            // applied to the new CMS.
                            if (client.getXmdsVersion () == 3 && !newResponse.equalsIgnoreCase("Display is active and ready to start.")) {
                                AppState.setCollectStatus(context.getString(AppResources.StringResources.status_register_config_checked_at, " " + newResponse, monitorFormat.format(d)));

                                cmsReady = false;
                            } else if (client.getXmdsVersion () != 3) {
                                res = parseXml(newResponse);
                                resEle = res.getDocumentElement();

                                boolean isReady = resEle.getAttribute("code").equalsIgnoreCase("READY");

                                // Code should be ready according to the CMS
                                if (isReady) {
                                    // A ready reply from the new CMS overwrites the settings saved
                                    // from the first reply.
                                    saveSettings(context, res);
                                } else {
                                    AppState.setCollectStatus(context.getString(AppResources.StringResources.status_register_config_checked_at, " " + newResponse, monitorFormat.format(d)));

                                    cmsReady = false;
                                }
                            }
                        } catch (Exception e) {
                            // Does not exist or problems using it
                            cmsReady = false;
                            // A throw before saveServerDetails keeps the old address; in every
                            // case the display is marked not ready for this run.
                            XmdsTaskManager.submitLogEvent(new LogEntry(context, "XFA:Register", "New CMS details fail register check. " + e.getMessage()));
                        }
                    }

                    // Try HTTPS as well
                    if (AppSettings.isForceHttps() && !AppSettings.getServerAddress().startsWith("https://")) {
                        // We have asked to enforce HTTPS, we aren't already using HTTPS
                        // Try this additionally
                        String httpsAddress = AppSettings.getServerUrl().replace("http://", "https://");

                        try  {
                            // Check it exists and is ready
                            client = XmdsClientFactory.createClientWithUrl(context, httpsAddress, AppSettings.getServerKey());
                            // The reply is ignored; success means only that the call did not
                            // throw.
                            client.registerDisplay(
                                    AppState.getVersionName(context),
                                    AppState.getVersionCode(context),
                                    AppState.getMacAddress(context),
                                    AppSettings.getCredentialsHash(),
                                    key
                            );


                            // Stores the server address with its scheme swapped to HTTPS and keeps
                            // the current key.
                            saveServerDetails(AppSettings.getServerAddress().replace("http://", "https://"), AppSettings.getServerKey());

                        } catch (Exception e) {
                            // Does not exist or problems using it
                            XmdsTaskManager.submitLogEvent(new LogEntry(context, LogEntry.LEVEL_INFO, "XFA:Register", "Cannot move to HTTPS as requested. " + e.getMessage()));
                        }
                    }
                } else {
                    // On a not-ready code, the status shows the CMS message attribute, and the
                    // settings in that reply are not saved.
                    AppState.setCollectStatus(context.getString(AppResources.StringResources.status_register_config_checked_at,
                            " " + resEle.getAttribute("message"), monitorFormat.format(d)));
                }
            } else {
                // Version 3 replies are plain text; only this exact sentence, ignoring case,
                // counts as ready.
                cmsReady = cmsResponse.equalsIgnoreCase("Display is active and ready to start.");

                if(cmsReady)
                    AppState.setCollectStatus(context.getString(AppResources.StringResources.status_register_config_checked_at, context.getString(AppResources.StringResources.status_registered), monitorFormat.format(d)));
                else
                    AppState.setCollectStatus(context.getString(AppResources.StringResources.status_register_config_checked_at, " " + cmsResponse, monitorFormat.format(d)));
            }

            AppState.setEnabled(cmsReady);
            // Cleared only on this path; an exception leaves the server-changed flag as it was.
            AppSettings.setServerChanged(false);
        } catch (SoapFault e) {
            // A SoapFault means the CMS itself returned an error, so it gets its own status text,
            // separate from other failures.
            XmdsTaskManager.submitLogEvent(new LogEntry(context, "XFA:Register", "CMS has sent an error: " + e.getMessage()));
            AppState.setCollectStatus(context.getString(AppResources.StringResources.status_register_error, e.getMessage()));
            AppState.setEnabled(false);
        } catch (Exception e) {
            XmdsTaskManager.submitLogEvent(new LogEntry(context, "XFA:Register", "Error in Register: " + e.getMessage()));
            AppState.setCollectStatus(context.getString(AppResources.StringResources.status_register_general_error, e.getMessage()));
            AppState.setEnabled(false);
        }

        // Notify the CMS if the display time zone has changed
        String newTimeZone = DateTimeZone.getDefault().toString();
        if (!newTimeZone.equals(AppSettings.getDisplayTimeZone())) {
            try {
                XmdsTaskManager.submitXmdsMessage(new StatusUpdateDispatcher(context, "timeZone", newTimeZone));
            } catch (Exception e) {
                XmdsTaskManager.submitLogEvent(new LogEntry(context, LogEntry.LEVEL_INFO, "Register - Check", "Unable to notify display timezone. E = " + e.getMessage()));
            }
        }
    }

    /**
     * apply() writes to disk asynchronously but updates the in-memory preferences at once, so the
     * reload right after it sees the new address and key.
     */
    private void saveServerDetails(String address, String key) {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
        SharedPreferences.Editor editor = settings.edit();
        editor.putString("serverAddress", address);
        editor.putString("serverKey", key);
        editor.apply();
        AppSettings.loadSettings(settings, context.getApplicationContext(), true);
    }

    /**
     * Builds a fresh parser for each reply; malformed XML throws, and register's handler logs it
     * and disables the display.
     */
    private Document parseXml(String xml) throws IOException, ParserConfigurationException, SAXException {
        DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory.newInstance();
        DocumentBuilder documentBuilder = documentBuilderFactory.newDocumentBuilder();

        return documentBuilder.parse(new InputSource(new StringReader(xml)));
    }

    /**
     * Walks the direct child elements of the reply root. A "commands" element becomes a list of
     * Command objects stored as one serialised string. Every other element becomes a preference
     * keyed by its element name: a boolean when its type attribute is "checkbox", otherwise its
     * text. Everything is applied together and AppSettings is reloaded; an exception before apply
     * is logged at error level and no setting is saved.
     */
    public static void saveSettings(Context context, Document doc)
    {
        try {
            NodeList nodes = doc.getDocumentElement().getChildNodes();
            SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
            SharedPreferences.Editor editor = settings.edit();

            for (int i = 0; i < nodes.getLength(); i++) {
                Node node = nodes.item(i);
                if (node instanceof Element) {
                    Element e = (Element)node;

                    if(node.getNodeName().equals("commands")) {
                        ArrayList<Command> commands = new ArrayList<Command>();
                        NodeList commandNodes = node.getChildNodes();

                        for (int j = 0; j < commandNodes.getLength(); j++) {
                            Node commandNode = commandNodes.item(j);

                            if (commandNode instanceof Element) {
                                Command command = new Command();
                                // The command code is the child element's own name, so each
                                // distinct element under commands is one command.
                                command.code = commandNode.getNodeName();
                                NodeList commandPropertyNodes = commandNode.getChildNodes();

                                // Child nodes include text nodes, so only a completely empty
                                // command element is left out; one containing only whitespace is
                                // still added.
                                if(commandPropertyNodes.getLength() > 0) {
                                    for (int k = 0; k < commandPropertyNodes.getLength(); k++) {
                                        Node propertyNode = commandPropertyNodes.item(k);

                                        if (propertyNode instanceof Element) {
                                            // Only commandString and validationString are read;
                                            // any other property element is ignored.
                                            if (propertyNode.getNodeName().equals("commandString")) {
                                                command.commandString = propertyNode.getTextContent();
                                            }
                                            else if (propertyNode.getNodeName().equals("validationString")) {
                                                command.validationString = propertyNode.getTextContent();
                                            }
                                        }
                                    }

                                    commands.add(command);
                                }
                            }
                        }

                        editor.putString("commands", AppSettings.serializeCommands(commands));
                    }
                    else {
                        String type = e.getAttribute("type");

                        if (e.getNodeName().equals("emailAddress")) {
                            // An empty emailAddress sets licenceProvidedByCms to false and skips
                            // the element, so any previously stored emailAddress preference is
                            // left as it was.
                            if (Strings.isNullOrEmpty(e.getTextContent())) {
                                editor.putBoolean("licenceProvidedByCms", false);
                                continue;
                            } else {
                                editor.putBoolean("licenceProvidedByCms", true);
                            }
                        }

                        // A checkbox is true only when its text is exactly "1"; any other text,
                        // including "true", stores false.
                        if (type.equalsIgnoreCase("checkbox"))
                            editor.putBoolean(e.getNodeName(), (e.getTextContent().equals("1")));
                        else
                            editor.putString(e.getNodeName(), e.getTextContent());
                    }
                }
            }

            editor.apply();
            AppSettings.loadSettings(settings, context, true);
        } catch (Exception e) {
            XmdsTaskManager.submitLogEvent(new LogEntry(context, LogEntry.LEVEL_ERROR, "XFA:Register", e.getMessage()));
        }
    }
}
