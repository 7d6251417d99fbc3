// Stand-in for the qqtheme AndroidPicker DatePicker: a dialog picking year/month/day (months 1-based) within a range.
package cn.qqtheme.framework.picker;

import android.app.Activity;
import android.app.DatePickerDialog;

import java.util.Calendar;
import java.util.Locale;

public class DatePicker {
    public static final int YEAR_MONTH_DAY = 0;

    public interface OnYearMonthDayPickListener {
        void onDatePicked(String year, String month, String day);
    }

    private final Activity activity;
    private int[] start = {1900, 1, 1};
    private int[] end = {2100, 12, 31};
    private int[] selected;
    private OnYearMonthDayPickListener listener;

    /** Only the year/month/day mode is offered. */
    public DatePicker(Activity activity, int mode) {
        this.activity = activity;
    }

    public void setRangeStart(int year, int month, int day) {
        start = new int[]{year, month, day};
    }

    public void setRangeEnd(int year, int month, int day) {
        end = new int[]{year, month, day};
    }

    public void setSelectedItem(int year, int month, int day) {
        selected = new int[]{year, month, day};
    }

    public void setOnDatePickListener(OnYearMonthDayPickListener listener) {
        this.listener = listener;
    }

    private static long millis(int[] ymd) {
        Calendar c = Calendar.getInstance();
        c.clear();
        c.set(ymd[0], ymd[1] - 1, ymd[2]);
        return c.getTimeInMillis();
    }

    /** Opens on the selected date (held inside the range); confirming reports it as zero-padded strings. */
    public void show() {
        long min = millis(start), max = millis(end);
        long at = selected == null ? max : Math.max(min, Math.min(max, millis(selected)));
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(at);
        // This stub shows the platform DatePickerDialog, unlike the AndroidPicker class, which
        // draws its own wheel-based popup, so the look and layout differ from the library.
        DatePickerDialog dialog = new DatePickerDialog(activity, new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(android.widget.DatePicker view, int year, int month, int day) {
                if (listener != null) {
                    listener.onDatePicked(String.valueOf(year), String.format(Locale.US, "%02d", month + 1),
                            String.format(Locale.US, "%02d", day));
                }
            }
        }, c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
        dialog.getDatePicker().setMinDate(min);
        dialog.getDatePicker().setMaxDate(max);
        dialog.show();
    }
}
