/*
 * Runs the device-pairing screen: each time the activity starts it asks the pairing server for a
 * user code and device code, shows the user code, then polls the server every 10 seconds with both
 * codes until it returns a CMS address and key. The codes live in activity fields shared by both
 * background tasks and the UI thread. GenerateCodeTask runs first; its successful result starts
 * pollRunnable, which starts AuthDetailsTask. A saved address makes the activity finish. The
 * manual button leaves for CmsConnectActivity, and onStop cancels both tasks and the polling loop.
 */
package uk.org.galrivio.wizard;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONObject;

import uk.org.galrivio.player.AppResources;
import uk.org.galrivio.player.Xibo;
import uk.org.galrivio.xmds.AppSettings;
import uk.org.galrivio.xmds.AppState;

public class CmsConnectCodeActivity extends Activity
{
    private View mProgressView;
    private TextView titleView;
    /**
     * Holds the user code to read out; the checkbox below can hide it without changing its text.
     */
    private TextView codeView;
    private GenerateCodeTask fetchCodeTask = null;
    private AuthDetailsTask pollTask = null;
    /**
     * Filled in by GenerateCodeTask on a background thread and read by showResult and every
     * AuthDetailsTask; cleared after a successful pairing and in onStop.
     */
    private String userCode;
    private String deviceCode;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(AppResources.LayoutResources.activity_cms_connect_code);

        mProgressView = findViewById(AppResources.IdResources.login_progress);
        titleView = ((TextView) findViewById(AppResources.IdResources.wizard_cms_code_title));
        codeView = ((TextView) findViewById(AppResources.IdResources.wizard_cms_code_code));

