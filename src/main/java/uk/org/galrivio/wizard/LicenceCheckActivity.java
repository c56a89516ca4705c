/*
 * Lets the user enter an email address and check whether the player is licensed. onCreate fills
 * the field from the stored settings and locks it when the CMS supplies the licence. It also shows
 * the current licence state. submitForm validates the field and starts LicenceSubmitTask, which
 * saves the email and reloads settings. The task then tries a remote check, falling back to a
 * local check, and records the outcome. showState switches between form, progress and success
 * views. A pass closes the screen after 1.5 seconds, and a failure puts an error on the email
 * field.
 */
package uk.org.galrivio.wizard;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.Selection;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.google.common.base.Strings;

import uk.org.galrivio.log.LogEntry;
import uk.org.galrivio.player.AppResources;
import uk.org.galrivio.xmds.AppSettings;
import uk.org.galrivio.xmds.AppState;
import uk.org.galrivio.xmds.LicenceChecker;
import uk.org.galrivio.xmds.XmdsTaskManager;

public class LicenceCheckActivity extends Activity
{
    // UI references.
    private EditText emailField;
    /**
     * These three views are switched by showState; at most one is meant to end up visible.
     */
    private View formView;
    private View successView;
    private View progressView;
    /**
     * Non-null while a check is running; submitForm uses it to refuse a second submit, and both
     * onPostExecute and onCancelled clear it.
     */
    private LicenceSubmitTask submitTask = null;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(AppResources.LayoutResources.activity_licence_check);

        // Set up the email field.
        emailField = (EditText) findViewById(AppResources.IdResources.wizard_cms_url);
        emailField.setText(AppSettings.getEmailAddress());

        // Is this provided by the CMS?
        if (AppSettings.isLicenceProvidedByCms())
        {
            // The field is disabled but submit stays active, so the stored CMS-provided email can
            // still be checked.
            emailField.setEnabled(false);
        }
        else
        {
            findViewById(AppResources.IdResources.wizard_licence_email_in_cms).setVisibility(View.GONE);

            Editable etext = emailField.getText();
            // Places the cursor after the pre-filled text so the user can keep typing at its end.
            Selection.setSelection(etext, etext.length());
        }

        TextView currentState = (TextView) findViewById(AppResources.IdResources.wizard_licence_existing_info);

        // What is the current state for the Licence.
        String currentStateMessage = "";
        if (AppState.isLicensed(getApplicationContext()))
        {
            if (AppState.getLicenceType().equals("trial"))
            {
                // For a trial the days left are formatted into the message; otherwise one fixed
                // licensed message is used.
                int trialDaysLeft = AppState.getTrialDaysLeft(getApplicationContext());

                currentStateMessage = String.format(
                        getApplicationContext().getString(AppResources.StringResources.licence_dialog_currentstate_trial),
                        trialDaysLeft);
            }
            else
            {
                currentStateMessage = getApplication().getString(AppResources.StringResources.licence_dialog_currentstate_licenced);
            }

            currentState.setVisibility(View.VISIBLE);
        }
        else
        {
            currentStateMessage = getApplication().getString(AppResources.StringResources.licence_dialog_currentstate_not_licenced);
            // The not-licensed text is set but the view is hidden, so the user sees it only if
            // something else makes the view visible.
            currentState.setVisibility(View.GONE);
        }

        currentState.setText(currentStateMessage);

