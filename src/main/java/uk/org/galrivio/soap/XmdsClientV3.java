/*
 * Implements the XMDS calls at protocol version 3 as SOAP 1.1 requests, each carrying the server
 * key, the device hardware key from AppSettings and a version property of 3. Each network call
 * builds its request once and then posts it at most twice, 500 ms apart. On success it clears the
 * shared AppState retry count; only when the second attempt fails does it raise that count once.
 * SOAP faults and HTTP error responses end a call at once, with no second try and no change to the
 * count. For HTTP 429, the registration, log and stats calls first store a wait time in an
 * inherited field. notifyStatus and submitScreenshot make no request and always throw.
 */
package uk.org.galrivio.soap;

import android.util.Base64;

import java.io.IOException;
import java.util.List;

import org.joda.time.LocalDateTime;
import org.ksoap2.HeaderProperty;
import org.ksoap2.SoapEnvelope;
import org.ksoap2.SoapFault;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpResponseException;
import org.xmlpull.v1.XmlPullParserException;

import uk.org.galrivio.xmds.AppSettings;
import uk.org.galrivio.xmds.AppState;

/**
 * Uses serverKey, serverUrl and the retryAfter, suspendedUntil and blockedUntil fields from the
 * superclass; none of them are declared here.
 */
public class XmdsClientV3 extends XmdsClient {
    /**
     * Goes into each request body as the version property, while getXmdsVersion separately
     * supplies the 3 in the URL.
     */
    private final int version = 3;
    private final int minVersion = 2;

    /**
     * Hands url and key to XmdsClient unchanged; no request is made until a call method runs.
     */
    public XmdsClientV3(String url, String key) {
        super(url, key);
    }

    /**
     * Sends layoutId, regionId and mediaId and returns the reply body cast to String; the same
     * retry and fault handling recurs, with small changes, in every other network call here.
     */
    @Override
    public String getResource(int layoutId, String regionId, String mediaId) throws IOException, InterruptedException, XmlPullParserException {
        // Call using V3 syntax
        SoapObject rpc = new SoapObject("", "getResource");
        rpc.addProperty("serverKey", serverKey);
        rpc.addProperty("hardwareKey", AppSettings.getHardwareKey());
        rpc.addProperty("version", version);

        // layoutId goes out as decimal text, so 17 becomes "17".
        rpc.addProperty("layoutId", layoutId + "");
        rpc.addProperty("regionId", regionId);
        rpc.addProperty("mediaId", mediaId);

        // The envelope is built once and posted again unchanged if the first attempt fails.
        SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
        envelope.bodyOut = rpc;

        // Trace: a first failure makes attempt 1, which is below 2, so the loop sleeps 500 ms and
        // posts again; a second failure makes it 2 and the call gives up, so there are never more
        // than two posts.
        int attempt = 0;
        while (true) {
            try {
                // Rebuilt on each attempt; for a serverUrl S it gives S?v=3&method=getResource.
                String url = serverUrl + "?v=" + getXmdsVersion() + "&method=getResource";
                OkHttpTransport ht = new OkHttpTransport(url);

                // The SOAP action is empty; the method name travels in the URL query instead.
                ht.call("", envelope);

                // Runs only when the post returns without throwing, so a success after one failed
                // attempt still clears the shared count.
                AppState.resetRetryCount();

                // Still inside the try, so a reply that is not a String raises a
                // ClassCastException, which the generic handler below treats like a transport
                // error.
                return (String)envelope.getResponse();
            } catch (SoapFault | HttpResponseException ex) {
                // Dont retry
                throw ex;
            } catch (Exception ex) {
                // Reached for any other exception, including I/O and XML parse errors; see the
                // trace at the attempt counter.
                if (++attempt >= 2) {
                    // The shared count rises once for each call that gives up, not once for each
                    // failed attempt.
                    AppState.incrementRetryCount();
                    // Precise rethrow lets this compile: javac knows ex can only be an
                    // IOException, an XmlPullParserException or unchecked, and the throws clause
                    // covers all of these.
                    throw ex;
                }

                // Pause before continuing
                Thread.sleep(500);
            }
        }
    }

