package uk.org.galrivio.xmds;

import android.content.Context;
import android.util.Base64;

import java.net.URL;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;
import java.util.Calendar;
import java.util.Date;
import java.util.concurrent.TimeUnit;

import uk.org.galrivio.error.ServiceException;
import uk.org.galrivio.log.LogEntry;
import uk.org.galrivio.player.AppResources;

public class LicenceChecker {
    /**
     * Check for a licence
     *
     * @param context The Context
     * @return The Licenced State
     */
    public static boolean checkRemoteLicence(Context context) throws Exception {
        okhttp3.OkHttpClient client = AppState.createHttpClientBuilder().connectTimeout(10, TimeUnit.SECONDS).build();

        // Get the service to perform the licence check
        URL url = new URL(AppSettings.getLicenceServerUrl());

        String mac = DeviceIdentifier.getMacAddress2(context);
        String deviceId = AppState.getInstallationId(context);
        // Does this device have a valid mac?
        if (DeviceIdentifier.isInvalidMacAddress(mac)) {
            // Use the Device ID instead
            mac = deviceId;
        }

        okhttp3.FormBody.Builder body = new okhttp3.FormBody.Builder()
                .add("id", mac)
                .add("oldid", deviceId)
                .add("email", AppSettings.getEmailAddress())
                .add("displayname", AppSettings.getDisplayName())
                .add("version", AppState.getVersionName(context))
                .add("version_code", AppState.getVersionCode(context) + "")
                .add("manufacturer", android.os.Build.MANUFACTURER)
                .add("model", android.os.Build.MODEL)
                .add("is_whitelabel", AppState.isWhiteLabel(context) + "")
                .add("cms_url", AppSettings.getServerUrl() + "")
                .add("app_name", context.getResources().getString(AppResources.StringResources.app_name) + "");

        XmdsTaskManager.submitLogEvent(new LogEntry(context, LogEntry.INFO, "XFA:License", "Check remote licence with ID " + mac + " and old ID " + deviceId));

        okhttp3.Request request = new okhttp3.Request.Builder()
                .url(url)
                .post(body.build())
                .build();

        okhttp3.Response response = client.newCall(request).execute();

        if (response.isSuccessful()) {
            boolean licenceValid = false;

            try {
                licenceValid = parseRemoteResponse(context, response.body().string(), mac);

                if (licenceValid) {
                    // They have got a valid licence now
                    XmdsTaskManager.submitLogEvent(new LogEntry(context, LogEntry.INFO, "XFA:License", "Valid, setting ID to " + mac));

                    // Save this ID as the installation ID
                    AppState.setInstallationId(context, mac);
                }
            } catch (ServiceException e) {
                // We have a date problem, lets migrate from the old key to the new key.
                XmdsTaskManager.submitLogEvent(new LogEntry(context, LogEntry.INFO, "XFA:License", "Licence validation failed on date/time, migrating from " + deviceId + " to " + mac));

                // Migrate
                AppState.setInstallationId(context, mac);
            }

            XmdsTaskManager.submitLogEvent(new LogEntry(context, LogEntry.INFO, "XFA:License", "Check remote licence finished with " + (licenceValid ? "valid" : "invalid")));

            return licenceValid;
        } else {
            throw new Exception("Cannot get to licence service");
        }
    }

    /**
     * Check for a local licence
     *
     * @param context The Context
     * @return The Licenced State
     */
    public static boolean checkLocalLicence(Context context) throws Exception {
        okhttp3.OkHttpClient client = AppState.createHttpClientBuilder().connectTimeout(10, TimeUnit.SECONDS).build();

        // Get the service to perform the licence check
        URL url = new URL(AppSettings.getServerAddress() + "/android_licence.php");
        String deviceId = AppState.getMacAddress(context);

        okhttp3.FormBody.Builder body = new okhttp3.FormBody.Builder()
                .add("id", deviceId)
                .add("email", AppSettings.getEmailAddress())
                .add("displayname", AppSettings.getDisplayName())
                .add("version", AppState.getVersionName(context))
                .add("version_code", AppState.getVersionCode(context) + "")
                .add("manufacturer", android.os.Build.MANUFACTURER)
                .add("model", android.os.Build.MODEL);

        okhttp3.Request request = new okhttp3.Request.Builder()
                .url(url)
                .post(body.build())
                .build();

        okhttp3.Response response = client.newCall(request).execute();

        if (response.isSuccessful()) {
            return parseLocalResponse(context, response.body().string(), deviceId);
        } else {
            throw new Exception("Cannot get to local licence service");
        }
    }

