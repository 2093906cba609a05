/*
 * Shows an alert dialog with a date picker and a time picker seeded from a DateHolder, and on Save
 * reports the date and then the time to the listener, tagged with the caller's id so one listener
 * can serve several dialogs. The instance is retained across configuration changes, so its fields
 * survive, and onSaveInstanceState writes the current picker values back into the DateHolder so
 * the recreated dialog starts from what was picked. Without a DateHolder the dialog is built with
 * no picker view at all.
 */
package ru.prirelix.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.DatePicker;
import android.widget.TimePicker;
import android.widget.ViewSwitcher;

import ru.prirelix.R;
import ru.prirelix.enu.DateTimePickerType;
import ru.prirelix.util.DateHolder;

public class DateTimePickerDialog extends DialogFragment implements DatePicker.OnDateChangedListener {

    private int id;

    private String title;

    private View view;

    private DatePicker datePicker;

    private TimePicker timePicker;

    private ViewSwitcher viewSwitcher;

    private DateTimePickerType pickerType;

    private DateHolder dateHolder;

    private OnDateTimeSetListener listener;

    /**
     * Empty constructor for framework re-creation; a dialog built this way has no DateHolder,
     * title or listener.
     */
    public DateTimePickerDialog() {
    }

    public DateTimePickerDialog(int id, String title, DateHolder dateHolder, DateTimePickerType pickerType, OnDateTimeSetListener listener) {
        this.dateHolder = dateHolder;
        this.pickerType = pickerType;
        this.id = id;
        this.title = title;
        this.listener = listener;
        setRetainInstance(true);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        LayoutInflater inflater = getActivity().getLayoutInflater();

        builder.setPositiveButton(R.string.save, new DialogInterface.OnClickListener() {
            public void onClick(final DialogInterface dialog, final int which) {
                // With no DateHolder the pickers were never inflated, so Save does nothing.
                // Clearing focus first commits any value still being typed into a picker field
                // before it is read.
                if (datePicker == null) {
                    return;
                }
                datePicker.clearFocus();
                timePicker.clearFocus();
                // The month is passed on as DatePicker's zero-based value, for example 0 for
                // January, matching how DateHolder's month is fed into init.
                listener.onDateSet(id, datePicker, datePicker.getYear(), datePicker.getMonth(), datePicker.getDayOfMonth());
                listener.onTimeSet(id, timePicker, timePicker.getCurrentHour(), timePicker.getCurrentMinute());
            }
        });

        builder.setNegativeButton(R.string.alarmCancel, new DialogInterface.OnClickListener() {
            public void onClick(final DialogInterface dialog, final int which) {
            }
        });

        AlertDialog dialog;

        if (dateHolder == null) {
            dialog = builder.create();
        } else {
            view = inflater.inflate(R.layout.date_time_picker_dialog, null);
            builder.setView(view);
            builder.setTitle(title);

            datePicker = (DatePicker) view.findViewById(R.id.datePicker);
            datePicker.init(dateHolder.getYear(), dateHolder.getMonth(), dateHolder
                    .getDay(), this);

            timePicker = (TimePicker) view.findViewById(R.id.timePicker);
            timePicker.setCurrentHour(dateHolder.getHour());
            timePicker.setCurrentMinute(dateHolder.getMinute());
            timePicker.setIs24HourView(DateFormat.is24HourFormat(view.getContext()));

            viewSwitcher = (ViewSwitcher) view.findViewById(R.id.dateTimePickerVS);
            dialog = builder.create();
        }

        return dialog;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Picker values are copied into the DateHolder object rather than the bundle; because the
        // instance is retained, the next onCreateDialog reads them back from it. The caller's
        // DateHolder is changed too, since it is the same object.
        if (dateHolder == null || datePicker == null) {
            return;
        }
        dateHolder.setYear(datePicker.getYear());
        dateHolder.setMonth(datePicker.getMonth());
        dateHolder.setDay(datePicker.getDayOfMonth());
        dateHolder.setHour(timePicker.getCurrentHour());
        dateHolder.setMinute(timePicker.getCurrentMinute());
    }

    @Override
    public void onDateChanged(DatePicker datePicker, int year, int monthOfYear, int dayOfMonth) {
    }

    @Override
    public void onDestroyView() {
        // For a retained dialog, clearing the dismiss message keeps the view teardown during a
        // configuration change from dismissing the dialog, so it shows again afterwards.
        if (getDialog() != null && getRetainInstance()) {
            getDialog().setDismissMessage(null);
        }
        super.onDestroyView();
    }

    public static interface OnDateTimeSetListener {
        public void onDateSet(int id, DatePicker view, int year, int monthOfYear, int dayOfMonth);

        public void onTimeSet(int id, TimePicker view, int hourOfDay, int minute);
    }
}
