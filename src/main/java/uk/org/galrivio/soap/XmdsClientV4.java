/*
 * Implements the XMDS calls at protocol version 4 over SOAP 1.1, including status reports and
 * screenshot upload, with the server key and device hardware key in every request. Each network
 * call posts at most twice, 500 ms apart. A success clears the shared AppState retry count, and
 * only a failure on the second attempt that is neither a SOAP fault nor an HTTP error raises it.
 * SOAP faults and HTTP errors are rethrown at once; for HTTP 429 the registration, log and stats
 * calls first store a wait time in an inherited field. Methods without a throws clause pass
 * checked exceptions out through sneakyThrow.
 */
package uk.org.galrivio.soap;

import android.os.Build;
import android.util.Base64;

import java.io.IOException;
import java.util.List;

import org.joda.time.LocalDateTime;
import org.json.JSONObject;
import org.ksoap2.HeaderProperty;
import org.ksoap2.SoapEnvelope;
import org.ksoap2.SoapFault;
import org.ksoap2.serialization.MarshalBase64;
import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpResponseException;
import org.xmlpull.v1.XmlPullParserException;

import uk.org.galrivio.xmds.AppSettings;
import uk.org.galrivio.xmds.AppState;

/**
 * Client for XMDS protocol version 4. Each call builds its SOAP 1.1 envelope once, then posts it
 * to serverUrl with "?v=4&method=<name>" appended. A serverUrl that already has a query string
 * would end up with two question marks. The v4 requests carry no "version" property; the version
 * travels only in the URL.
 */
public class XmdsClientV4 extends XmdsClient {
    private final int version = 4;
    private final int minVersion = 2;

    /**
     * Passes url and key straight to XmdsClient.
     */
    public XmdsClientV4(String url, String key) {
        super(url, key);
    }

    /**
     * Unlike the other calls, sends device details plus the XMR channel and key, and wraps its
     * body so that checked exceptions leave through sneakyThrow.
     */
    @Override
    public String registerDisplay(String clientVersion, int clientCode, String macAddress, String xmrChannel, String xmrPubKey) {
        try {
            // JSONObject.put can throw the checked JSONException, which the outer Throwable
            // handler passes on unwrapped.
            JSONObject obj = new JSONObject();

            obj.put("manufacturer", Build.MANUFACTURER);
            obj.put("model", Build.MODEL);
            obj.put("version", Build.VERSION.RELEASE);
            // SDK_INT goes in as a JSON number and RELEASE as a string, so an Android 11 device
            // gives "sdk":30 and "version":"11".
            obj.put("sdk", Build.VERSION.SDK_INT);

            SoapObject rpc = new SoapObject("", "registerDisplay");
            rpc.addProperty("serverKey", serverKey);
            rpc.addProperty("hardwareKey", AppSettings.getHardwareKey());
            rpc.addProperty("displayName", AppSettings.getDisplayName());
            // clientType is a fixed literal for every device.
            rpc.addProperty("clientType", "android");
            // The device details are sent as one JSON text string, not as nested SOAP elements.
            rpc.addProperty("operatingSystem", obj.toString());
            rpc.addProperty("clientVersion", clientVersion);
            // clientCode goes out as decimal text, so 205 becomes "205".
            rpc.addProperty("clientCode", clientCode + "");
            rpc.addProperty("macAddress", macAddress);
            rpc.addProperty("xmrChannel", xmrChannel);
            rpc.addProperty("xmrPubKey", xmrPubKey);

            SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
            envelope.bodyOut = rpc;

            // At most two attempts, 500 ms apart, counted as in the other calls.
            int attempt = 0;
            while (true) {
                try {
                    // For a serverUrl S the post goes to S?v=4&method=registerDisplay, rebuilt on
                    // each attempt.
                    String url = serverUrl + "?v=" + getXmdsVersion() + "&method=registerDisplay";
                    OkHttpTransport ht = new OkHttpTransport(url);

                    ht.call("", envelope);

                    AppState.resetRetryCount();

                    // Cast to String inside the try, so a reply that is not a String is handled by
                    // the generic catch below.
                    return (String) envelope.getResponse();
                } catch (SoapFault ex) {
                    throw ex;
                } catch (HttpResponseException ex) {
                    // A 429 stores the registration wait in retryAfter, five minutes ahead unless
                    // Retry-After gives a whole number of seconds.
                    if (ex.getStatusCode() == 429) {
                        retryAfter = LocalDateTime.now().plusMinutes(5);

                        try {
                            // Pull out retry after information
                            List<HeaderProperty> responseHeaders = ex.getResponseHeaders();

                            // Scans every header, and a repeated Retry-After overwrites the
                            // earlier one, so the last wins.
                            for (HeaderProperty header : responseHeaders) {
                                if (header.getKey().equalsIgnoreCase("Retry-After")) {
                                    // Retry-After: 90 yields now plus 90 seconds; a non-numeric
                                    // value throws and leaves the default.
                                    retryAfter = LocalDateTime.now().plusSeconds(Integer.parseInt(header.getValue()));
                                }
                            }
                        } catch (Exception logException) {
                            // just continue
                        }
                        // Rethrown after the time is stored, so a 429 is never retried here.
                        throw ex;
                    } else {
                        throw ex;
                    }
                } catch (Exception ex) {
                    // Any other failure gets one more try; the second failure raises the shared
                    // count and is rethrown.
                    if (++attempt >= 2) {
                        AppState.incrementRetryCount();
                        throw ex;
                    }

                    // Pause before continuing
                    Thread.sleep(500);
                }
            }
        } catch (Throwable ex) {
            // Rethrows the original exception; the throw only marks the end of the method for
            // javac.
            throw sneakyThrow(ex);
        }
    }