    /**
     * Parse the Remote Licence service
     *
     * @param context  The Context
     * @param response The Response
     * @param deviceId
     * @return Licenced or not
     * @throws Exception
     */
    public static boolean parseRemoteResponse(Context context, String response, String deviceId) throws Exception {

        // Parse the response
        if (response.equals("")) {
            throw new Exception("Empty Response");
        }

        // Device not on the list, immediately return a denied licence
        if (response.equals("D")) {
            AppState.setLicenceMode(context, 2);
            return false;
        } else {
            AppState.setLicenceMode(context, 1);
        }

        String[] responseArray = response.split(",");

        String responseDataChecksum = responseArray[responseArray.length - 1];
        String responseId = responseArray[0];

        // Verify the signature
        if (responseId.equals("K")) {
            if (!verifySignature(responseDataChecksum, responseArray)) {
                throw new Exception("Licence server requested kill mode, but signing failed");
            }

            // Ok, all is good
            // Put us into deny mode with a kill instruction from the licence server
            AppState.setLicenceMode(context, 3);
            return false;
        }

        String responseVersion = responseArray[1];
        Date responseDate = new Date(Integer.parseInt(responseArray[2]) * 1000L);

        // Check the device id
        if (!responseId.equals(deviceId)) {
            XmdsTaskManager.submitLogEvent(new LogEntry(context, LogEntry.INFO, "XFA:License", "Licence rejected, id mismatch"));
            return false;
        }

        // Check the version
        if (!responseVersion.equals(AppState.getVersionName(context))) {
            XmdsTaskManager.submitLogEvent(new LogEntry(context, LogEntry.INFO, "XFA:License", "Licence rejected, version mismatch"));
            return false;
        }

        // Check the date of the response - needs to be within 16 hours of now.
        Date currentDate = new Date();

        // Build a date that is 16 hours in the future and 16 hours in the past
        Calendar cal = Calendar.getInstance();
        cal.setTime(currentDate);
        cal.add(Calendar.HOUR, 16);
        Date inThePast = cal.getTime();

        cal.setTime(currentDate);
        cal.add(Calendar.HOUR, -16);
        Date inTheFuture = cal.getTime();

        // Is the response date within the past and future range above
        if (!responseDate.before(inTheFuture) && !responseDate.after(inThePast)) {
            // Everything matches and the date is still in a valid range
            return verifySignature(responseDataChecksum, responseArray);
        } else {
            XmdsTaskManager.submitLogEvent(new LogEntry(context, "XFA:License", "The licence response is out of date. Please check the time on your device."));

            if (verifySignature(responseDataChecksum, responseArray)) {
                // Just let the caller decide how to respond
                // by throwing a service exception
                throw new ServiceException();
            } else {
                return false;
            }
        }
    }

