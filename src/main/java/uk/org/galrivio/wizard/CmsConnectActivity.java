/*
 * Setup screen that takes a CMS address and key, validates that both are filled in, and hands them
 * to a background ServerConnectTask. That task checks the address, saves the values, registers the
 * display and reports back; on success the screen either closes or moves on to the licence check
 * after a pause, and on failure it shows the error and the form again. The connectTask field both
 * guards against overlapping attempts and lets onStop cancel one in flight; it is cleared in
 * onPostExecute or onCancelled. Navigation happens through three prebuilt runnables posted with a
 * delay, and on API 23+ storage and location permissions are requested at creation.
 */
package uk.org.galrivio.wizard;

import android.Manifest;
import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.InputType;
import android.text.Selection;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import com.google.common.base.Strings;

import uk.org.galrivio.player.AppResources.IdResources;
import uk.org.galrivio.player.AppResources.LayoutResources;
import uk.org.galrivio.player.AppResources.StringResources;
import uk.org.galrivio.player.StatusReport;
import uk.org.galrivio.player.Xibo;
import uk.org.galrivio.soap.XmdsClient;
import uk.org.galrivio.xmds.AppSettings;
import uk.org.galrivio.xmds.AppState;
import uk.org.galrivio.xmds.RegisterTask;

/**
 * Server Wizard
 * Connects the player to a CMS using its address and key.
 */
public class CmsConnectActivity extends Activity {
    /**
     * Opens the code-based connect screen and closes this one; posted 200 ms after the use-code
     * button is pressed.
     */
    private Runnable openCodeRunnable;
    /**
     * Used both by the skip button and after a successful connect when the CMS does not supply the
     * licence.
     */
    private Runnable openLicenceRunnable;
    /**
     * Used after a successful connect when the CMS supplies the licence, so the screen just
     * closes.
     */
    private Runnable finishRunnable;

    // UI references.
    private EditText urlField;
    private EditText keyField;
    private View formView;
    private View progressView;
    private View successView;
    private TextView errorText;
    private final int permissionRequestCode = 1;

    // Connection AsyncTask
    private ServerConnectTask connectTask = null;