    /**
     * Requests one byte range of the file named by filePath and returns it decoded from the base64
     * text the server sends in its file property.
     */
    @Override
    public byte[] getFileChunk(String filePath, String fileType, long fileOffset, long chunkSize) throws IOException, InterruptedException, XmlPullParserException {
        SoapObject rpc = new SoapObject("", "getFile");
        rpc.addProperty("serverKey", serverKey);
        rpc.addProperty("hardwareKey", AppSettings.getHardwareKey());
        rpc.addProperty("version", version);

        rpc.addProperty("filePath", filePath);

        rpc.addProperty("fileType", fileType);
        // Offset and size go out as decimal text, so an offset of 65536 is sent as "65536".
        rpc.addProperty("chunkOffset", fileOffset + "");
        // The element is named chuckSize on the wire; any change to this string changes what the
        // server receives.
        rpc.addProperty("chuckSize", chunkSize + "");

        SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
        envelope.bodyOut = rpc;

        int attempt = 0;
        while (true) {
            try {
                String url = serverUrl + "?v=" + getXmdsVersion() + "&method=getFile";
                OkHttpTransport ht = new OkHttpTransport(url);

                ht.call("", envelope);

                // The count is cleared before the fault check below, so a fault reply still resets
                // it.
                AppState.resetRetryCount();

                // A fault reply can arrive in bodyIn; throwing it here is caught by this same
                // try's first handler and rethrown without a retry.
                if (envelope.bodyIn instanceof SoapFault) {
                    throw (SoapFault)envelope.bodyIn;
                }

                SoapObject resultRequestSOAP = (SoapObject) envelope.bodyIn;
                // A missing file property, or malformed base64 that makes Base64.decode throw
                // IllegalArgumentException, falls to the generic handler and gets a second
                // attempt.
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
     * Declares no checked exceptions, so the whole body is wrapped in a try whose Throwable
     * handler passes IOException, InterruptedException and the rest out unwrapped via sneakyThrow.
     */
    @Override
    public String registerDisplay(String clientVersion, int clientCode, String macAddress, String xmrChannel, String xmrPubKey) {
        try {
            SoapObject rpc = new SoapObject("", "registerDisplay");
            rpc.addProperty("serverKey", serverKey);
            rpc.addProperty("hardwareKey", AppSettings.getHardwareKey());
            rpc.addProperty("version", version);
            rpc.addProperty("displayName", AppSettings.getDisplayName());

            SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
            envelope.bodyOut = rpc;

            int attempt = 0;
            while (true) {
                try {
                    String url = serverUrl + "?v=" + getXmdsVersion() + "&method=registerDisplay";
                    OkHttpTransport ht = new OkHttpTransport(url);

                    ht.call("", envelope);

                    AppState.resetRetryCount();

                    return (String)envelope.getResponse();
                } catch (SoapFault ex) {
                    throw ex;
                } catch (HttpResponseException ex) {
                    // Only status 429 records a wait time, defaulting to five minutes from now
                    // when no usable Retry-After header is found.
                    if (ex.getStatusCode() == 429) {
                        retryAfter = LocalDateTime.now().plusMinutes(5);

                        try {
                            // Pull out retry after information
                            List<HeaderProperty> responseHeaders = ex.getResponseHeaders();

                            // Each header is checked by case-insensitive name, so if Retry-After
                            // appears twice the later one wins; a value of 120 sets now plus 120
                            // seconds.
                            for (HeaderProperty header : responseHeaders) {
                                if (header.getKey().equalsIgnoreCase("Retry-After")) {
                                    // parseInt takes only whole seconds. An HTTP-date or other
                                    // text throws NumberFormatException, and a null header list
                                    // throws NullPointerException; both are swallowed below, so
                                    // the earlier time stands.
                                    retryAfter = LocalDateTime.now().plusSeconds(Integer.parseInt(header.getValue()));
                                }
                            }
                        } catch (Exception logException) {
                            // just continue
                        }
                        // Both branches rethrow, so HTTP errors are never retried; a 429 differs
                        // only in the time stored first.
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
            // sneakyThrow never returns normally; the throw keyword only tells javac the method
            // ends here.
            throw sneakyThrow(ex);
        }
    }

    /**
     * Sends the requiredFiles operation with only the keys and version and returns the reply text
     * as a String.
     */
    @Override
    public String getRequiredFiles() throws IOException, InterruptedException, XmlPullParserException {
        SoapObject rpc = new SoapObject("", "requiredFiles");
        rpc.addProperty("serverKey", serverKey);
        rpc.addProperty("hardwareKey", AppSettings.getHardwareKey());
        rpc.addProperty("version", version);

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
     * Fetches the reply of the operation named schedule as text; failures follow the same
     * two-attempt rule as getResource.
     */
    @Override
    public String getSchedule() throws IOException, InterruptedException, XmlPullParserException {
        SoapObject rpc = new SoapObject("", "schedule");
        rpc.addProperty("serverKey", serverKey);
        rpc.addProperty("hardwareKey", AppSettings.getHardwareKey());
        rpc.addProperty("version", version);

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
     * Returns true only when the reply's text is exactly "true", so the match is case-sensitive; a
     * null reply throws NullPointerException, which gets a second attempt.
     */
    @Override
    public boolean submitLog(String logXml) {
        try {
            SoapObject rpc = new SoapObject("", "submitLog");
            rpc.addProperty("serverKey", serverKey);
            rpc.addProperty("hardwareKey", AppSettings.getHardwareKey());
            rpc.addProperty("version", version);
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
                        // A 429 here is stored in suspendedUntil, with the same five-minute
                        // default and Retry-After override as registration.
                        suspendedUntil = LocalDateTime.now().plusMinutes(5);

                        try {
                            // Pull out retry after information
                            List<HeaderProperty> responseHeaders = ex.getResponseHeaders();

                            for (HeaderProperty header : responseHeaders) {
                                if (header.getKey().equalsIgnoreCase("Retry-After")) {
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
     * Posts statXml and reads the reply like submitLog, but its 429 wait goes to blockedUntil.
     */
    @Override
    public boolean submitStats(String statXml) {
        try {
            SoapObject rpc = new SoapObject("", "submitStats");
            rpc.addProperty("serverKey", serverKey);
            rpc.addProperty("hardwareKey", AppSettings.getHardwareKey());
            rpc.addProperty("version", version);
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
     * Posts the inventory text and returns true only for a reply of exactly "true"; unlike the
     * submit calls, a 429 here records no wait time.
     */
    @Override
    public boolean mediaInventory(String mediaInventory) throws IOException, InterruptedException, XmlPullParserException {
        SoapObject rpc = new SoapObject("", "mediaInventory");
        rpc.addProperty("serverKey", serverKey);
        rpc.addProperty("hardwareKey", AppSettings.getHardwareKey());
        rpc.addProperty("version", version);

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
     * Makes no request and always throws a plain Exception.
     */
    @Override
    public boolean notifyStatus(String status) throws Exception {
        throw new Exception("Not available in v3");
    }

    /**
     * Likewise makes no request and always throws.
     */
    @Override
    public boolean submitScreenshot(byte[] image) throws Exception {
        throw new Exception("Not available in v3");
    }

    /**
     * Supplies the v=3 query value for every request URL built above.
     */
    @Override
    public int getXmdsVersion() {return 3;}

    // Rethrows any throwable, checked or not, without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // At each call site T is inferred as RuntimeException, and the cast is erased at run time,
        // so the original throwable is thrown unchanged.
        throw (T) thrown;
    }
}
