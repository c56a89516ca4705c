/*
 * Preference that lets the user pick a time of day in a dialog and stores it as an "HH:mm" string.
 * The calendar field holds the current choice. onSetInitialValue fills it from the stored value or
 * the default, and onBindDialogView copies it into a freshly created TimePicker. A positive close
 * copies the picker back, persists the string and refreshes the summary, which shows the time in
 * the locale's time format.
 */
package uk.org.galrivio.preferences;

import android.content.Context;
import android.content.res.TypedArray;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TimePicker;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;

import uk.org.galrivio.player.AppResources.StringResources;

/**
 * Set the preference as a time
 */
public class TimePreference extends DialogPreference {
    /**
     * Only the hour and minute matter; the date part is whatever day the value was parsed or set
     * on.
     */
    private Calendar calendar;
    private TimePicker picker = null;

    public TimePreference(Context context) {
        this(context, null);
    }

    public TimePreference(Context ctxt, AttributeSet attrs) {
        super(ctxt, attrs);
        setPositiveButtonText(StringResources.prefs_set);
        setNegativeButtonText(StringResources.prefs_cancel);

        calendar = new GregorianCalendar();
    }

    @Override
    protected View onCreateDialogView() {
        // A new picker is made each time the dialog opens, and onBindDialogView fills it from
        // calendar right after.
        picker = new TimePicker(getContext());
        return(picker);
    }

    @Override
    protected void onBindDialogView(View v) {
        super.onBindDialogView(v);
        picker.setCurrentHour(calendar.get(Calendar.HOUR_OF_DAY));
        picker.setCurrentMinute(calendar.get(Calendar.MINUTE));
    }

    @Override
    protected void onDialogClosed(boolean positiveResult) {
        super.onDialogClosed(positiveResult);
        if (positiveResult) {
            calendar.set(Calendar.HOUR_OF_DAY, picker.getCurrentHour());
            calendar.set(Calendar.MINUTE, picker.getCurrentMinute());
            calendar.set(Calendar.SECOND, 0);
            // Refreshes the shown summary from the updated calendar before the value is offered to
            // the change listener.
            setSummary(getSummary());
            // Stored as "HH:mm", the form AppSettings reads the update window in.
            String time = String.format(Locale.US, "%02d:%02d", calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE));
            // Persists only if the change listener accepts the new string.
            if (callChangeListener(time)) {
                persistString(time);
                notifyChanged();
            }
        }
    }

    @Override
    protected Object onGetDefaultValue(TypedArray a, int index) {
        // The default from XML is read as a string and must parse as "HH:mm".
        return(a.getString(index));
    }

    @Override
    protected void onSetInitialValue(boolean restore, Object defaultValue) {
        if (restore) {
            if (defaultValue==null) {
                long time = System.currentTimeMillis();
                // A value stored as a long is taken as epoch milliseconds; one stored as a string
                // raises ClassCastException and is parsed below instead.
                try {
                    time = getPersistedLong(time);
                } catch (ClassCastException e) {
                    // The fallback string is the milliseconds written as digits with no colon, so
                    // parseTime rejects it and the catch falls back to the current time.
                    String timeString = getPreferenceManager().getSharedPreferences().getString(getKey(), "" + time);
                    try {
                        time = parseTime(timeString);
                    } catch (NumberFormatException n) {
                        time = System.currentTimeMillis();
                    }
                }
                calendar.setTimeInMillis(time);
            } else {
                // Here the persisted or default string is parsed without a catch, so a value
                // lacking an hour and minute throws NumberFormatException out of this method.
                calendar.setTimeInMillis(parseTime(getPersistedString((String) defaultValue)));
            }
        } else {
            if (defaultValue==null) {
                calendar.setTimeInMillis(System.currentTimeMillis());
            } else {
                calendar.setTimeInMillis(parseTime((String) defaultValue));
            }
        }
        setSummary(getSummary());
    }

    /**
     * Today at the hour and minute of an "HH:mm" value; a value without them throws
     * NumberFormatException.
     */
    private static long parseTime(String time) {
        // The appended colon guarantees at least two parts, so a bare value fails with
        // NumberFormatException rather than an index error: "07:30" splits into 07, 30 and an
        // empty part, while "7" gives 7 and an empty minute that fails to parse.
        String[] parts = (time + ":").split(":", -1);
        Calendar today = new GregorianCalendar();
        today.set(Calendar.HOUR_OF_DAY, Integer.parseInt(parts[0]));
        today.set(Calendar.MINUTE, Integer.parseInt(parts[1]));
        today.set(Calendar.SECOND, 0);
        return today.getTimeInMillis();
    }

    @Override
    public CharSequence getSummary() {
        // Guards any call made before the constructor has assigned calendar, returning no summary.
        if (calendar==null) {
            return(null);
        }
        return(DateFormat.getTimeInstance().format(new Date(calendar.getTimeInMillis())));
    }

}
