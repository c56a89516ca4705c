/*
 * Adds protocol version 5 to the version 4 client by overriding registration and the reported
 * version. registerDisplay builds a SOAP 1.1 request and retries other failures once after a
 * pause, while SOAP faults and HTTP error statuses go straight to the caller. A 429 reply also
 * sets the shared retryAfter time that XmdsClient.isBackingOff reads. AppState's retry count is
 * reset on success and raised when attempts run out.
 */
package uk.org.galrivio.soap;

import java.util.List;

import org.joda.time.LocalDateTime;
import org.ksoap2.HeaderProperty;
import org.ksoap2.SoapEnvelope;
import org.ksoap2.SoapFault;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpResponseException;

import uk.org.galrivio.xmds.AppSettings;
import uk.org.galrivio.xmds.AppState;

public class XmdsVersion5Client extends XmdsClientV4 {

    /**
     * Counts total tries, not retries: the first failure sleeps and tries again, and the second is
     * thrown.
     */
    private final int maxAttempts = 2;
    private final int xmdsVersion = 5;

    public XmdsVersion5Client(String p_serverUrl, String p_serverKey) {
        super(p_serverUrl, p_serverKey);
    }

    @Override
    public String registerDisplay(String p_clientVersion, int p_clientCode, String p_macAddress, String p_xmrChannel, String p_xmrPubKey) {
        try {
            SoapObject soapMethod = new SoapObject("", "registerDisplay");
            soapMethod.addProperty("serverKey", serverKey);
            soapMethod.addProperty("hardwareKey", AppSettings.getHardwareKey());
            soapMethod.addProperty("displayName", AppSettings.getDisplayName());
            soapMethod.addProperty("clientType", "android");
            soapMethod.addProperty("operatingSystem", "android");
            soapMethod.addProperty("clientVersion", p_clientVersion);
            soapMethod.addProperty("clientCode", "" + p_clientCode);
            soapMethod.addProperty("macAddress", p_macAddress);
            soapMethod.addProperty("xmrChannel", p_xmrChannel);
            soapMethod.addProperty("xmrPubKey", p_xmrPubKey);

            SoapSerializationEnvelope soapEnvelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
            soapEnvelope.bodyOut = soapMethod;

            int cnt = 0;
            while (true) {
                try {
                    // Each attempt builds a fresh transport; the URL carries the version, here 5,
                    // and the method name as query parameters.
                    OkHttpTransport transport = new OkHttpTransport(serverUrl + "?v=" + getXmdsVersion() + "&method=registerDisplay");
                    transport.call("", soapEnvelope);
                    AppState.resetRetryCount();
                    return (String) soapEnvelope.getResponse();
                } catch (SoapFault e) {
                    // actual SoapFault exceptions are rethrown
                    throw e;
                } catch (HttpResponseException e) {
                    if (e.getStatusCode() == 429) {
                        // Too many requests
                        retryAfter = LocalDateTime.now().plusMinutes(5);
                        // what does the Retry-After header say?
                        try {
                            List<HeaderProperty> headerProperties = e.getResponseHeaders();
                            for (HeaderProperty headerProperty : headerProperties) {
                                if (headerProperty.getKey().equalsIgnoreCase("Retry-After")) {
                                    // Only the seconds form is handled: "120" backs off two
                                    // minutes from now. An HTTP date fails to parse and is
                                    // swallowed below, so the five-minute default stays, and a
                                    // later matching header overrides an earlier one.
                                    retryAfter = LocalDateTime.now().plusSeconds(Integer.parseInt(headerProperty.getValue()));
                                }
                            }
                        } catch (Exception ex) {
                            // swallow this if we don't have a valid retry header
                        }
                        throw e;
                    } else {
                        throw e;
                    }
                } catch (Exception e) {
                    // Pre-increment: the first failure makes cnt 1 and retries after 500 ms, and
                    // the second makes it 2 and ends the loop.
                    if (++cnt >= maxAttempts) {
                        AppState.incrementRetryCount();
                        throw e;
                    }
                    Thread.sleep(500);
                }
            }
        } catch (Throwable t) {
            // The method declares no checked exceptions, so sneakyThrow rethrows checked ones such
            // as IOException unwrapped; the throw keyword only satisfies flow analysis, since
            // sneakyThrow never returns.
            throw sneakyThrow(t);
        }
    }

    @Override
    public int getXmdsVersion() {
        return xmdsVersion;
    }

    // rethrows checked exceptions without declaring them
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable t) throws T {
        // Erasure makes this cast unchecked at run time, so t is thrown as is and callers never
        // see a wrapping exception.
        throw (T) t;
    }
}