        CheckBox showKeyCheckbox = (CheckBox) findViewById(AppResources.IdResources.showKeyCheckBox);
        showKeyCheckbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
        {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
            {
                // INVISIBLE rather than GONE keeps the code's space in the layout, so the screen
                // does not shift when the box is toggled.
                if (isChecked) {
                    codeView.setVisibility(View.INVISIBLE);
                } else {
                    codeView.setVisibility(View.VISIBLE);
                }
            }
        });

        Button useManualButton = (Button) findViewById(AppResources.IdResources.cms_connect_code_use_manual);
        useManualButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // The switch to the manual screen runs 200 ms after the click rather than inside
                // the click handler.
                new Handler().postDelayed(launchRunnable, 200);
            }
        });
    }

    private Runnable launchRunnable = new Runnable()
    {
        @Override
        public void run()
        {
            try
            {
                Intent intent = new Intent(getApplicationContext(), CmsConnectActivity.class);
                startActivity(intent);
                // Finishing this activity leads to onStop, which cancels any code request and
                // stops polling.
                finish();
            }
            catch (NullPointerException e)
            {
            }
        }
    };

    @Override
    protected void onStart()
    {
        super.onStart();

        // A new task on every start means a user returning to this screen gets a freshly generated
        // code rather than the one cleared in onStop.
        fetchCodeTask = new GenerateCodeTask(getApplicationContext());
        fetchCodeTask.execute((Void) null);
    }

    @Override
    protected void onStop()
    {
        // Codes are discarded so that a later start cannot poll with a pair from an earlier
        // request.
        deviceCode = null;
        userCode = null;

        try
        {
            if (fetchCodeTask != null)
                fetchCodeTask.cancel(true);
        }
        catch (Exception e) { }

        try
        {
            if (pollTask != null)
                pollTask.cancel(true);
        }
        catch (Exception e) { }

        try
        {
            // Removing pollRunnable ends the 10-second loop; without it the runnable keeps
            // re-posting itself after the activity stops.
            if (handler != null)
                handler.removeCallbacks(pollRunnable);
        }
        catch (Exception e) { }

        super.onStop();
    }

    /**
     * Shows or hides the progress UI.
     */
    public void showProgress(final boolean show)
    {
        int shortAnimTime = getResources().getInteger(android.R.integer.config_shortAnimTime);

        // Visibility is set at once so the bar appears before fading in, and set again at the
        // animation end so a hidden bar ends up GONE rather than just transparent.
        final int visibility = show ? View.VISIBLE : View.GONE;
        mProgressView.setVisibility(visibility);
        mProgressView.animate().setDuration(shortAnimTime).alpha(
                show ? 1 : 0).setListener(new AnimatorListenerAdapter()
        {
            @Override
            public void onAnimationEnd(Animator animation)
            {
                mProgressView.setVisibility(visibility);
            }
        });
    }

    /**
     * Async Task to generate a code from an auth server
     */
    private class GenerateCodeTask extends AsyncTask<Void, Void, Boolean>
    {
        private Context context;

        public GenerateCodeTask(Context context)
        {
            this.context = context;
        }
        /**
         * Request a user code and device code from the auth server
         */
        @Override
        protected Boolean doInBackground(Void... params)
        {
            // Create a OkHttp Client
            OkHttpClient client = AppState.createHttpClientBuilder()
                    .retryOnConnectionFailure(false)
                    .build();

            try
            {
                // Sent fields are the hardware key, the fixed type "android" and the app version
                // code turned into a string.
                FormBody body = new FormBody.Builder()
                        .add("hardwareId", AppSettings.getHardwareKey())
                        .add("type", "android")
                        .add("version", AppState.getVersionCode(context.getApplicationContext()) + "")
                        .build();

                Request request = new Request.Builder()
                        .url(AppSettings.getPairingServerUrl() + "/generateCode")
                        .post(body)
                        .build();

                Response response = client.newCall(request).execute();

                if (response.body() != null)
                {
                    final String responseString = response.body().string();

                    // A message in the response body means the request failed
                    JSONObject responseObject = new JSONObject(responseString);

                    // Any "message" key counts as failure, even if code fields are also present.
                    if (responseObject.has("message"))
                        return false;

                    // Do we have the information?
                    userCode = responseObject.getString("user_code");
                    // getString throws when either code is missing; the catch below then returns
                    // false, so a partial reply never starts polling.
                    deviceCode = responseObject.getString("device_code");

                    return true;
                }
                else
                {
                    return false;
                }
            }
            catch (Exception e)
            {
                // Anything goes wrong, doesnt matter what
                return false;
            }
        }

        protected void showResult(Boolean result)
        {
            showProgress(false);

            // On failure only the heading changes and polling never starts, so the user must leave
            // via the manual button or restart the activity to get a new code.
            if (result)
            {
                titleView.setText(getString(AppResources.StringResources.wizard_code_main_heading));
                codeView.setText(userCode);

                // Kick off the polling runnable
                handler.postDelayed(pollRunnable, 100);
            }
            else
            {
                titleView.setText(getString(AppResources.StringResources.wizard_code_failure));
            }
        }

        @Override
        protected void onPostExecute(Boolean result)
        {
            showResult(result);
        }
    }

    private class AuthDetailsTask extends AsyncTask<Void, Void, Boolean>
    {
        private Context context;

        public AuthDetailsTask(Context context)
        {
            this.context = context;
        }
        /**
         * Fetch the CMS URL and key for the generated codes
         */
        @Override
        protected Boolean doInBackground(Void... params)
        {
            // Create a OkHttp Client
            OkHttpClient client = AppState.createHttpClientBuilder()
                    .retryOnConnectionFailure(false)
                    .build();

            try
            {
                // Both codes are appended to the query string exactly as stored.
                Request request = new Request.Builder()
                        .url(AppSettings.getPairingServerUrl() + "/getDetails?user_code=" + userCode + "&device_code=" + deviceCode)
                        .get()
                        .build();

                Response response = client.newCall(request).execute();

                if (response.body() != null)
                {
                    final String responseString = response.body().string();

                    JSONObject responseObject = new JSONObject(responseString);

                    // Do we have the information?
                    if (responseObject.has("cmsAddress"))
                    {
                        // Update the shared preferences
                        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
                        SharedPreferences.Editor editor = prefs.edit();
                        // If "cmsKey" is absent, getString on the next line throws before apply,
                        // so neither preference is written and the task returns false.
                        editor.putString("serverAddress", responseObject.getString("cmsAddress"));
                        editor.putString("serverKey", responseObject.getString("cmsKey"));
                        // apply updates the in-memory preferences at once, so loadSettings just
                        // below reads the new address and key even though the disk write is
                        // deferred.
                        editor.apply();

                        // Invalidate the code used
                        deviceCode = null;
                        userCode = null;

                        // Reload the settings
                        AppSettings.loadSettings(prefs, context, true);

                        return true;
                    }
                    else
                    {
                        // A reply without "cmsAddress" means pairing has not completed yet;
                        // returning false leaves the poll loop running for the next attempt.
                        return false;
                    }
                }
                else
                {
                    return false;
                }
            }
            catch (Exception e)
            {
                return false;
            }
        }

        protected void handleResult(Boolean result)
        {
            // A false result does nothing here; pollRunnable has already scheduled the next
            // attempt.
            if (result)
            {
                // Finish this activity in 100ms
                new Handler().postDelayed(finishRunnable, 100);
            }
        }

        @Override
        protected void onPostExecute(Boolean result)
        {
            handleResult(result);
        }
    }

    private Runnable finishRunnable = new Runnable()
    {
        @Override
        public void run()
        {
            try
            {
                finish();
                finish();
            }
            catch (NullPointerException e)
            {
            }
        }
    };

    private Handler handler = new Handler();
    /**
     * Each tick starts a new AuthDetailsTask only when none is running, so at most one details
     * request is in flight; a slow request just delays the next one to a later tick.
     */
    private Runnable pollRunnable = new Runnable()
    {
        @Override
        public void run()
        {
            try
            {
                // Signal that we are "Active" when this runnable is running
                Xibo.setActive(true);

                if (pollTask == null
                    || pollTask.isCancelled()
                    || pollTask.getStatus() == AsyncTask.Status.FINISHED)
                {
                    // Failed or missing task, attempt to fetch CMS details from auth server
                    pollTask = new AuthDetailsTask(getApplicationContext());
                    pollTask.execute((Void) null);
                }

                // Run again shortly (10 seconds) to see if we obtained the CMS details
                handler.postDelayed(pollRunnable, 10000);
            }
            catch (NullPointerException e)
            {
            }
        }
    };
}