    /**
     * Requests the required-files document and returns the raw reply text; SOAP faults and HTTP
     * errors are not retried.
     */
    @Override
    public String getRequiredFiles() throws IOException, InterruptedException, XmlPullParserException {
        SoapObject rpc = new SoapObject("", "requiredFiles");
        rpc.addProperty("serverKey", serverKey);
        rpc.addProperty("hardwareKey", AppSettings.getHardwareKey());

        SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
        envelope.bodyOut = rpc;

        int attempt = 0;
        while (true) {
            try {
                String url = serverUrl + "?v=" + getXmdsVersion() + "&method=requiredFiles";
                OkHttpTransport ht = new OkHttpTransport(url);

                ht.call("", envelope);

                AppState.resetRetryCount();

                return (String) envelope.getResponse();
            } catch (SoapFault | HttpResponseException ex) {
                // Dont retry
                throw ex;
            } catch (Exception ex) {
                if (++attempt >= 2) {
                    AppState.incrementRetryCount();
                    throw ex;
                }

                // Pause before continuing
                Thread.sleep(500);
            }
        }
    }

    /**
     * Same as the v3 chunk call, except that the file is named by fileId instead of a path.
     */
    @Override
    public byte[] getFileChunk(String fileId, String fileType, long fileOffset, long chunkSize) throws IOException, InterruptedException, XmlPullParserException {
        SoapObject rpc = new SoapObject("", "getFile");
        rpc.addProperty("serverKey", serverKey);
        rpc.addProperty("hardwareKey", AppSettings.getHardwareKey());

        // Concatenation sends the text "null" when fileId is null.
        rpc.addProperty("fileId", fileId + "");

        rpc.addProperty("fileType", fileType);
        rpc.addProperty("chunkOffset", fileOffset + "");
        // chuckSize is the element name actually sent, and the size goes out as decimal text.
        rpc.addProperty("chuckSize", chunkSize + "");

        SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
        envelope.bodyOut = rpc;

        int attempt = 0;
        while (true) {
            try {
                String url = serverUrl + "?v=" + getXmdsVersion() + "&method=getFile";
                OkHttpTransport ht = new OkHttpTransport(url);

                ht.call("", envelope);

                // Cleared before the fault check, so a fault reply also resets the shared count.
                AppState.resetRetryCount();

                // Fault bodies are rethrown through the no-retry handler of this same try.
                if (envelope.bodyIn instanceof SoapFault) {
                    throw (SoapFault) envelope.bodyIn;
                }

                SoapObject resultRequestSOAP = (SoapObject) envelope.bodyIn;
                // Bad base64 makes Base64.decode throw IllegalArgumentException, which the generic
                // handler retries once.
                return Base64.decode(resultRequestSOAP.getPropertyAsString("file"), Base64.DEFAULT);
            } catch (SoapFault | HttpResponseException ex) {
                // Dont retry
                throw ex;
            } catch (Exception ex) {
                if (++attempt >= 2) {
                    AppState.incrementRetryCount();
                    throw ex;
                }

                // Pause before continuing
                Thread.sleep(500);
            }
        }
    }