        Button mIdRemoveLicenceButton = (Button) findViewById(AppResources.IdResources.wizard_licence_button);
        mIdRemoveLicenceButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                submitForm();
            }
        });

        Button mIdRemoveLicenceSkipButton = (Button) findViewById(AppResources.IdResources.wizard_licence_skip);
        mIdRemoveLicenceSkipButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                finish();
            }
        });

        formView = findViewById(AppResources.IdResources.cms_connect_form);
        successView = findViewById(AppResources.IdResources.wizard_licence_success_message);
        progressView = findViewById(AppResources.IdResources.login_progress);
    }

    public void submitForm()
    {
        // Already executing?
        if (submitTask != null)
            return;

        // Reset errors.
        emailField.setError(null);

        // Store values at the time of the submit attempt.
        String email = emailField.getText().toString();

        boolean cancel = false;
        View focusView = null;

        // Check an email address has been entered.
        if (Strings.isNullOrEmpty(email))
        {
            emailField.setError(getString(AppResources.StringResources.wizard_error_field_required));
            focusView = emailField;
            cancel = true;
        }

        if (cancel)
        {
            // There was an error; don't attempt submit, focus the first form field with an error.
            focusView.requestFocus();
        }
        else
        {
            // Show the progress state
            showState(true, false);

            submitTask = new LicenceSubmitTask(email);
            submitTask.execute((Void) null);
        }
    }

    /**
     * Shows and hides different states the screen has (form, success and progress).
     *
     * @param inProgress The progress state
     * @param wasSuccessful If the request was successful
     */
    public void showState(final boolean inProgress, final boolean wasSuccessful)
    {
        int shortAnimTime = getResources().getInteger(android.R.integer.config_shortAnimTime);

        // Worked cases: (true,false) fades the form out and shows progress; (false,true) hides
        // form and progress and fades success in; (false,false) brings the form back and hides the
        // other two.
        final int formVisibility = (!wasSuccessful && !inProgress) ? View.VISIBLE : View.GONE;
        final int progressVisibility = (inProgress) ? View.VISIBLE : View.GONE;

        formView.animate()
                .setDuration(shortAnimTime)
                .alpha(inProgress ? 0 : 1)
                .setListener(new AnimatorListenerAdapter()
                {
                    @Override
                    public void onAnimationEnd(Animator animation)
                    {
                        formView.setVisibility(formVisibility);
                    }
                });

        successView.animate()
                .setDuration(shortAnimTime)
                .alpha(wasSuccessful ? 1 : 0)
                .setListener(new AnimatorListenerAdapter()
                {
                    @Override
                    public void onAnimationEnd(Animator animation)
                    {
                        successView.setVisibility(wasSuccessful ? View.VISIBLE : View.GONE);
                    }
                });

        // Progress is made visible before its fade so it can be seen fading in; the end listener
        // then applies GONE after a fade-out.
        progressView.setVisibility(progressVisibility);
        progressView.animate()
                .setDuration(shortAnimTime)
                .alpha(inProgress ? 1 : 0)
                .setListener(new AnimatorListenerAdapter()
                {
                    @Override
                    public void onAnimationEnd(Animator animation)
                    {
                        progressView.setVisibility(progressVisibility);
                    }
                });
    }

    /**
     * Stores the email address and checks the licence.
     */
    public class LicenceSubmitTask extends AsyncTask<Void, Void, Boolean>
    {
        private String errorMessage;
        private final String email;

        LicenceSubmitTask(String email)
        {
            this.email = email;
        }

        @Override
        protected Boolean doInBackground(Void... params)
        {
            // Update the shared preferences
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
            SharedPreferences.Editor editor = prefs.edit();
            // The email is saved and settings reloaded before either check, so both checks run
            // against the new address.
            editor.putString("emailAddress", email);
            editor.apply();

            // Reload the settings
            AppSettings.loadSettings(prefs, getApplicationContext(), true);

            // Check the licence
            boolean remoteResult = false;
            boolean localResult = false;
            try
            {
                // The remote check goes first; an exception is logged and treated as a failed
                // check rather than ending the task.
                remoteResult = LicenceChecker.checkRemoteLicence(getApplicationContext());
            }
            catch (Exception e)
            {
                XmdsTaskManager.submitLogEvent(new LogEntry(getApplicationContext(), LogEntry.TYPE_GENERAL, "LicenceCheck - Remote", e.getMessage()));
            }

            if (!remoteResult)
            {
                try
                {
                    localResult = LicenceChecker.checkLocalLicence(getApplicationContext());
                }
                catch (Exception e)
                {
                    XmdsTaskManager.submitLogEvent(new LogEntry(getApplicationContext(), LogEntry.TYPE_GENERAL, "LicenceCheck - Local", e.getMessage()));
                }
            }
            else
            {
                // A remote pass skips the local check, so the single result stored below is true
                // whenever either check passed.
                localResult = true;
            }

            // Update the current state
            AppState.setLicensed(getApplicationContext(), localResult);

            // Set the error message on failure
            if (!localResult)
            {
                // The failure text depends on the current licence type: the trial message for
                // "trial", the post-trial message for any other type.
                if (AppState.getLicenceType().equals("trial"))
                    errorMessage = getString(AppResources.StringResources.licence_dialog_failed_trial);
                else
                    errorMessage = getString(AppResources.StringResources.licence_dialog_failed_post_trial);
            }

            return localResult;
        }

        @Override
        protected void onPostExecute(Boolean success)
        {
            // Cleared first so that a new submit is allowed as soon as the result is shown.
            submitTask = null;

            // Update the state
            showState(false, success);

            if (success)
            {
                // Finish this activity in 1.5 seconds
                new Handler().postDelayed(finishRunnable, 1500);
            }
            else
            {
                // On failure the form is shown again with the task's message on the email field.
                emailField.setError(errorMessage);
                emailField.requestFocus();
            }
        }

        @Override
        protected void onCancelled()
        {
            submitTask = null;
            showState(false, false);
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
}
