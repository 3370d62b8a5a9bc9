/*
 * Lets the user pick a date from a Caldroid calendar dialog and reports the picked date, or the
 * constructor's default if nothing was picked. A click on the button opens a new dialog with weeks
 * starting on Monday and the current date preselected. Choosing a day stores it, writes its
 * DateUtils ISO text into the text view and closes the dialog. dispose closes the most recently
 * opened dialog, if any.
 */
package net.jalraro.eorder2.survey.item;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.util.Date;

import net.jalraro.eorder2.behavior.Disposable;
import net.jalraro.eorder2.data.survey.BasicFieldResult;
import net.jalraro.eorder2.data.survey.FieldResult;
import net.jalraro.eorder2.fragment.CaldroidFragmentWithouTitle;
import net.jalraro.eorder2.ui.widget.caldroid.CaldroidFragment;
import net.jalraro.eorder2.ui.widget.caldroid.CaldroidListener;
import net.jalraro.eorder2.util.DateUtils;

public class DateFormItem extends SmartFormItem<Date> implements View.OnClickListener, Disposable
{
    private final Button pickDateBtn;
    private final TextView dateTextView;
    private final AppCompatActivity activity;
    /**
     * Starts as defaultDate and changes only on a selection in the calendar; the text view is
     * written only at that point, not at construction.
     */
    private Date pickedDate;
    private CaldroidFragmentWithouTitle caldroidCalendar;

    public DateFormItem( int formItemId, AppCompatActivity activity, ViewGroup parentView, Date defaultDate,
                         TextView formItemTitle, TextView dateTextView, Button pickDateBtn )
    {
        super( formItemId, parentView, formItemTitle );

        this.activity = activity;
        this.dateTextView = dateTextView;
        this.pickDateBtn = pickDateBtn;
        this.pickedDate = defaultDate;

        this.registerListeners();
    }

    @Override
    public FieldResult<Date> getResult()
    {
        return new BasicFieldResult<>( this.pickedDate );
    }

    @Override
    public void setEnabled( boolean enabled )
    {
        super.setEnabled( enabled );

        this.pickDateBtn.setEnabled( enabled );
    }

    @Override
    public void onClick( View v )
    {
        // A fresh fragment is made on each click and replaces this field, so dispose can reach
        // only the latest one.
        this.caldroidCalendar = new CaldroidFragmentWithouTitle();

        this.caldroidCalendar.setCaldroidListener( new CaldroidListener()
        {
            @Override
            public void onSelectDate( Date date, View view )
            {
                DateFormItem.this.pickedDate = date;
                DateFormItem.this.dateTextView.setText( DateUtils.getNewIsoDateFormat().format( date ) );

                DateFormItem.this.caldroidCalendar.dismiss();
            }
        } );

        Bundle calendarExtras = new Bundle();
        calendarExtras.putInt( "startDayOfWeek", CaldroidFragment.MONDAY );
        this.caldroidCalendar.setArguments( calendarExtras );

        if ( this.pickedDate != null )
        {
            // The same date is passed as start and end, marking a single day.
            this.caldroidCalendar.setSelectedDates( this.pickedDate, this.pickedDate );
        }

        this.caldroidCalendar.show( this.activity.getSupportFragmentManager(), "date_picker_dialog" );
    }

    @Override
    public void dispose()
    {
        if ( this.caldroidCalendar != null )
        {
            this.caldroidCalendar.dismiss();
        }
    }

    private void registerListeners()
    {
        this.pickDateBtn.setOnClickListener( this );
    }
}