    /**
     * Parse the Local Licence service
     *
     * @param context  The Context
     * @param response The Response
     * @param deviceId
     * @return Licenced or not
     * @throws Exception
     */
    public static boolean parseLocalResponse(Context context, String response, String deviceId) throws Exception {
        // Parse the response
        if (response.equals("")) {
            throw new Exception("Empty Response");
        }

        String[] responseArray = response.split(",");

        String responseDataChecksum = responseArray[responseArray.length - 1];
        String responseId = responseArray[0];
        String responseVersion = responseArray[1];

        // Check the device id
        if (!responseId.equals(deviceId)) {
            XmdsTaskManager.submitLogEvent(new LogEntry(context, LogEntry.INFO, "XFA:License", "Local Licence rejected, ID mismatch"));
            return false;
        }

        // Check the version
        if (!responseVersion.equals(AppState.getVersionName(context))) {
            XmdsTaskManager.submitLogEvent(new LogEntry(context, LogEntry.INFO, "XFA:License", "Local Licence rejected, version mismatch"));
            return false;
        }

        return verifySignature(responseDataChecksum, responseArray);
    }

    private static boolean verifySignature(String responseDataChecksum, String[] responseArray) throws InvalidKeyException, NoSuchAlgorithmException, SignatureException, InvalidKeySpecException {
        // Verify the response data
        PublicKey publicKey = getPublicKey("RSA");

        // We need to build the response data portion
        StringBuilder responseData = new StringBuilder();

        for (int i = 0; i < responseArray.length - 1; i++) {
            responseData.append(responseArray[i]);
            if (i != responseArray.length - 2) {
                responseData.append(",");
            }
        }

        Signature sig = Signature.getInstance("SHA1withRSA");
        sig.initVerify(publicKey);
        sig.update(responseData.toString().getBytes());

        return sig.verify(Base64.decode(responseDataChecksum, Base64.DEFAULT));
    }

    /**
     * Gets the Signing Public Key
     *
     * @param algo The Algorithm
     * @return The Public Key
     * @throws NoSuchAlgorithmException
     * @throws InvalidKeySpecException
     */
    public static PublicKey getPublicKey(String algo) throws NoSuchAlgorithmException, InvalidKeySpecException {
        // The public key used to verify licence responses
        String pubKey = "MIICIjANBgkqhkiG9w0BAQEFAAOCAg8AMIICCgKCAgEAuM/bEagL1DcGJ+Q8TDC7\nfvaAzn5K4LaLvi2n8i9pTQp+NNuu00X/PWqSxUF7qVrgltXz4reZG1x/eN9wL1QW\nn2PrG2pP8Jeao4gdQsqdSz7yFIY5HUcCEH9GYNabdpb0qBQ+7PL/Pt6/L9Bz29vG\nnBKMLaKWyR7GlxQ9WNEiAWDo4+mr9v4PUDMDBSFs7iI2I/pMHQZVEeMaW2Phjslb\nKTo96OY3L9uaKGn/i8aVi+GuWWLnrhdjP/QzBEAh8Aq7a2+CvX2Bh6uyq1WDsrOq\nt3Fat0wIgSz2jRXArrE7TSA0wezZk/eD/EfIOCweTbxcJUwu4+ClubfCSpJeYp3c\nBohnolT6MC0HsbShzJqXFY+grmeH75JlEy0IRTxuB9Zp04uQ3iDxzqgXJjeXu0Dp\nPLNeNTZ0RFOe+YzEaOQkVW8ky3lwcRLLV5zSAApo+rzkoCWtGPKyerJVE5NyBuyW\nZnak83RD4wSHj1HrEOl2y8XN7bf20PxByZJXr3qbJvGHucA2HP5ZJcVJFFh1SPuG\nVNJIoV7UBkFhrEdqknD6aLXQpwXqKo1bQ/3dfJBgWu8fj8K18LYzzMb+++25BMzq\nu9nsu3Z9WEQSYPbtzkqQvSwb00HH1ND7luMFrPwZQDuoEpgBLNvZVyaoV1uRmUqS\nrgEY+A+B0h6ctCGQ+z/G4yMCAwEAAQ==";

        byte[] publicKeyByteArray = Base64.decode(pubKey, Base64.DEFAULT);

        X509EncodedKeySpec pubKeySpec = new X509EncodedKeySpec(publicKeyByteArray);
        KeyFactory keyFactory = KeyFactory.getInstance(algo);

        return keyFactory.generatePublic(pubKeySpec);
    }
}