    /**
     * Returns the schedule reply as text, posting only the two keys.
     */
    @Override
    public String getSchedule() throws IOException, InterruptedException, XmlPullParserException {
        SoapObject rpc = new SoapObject("", "schedule");
        rpc.addProperty("serverKey", serverKey);
        rpc.addProperty("hardwareKey", AppSettings.getHardwareKey());

        SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
        envelope.bodyOut = rpc;

        int attempt = 0;
        while (true) {
            try {
                String url = serverUrl + "?v=" + getXmdsVersion() + "&method=schedule";
                OkHttpTransport ht = new OkHttpTransport(url);

                ht.call("", envelope);

                AppState.resetRetryCount();

                return (String) envelope.getResponse();
            } catch (SoapFault | HttpResponseException ex) {
                // Dont retry
                throw ex;
            } catch (Exception ex) {
                if (++attempt >= 2) {
                    AppState.incrementRetryCount();
                    throw ex;
                }

                // Pause before continuing
                Thread.sleep(500);
            }
        }
    }

    /**
     * Returns true only for an exact, case-sensitive "true" reply; failures are thrown, never
     * turned into false.
     */
    @Override
    public boolean submitLog(String logXml) {
        try {
            SoapObject rpc = new SoapObject("", "submitLog");
            rpc.addProperty("serverKey", serverKey);
            rpc.addProperty("hardwareKey", AppSettings.getHardwareKey());

            rpc.addProperty("logXml", logXml);

            SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
            envelope.bodyOut = rpc;

            int attempt = 0;
            while (true) {
                try {
                    String url = serverUrl + "?v=" + getXmdsVersion() + "&method=submitLog";
                    OkHttpTransport ht = new OkHttpTransport(url);

                    ht.call("", envelope);

                    AppState.resetRetryCount();

                    return envelope.getResponse().toString().equals("true");
                } catch (SoapFault ex) {
                    throw ex;
                } catch (HttpResponseException ex) {
                    if (ex.getStatusCode() == 429) {
                        // The 429 wait for logs goes to suspendedUntil.
                        suspendedUntil = LocalDateTime.now().plusMinutes(5);

                        try {
                            // Pull out retry after information
                            List<HeaderProperty> responseHeaders = ex.getResponseHeaders();

                            for (HeaderProperty header : responseHeaders) {
                                if (header.getKey().equalsIgnoreCase("Retry-After")) {
                                    // parseInt rejects date-form Retry-After values; the exception
                                    // is swallowed and the five-minute default stays.
                                    suspendedUntil = LocalDateTime.now().plusSeconds(Integer.parseInt(header.getValue()));
                                }
                            }
                        } catch (Exception logException) {
                            // just continue
                        }
                        throw ex;
                    } else {
                        throw ex;
                    }
                } catch (Exception ex) {
                    if (++attempt >= 2) {
                        AppState.incrementRetryCount();
                        throw ex;
                    }

                    // Pause before continuing
                    Thread.sleep(500);
                }
            }
        } catch (Throwable ex) {
            throw sneakyThrow(ex);
        }
    }