    /**
     * The runnables only call getApplicationContext, startActivity and finish when they run, which
     * is after the activity has been created, not here in the constructor.
     */
    public CmsConnectActivity() {
        this.openCodeRunnable = new Runnable() {
            public void run() {
                // A NullPointerException from starting or finishing is swallowed, so a late-firing
                // post ends silently instead of crashing.
                try
                {
                    Intent intent = new Intent(getApplicationContext(), CmsConnectCodeActivity.class);
                    startActivity(intent);

                    finish();
                }
                catch (NullPointerException e) { }
            }
        };

        this.finishRunnable = new Runnable() {
            public void run() {
                try {
                    finish();
                } catch (NullPointerException ignored) {}
            }
        };

        this.openLicenceRunnable = new Runnable() {
            public void run() {
                try
                {
                    Intent intent = new Intent(getApplicationContext(), LicenceCheckActivity.class);
                    startActivity(intent);

                    finish();
                }
                catch (NullPointerException e) { }
            }
        };
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(LayoutResources.activity_cms_connect);

        // Mark the app as active
        Xibo.setActive(true);

        errorText = (TextView)findViewById(IdResources.wizard_cms_connect_error);

        // Set up the connection form.
        urlField = (EditText) findViewById(IdResources.wizard_cms_url);

        keyField = (EditText) findViewById(IdResources.wizard_server_key);
        // Fires on IME_NULL (a plain Enter) or when the action id equals the URL field's resource
        // id; returning true consumes the event so no other handler sees it.
        keyField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int id, KeyEvent keyEvent) {
                if (id == IdResources.wizard_cms_url || id == EditorInfo.IME_NULL) {
                    attemptConnect();
                    return true;
                }
                return false;
            }
        });

        CheckBox showKey = (CheckBox)findViewById(IdResources.showKeyCheckBox);

        showKey.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Both variants keep TYPE_CLASS_TEXT because a variation flag only takes effect
                // together with a class.
                if (isChecked)
                    keyField.setInputType(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD | InputType.TYPE_CLASS_TEXT);
                else
                    keyField.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD | InputType.TYPE_CLASS_TEXT);
            }
        });

        Button mConnectButton = (Button) findViewById(IdResources.wizard_cms_connect_button);
        mConnectButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                attemptConnect();
            }
        });

        Button mSkipButton = (Button) findViewById(IdResources.wizard_cms_skip_button);
        mSkipButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
            // The Handler binds to the main thread's looper; the 200 ms delay is before
            // navigating.
            Handler handler = new Handler();
            handler.postDelayed(openLicenceRunnable, 200);
            }
        });

        Button mUseCodeButton = (Button) findViewById(IdResources.cms_connect_use_code);
        mUseCodeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
            Handler handler = new Handler();
            handler.postDelayed(openCodeRunnable, 200);
            }
        });

        formView = findViewById(IdResources.cms_connect_form);
        successView = findViewById(IdResources.wizard_cms_success_message);

        progressView = findViewById(IdResources.login_progress);

        // Get permissions if we are >= 23
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                && (checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED
                || checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED)) {
            // Both permissions are requested together if either is missing; the form works whether
            // or not they are granted.
            requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.ACCESS_FINE_LOCATION}, permissionRequestCode);
        };
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Populate with the server address from settings
        urlField.setText(AppSettings.getServerAddress());
        // Runs on every onStart, so returning to the screen replaces unsaved edits with the stored
        // values.
        keyField.setText(AppSettings.getServerKey());

        // Set cursor to end
        Editable url = urlField.getText();
        // Places the cursor after the last character, e.g. at 10 for a 10-character address, so
        // typing appends.
        Selection.setSelection(url, url.length());

        Editable key = keyField.getText();
        Selection.setSelection(key, key.length());
    }

    @Override
    protected void onStop() {
        // cancel(true) may interrupt the background thread; onCancelled then clears connectTask
        // and restores the form. Any exception from cancelling is ignored so super.onStop always
        // runs.
        try {
            // Make sure any running tasks are also stopped
            if (connectTask != null)
                connectTask.cancel(true);
        }
        catch (Exception ex) {

        }

        super.onStop();
    }

    /**
     * Attempts to connect to the CMS specified by the form.
     * If there are missing fields, the errors are presented
     * and no connection attempt is made.
     */
    public void attemptConnect() {
        // A non-null task means an attempt is already running, so repeated clicks or Enter presses
        // are ignored.
        if (connectTask != null) {
            return;
        }

        // Reset errors.
        urlField.setError(null);
        keyField.setError(null);
        errorText.setText("");

        // Store values at the time of the connection attempt.
        String url = urlField.getText().toString();
        String key = keyField.getText().toString();

        // The key is checked before the URL, so when both are empty focusView ends as urlField and
        // focus goes to the address field.
        boolean cancel = false;
        View focusView = null;

        // Check for key in the form
        if (Strings.isNullOrEmpty(key)) {
            keyField.setError(getString(StringResources.wizard_error_field_required));
            focusView = keyField;
            cancel = true;
        }

        // Check for url in the form
        if (Strings.isNullOrEmpty(url)) {
            urlField.setError(getString(StringResources.wizard_error_field_required));
            focusView = urlField;
            cancel = true;
        }

        if (cancel) {
            // There was an error; don't attempt the connection and focus the first
            // form field with an error.
            focusView.requestFocus();
        } else {
            // Show a progress spinner, and kick off a background task to
            // perform the connection attempt.
            showProgress(true, false);
            connectTask = new ServerConnectTask(url, key);
            connectTask.execute((Void) null);
        }
    }

    /**
     * Shows the progress UI and hides the connection form.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB_MR2)
    public void showProgress(final boolean show, final boolean success) {
        // With show false and success true the progress and form both end GONE while the success
        // message fades in; with both false the form returns to VISIBLE.
        final int finalProgressVisibility = show ? View.VISIBLE : View.GONE;
        final int finalFormVisibility = show || success ? View.GONE : View.VISIBLE;

        // Fade the form, success message and progress spinner in or out.
        int shortAnimTime = getResources().getInteger(android.R.integer.config_shortAnimTime);

        // Visibility changes wait for onAnimationEnd so views fade out before they stop taking up
        // space.
        formView.animate().setDuration(shortAnimTime).alpha(show ? 0 : 1).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                formView.setVisibility(finalFormVisibility);
            }
        });

        successView.animate().setDuration(shortAnimTime).alpha(success ? 1 : 0).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                successView.setVisibility(success ? View.VISIBLE : View.GONE);
            }
        });

        // Made visible before the fade so the spinner can fade in, and set again at the end so it
        // becomes GONE once the fade-out finishes.
        progressView.setVisibility(finalProgressVisibility);
        progressView.animate().setDuration(shortAnimTime).alpha(show ? 1 : 0).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                progressView.setVisibility(finalProgressVisibility);
            }
        });
    }

    /**
     * Checks the CMS address and registers the display in the background.
     */
    private class ServerConnectTask extends AsyncTask<Void, Void, Boolean> {
        /**
         * Written in doInBackground and read in onPostExecute; AsyncTask runs the two in that
         * order.
         */
        private final String serverUrl;
        private final String serverKey;
        private String errorMessage;
        /**
         * Set only when the address check fails; after a registration failure it stays null and
         * setText shows empty text.
         */
        private String errorDetail;

        ServerConnectTask(String url, String key) {
            serverUrl = url;
            serverKey = key;
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            // Audit logging is forced on for the attempt so the recent logs carry detail, and the
            // earlier level is restored on both return paths.
            boolean isAuditLogging = AppSettings.isAuditLogLevel();
            AppSettings.setAuditLogLevel(true);

            // Check the server is correct
            if (!XmdsClient.checkXmdsAvailableAt(getApplicationContext(), serverUrl + "/xmds.php?what")) {
                errorMessage = getString(StringResources.wizard_error_incorrect_url);
                errorDetail = StatusReport.getRecentLogs(getApplicationContext(), 3);
                AppSettings.setAuditLogLevel(isAuditLogging);
                return false;
            }

            // Save the settings
            final SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
            SharedPreferences.Editor editor = settings.edit();
            // The values are saved before registration so the reload below and RegisterTask read
            // the new address and key. apply writes to disk asynchronously, but the in-memory
            // preferences change at once.
            editor.putString("serverAddress", serverUrl);
            editor.putString("serverKey", serverKey);
            editor.apply();

            // Reload the settings
            AppSettings.loadSettings(settings, getApplicationContext(), true);

            // Try to register
            new RegisterTask(getApplicationContext()).register();

            // AppState contains the collection status
            errorMessage = AppState.getCollectStatus();
            AppSettings.setAuditLogLevel(isAuditLogging);

            // Success means the display is enabled, so a CMS that answers but does not enable the
            // display counts as a failure.
            return AppState.getEnabled();
        }

        @Override
        protected void onPostExecute(final Boolean success) {
            // Cleared first so a new attempt can start whichever branch follows.
            connectTask = null;

            if (success) {
                ((TextView)successView).setText(errorMessage);
                errorText.setVisibility(View.INVISIBLE);
            } else {
                errorText.setText(errorDetail);
                errorText.setVisibility(View.VISIBLE);
            }

            showProgress(false, success);

            // The 1500 ms delay leaves the success message on screen before the activity closes or
            // moves on.
            if (success) {
                if (AppSettings.isLicenceProvidedByCms()) {
                    Handler handler = new Handler();
                    handler.postDelayed(finishRunnable, 1500);
                }
                else {
                    Handler handler = new Handler();
                    handler.postDelayed(openLicenceRunnable, 1500);
                }
            } else {
                urlField.setError(errorMessage);
                urlField.requestFocus();
            }
        }

        @Override
        protected void onCancelled() {
            // Called instead of onPostExecute after cancel, so the guard must be cleared here as
            // well.
            connectTask = null;
            showProgress(false, false);
        }
    }
}