    /**
     * Mirrors submitLog, but for statistics XML.
     */
    @Override
    public boolean submitStats(String statXml) {
        try {
            SoapObject rpc = new SoapObject("", "submitStats");
            rpc.addProperty("serverKey", serverKey);
            rpc.addProperty("hardwareKey", AppSettings.getHardwareKey());

            rpc.addProperty("statXml", statXml);

            SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
            envelope.bodyOut = rpc;

            int attempt = 0;
            while (true) {
                try {
                    String url = serverUrl + "?v=" + getXmdsVersion() + "&method=submitStats";
                    OkHttpTransport ht = new OkHttpTransport(url);

                    ht.call("", envelope);

                    AppState.resetRetryCount();

                    return envelope.getResponse().toString().equals("true");
                } catch (SoapFault ex) {
                    throw ex;
                } catch (HttpResponseException ex) {
                    if (ex.getStatusCode() == 429) {
                        // The 429 wait for stats goes to blockedUntil.
                        blockedUntil = LocalDateTime.now().plusMinutes(5);

                        try {
                            // Pull out retry after information
                            List<HeaderProperty> responseHeaders = ex.getResponseHeaders();

                            for (HeaderProperty header : responseHeaders) {
                                if (header.getKey().equalsIgnoreCase("Retry-After")) {
                                    blockedUntil = LocalDateTime.now().plusSeconds(Integer.parseInt(header.getValue()));
                                }
                            }
                        } catch (Exception logException) {
                            // just continue
                        }
                        throw ex;
                    } else {
                        throw ex;
                    }
                } catch (Exception ex) {
                    if (++attempt >= 2) {
                        AppState.incrementRetryCount();
                        throw ex;
                    }

                    // Pause before continuing
                    Thread.sleep(500);
                }
            }
        } catch (Throwable ex) {
            throw sneakyThrow(ex);
        }
    }

    /**
     * Reports the inventory text; an HTTP 429 here is rethrown without storing any wait time.
     */
    @Override
    public boolean mediaInventory(String mediaInventory) throws IOException, InterruptedException, XmlPullParserException {
        SoapObject rpc = new SoapObject("", "mediaInventory");
        rpc.addProperty("serverKey", serverKey);
        rpc.addProperty("hardwareKey", AppSettings.getHardwareKey());

        rpc.addProperty("mediaInventory", mediaInventory);

        SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
        envelope.bodyOut = rpc;

        int attempt = 0;
        while (true) {
            try {
                String url = serverUrl + "?v=" + getXmdsVersion() + "&method=mediaInventory";
                OkHttpTransport ht = new OkHttpTransport(url);

                ht.call("", envelope);

                AppState.resetRetryCount();

                return envelope.getResponse().toString().equals("true");
            } catch (SoapFault | HttpResponseException ex) {
                // Dont retry
                throw ex;
            } catch (Exception ex) {
                if (++attempt >= 2) {
                    AppState.incrementRetryCount();
                    throw ex;
                }

                // Pause before continuing
                Thread.sleep(500);
            }
        }
    }

    /**
     * Sends getResource, and the int layoutId goes out in decimal text.
     */
    @Override
    public String getResource(int layoutId, String regionId, String mediaId) throws IOException, InterruptedException, XmlPullParserException {
        // After the two keys, the request names three items: layout, region and media.
        SoapObject rpc = new SoapObject("", "getResource");
        rpc.addProperty("serverKey", serverKey);
        rpc.addProperty("hardwareKey", AppSettings.getHardwareKey());

        rpc.addProperty("layoutId", layoutId + "");
        rpc.addProperty("regionId", regionId);
        rpc.addProperty("mediaId", mediaId);

        SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
        envelope.bodyOut = rpc;

        // At most two posts, 500 ms apart, for transport and parse errors.
        int attempt = 0;
        while (true) {
            try {
                String url = serverUrl + "?v=" + getXmdsVersion() + "&method=getResource";
                OkHttpTransport ht = new OkHttpTransport(url);

                ht.call("", envelope);

                AppState.resetRetryCount();

                return (String)envelope.getResponse();
            } catch (SoapFault | HttpResponseException ex) {
                // Dont retry
                throw ex;
            } catch (Exception ex) {
                if (++attempt >= 2) {
                    AppState.incrementRetryCount();
                    throw ex;
                }

                // Pause before continuing
                Thread.sleep(500);
            }
        }
    }

    /**
     * Sends the status text and returns true only when the reply reads exactly "true".
     */
    @Override
    public boolean notifyStatus(String status) throws IOException, InterruptedException, XmlPullParserException {
        SoapObject rpc = new SoapObject("", "notifyStatus");
        rpc.addProperty("serverKey", serverKey);
        rpc.addProperty("hardwareKey", AppSettings.getHardwareKey());

        // The status string is sent as given; no format is checked here.
        rpc.addProperty("status", status);

        SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
        envelope.bodyOut = rpc;

        int attempt = 0;
        while (true) {
            try {
                String url = serverUrl + "?v=" + getXmdsVersion() + "&method=notifyStatus";
                OkHttpTransport ht = new OkHttpTransport(url);

                ht.call("", envelope);

                AppState.resetRetryCount();

                return envelope.getResponse().toString().equals("true");
            } catch (SoapFault | HttpResponseException ex) {
                // Dont retry
                throw ex;
            } catch (Exception ex) {
                if (++attempt >= 2) {
                    AppState.incrementRetryCount();
                    throw ex;
                }

                // Pause before continuing
                Thread.sleep(500);
            }
        }
    }

    /**
     * Uploads the image bytes as base64 inside the SOAP body and returns true only for a reply of
     * exactly "true".
     */
    @Override
    public boolean submitScreenshot(byte[] image) throws IOException, InterruptedException, XmlPullParserException {
        SoapObject rpc = new SoapObject("", "submitScreenshot");
        rpc.addProperty("serverKey", serverKey);
        rpc.addProperty("hardwareKey", AppSettings.getHardwareKey());

        // Handle this image, base 64 encoded
        PropertyInfo screenShotInfo = new PropertyInfo();
        screenShotInfo.setName("screenShot");
        // Typing the property as a byte array lets the marshaller registered below encode it as
        // base64 text.
        screenShotInfo.setType(MarshalBase64.BYTE_ARRAY_CLASS);

        screenShotInfo.setValue(image);
        // Added as a PropertyInfo rather than as a name and value, so the type set above travels
        // with it.
        rpc.addProperty(screenShotInfo);

        SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
        envelope.bodyOut = rpc;

        // Register the base64 marshaller for the byte array
        new MarshalBase64().register(envelope);

        // The base64 marshaller is registered on the envelope before any attempt, so both posts
        // encode the image the same way.
        int attempt = 0;
        while (true) {
            try {
                String url = serverUrl + "?v=" + getXmdsVersion() + "&method=submitScreenshot";
                OkHttpTransport ht = new OkHttpTransport(url);

                ht.call("", envelope);

                AppState.resetRetryCount();

                // A reply other than exactly "true" returns false rather than throwing.
                return envelope.getResponse().toString().equals("true");
            } catch (SoapFault | HttpResponseException ex) {
                // Dont retry
                throw ex;
            } catch (Exception ex) {
                if (++attempt >= 2) {
                    AppState.incrementRetryCount();
                    throw ex;
                }

                // Pause before continuing
                Thread.sleep(500);
            }
        }
    }

    /**
     * Supplies the v=4 used in every request URL.
     */
    @Override
    public int getXmdsVersion() {
        return 4;
    }

    // Rethrows any throwable, checked or not, without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // T is inferred as RuntimeException at each call, and the erased cast lets the original
        // throwable through unchanged.
        throw (T) thrown;
    }
}
