/*
 * Captures the device's position on request and reports it as a SmartLocation result, starting
 * from the default location passed to the constructor. A button click asks the LocationTracker for
 * a single fix and swaps the button for a progress view. The listener stores any non-null fix,
 * then on the UI thread restores the button and shows latitude and longitude. dispose passes
 * cleanup on to the tracker's own dispose.
 */
package net.jalraro.eorder2.survey.item;

import android.app.Activity;
import android.location.Location;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import net.jalraro.eorder2.behavior.Disposable;
import net.jalraro.eorder2.data.survey.FieldResult;
import net.jalraro.eorder2.data.survey.LocationFieldResult;
import net.jalraro.eorder2.entity.data.SmartLocation;
import net.jalraro.eorder2.manager.Location.LocationPickInstructions;
import net.jalraro.eorder2.manager.Location.LocationTracker;

public class CurrentLocationFormItem extends BaseFormItem<SmartLocation> implements View.OnClickListener, Disposable
{
    private final Activity activity;
    private final LocationTracker locationTracker;

    private final Button button;
    private final View progressBar;
    private final TextView coordinatesDisplayView;

    /**
     * Current answer; it begins as defaultLocation, which is stored without a null check, and is
     * replaced by each non-null fix.
     */
    private SmartLocation location;

    private final LocationTracker.OnLocationStateChangedListener onLocationStateChangedListener = new LocationTracker.OnLocationStateChangedListener()
    {
        @Override
        public void onLocationGot( LocationTracker locationTracker, LocationPickInstructions instructions,
                                   final Location location )
        {
            // The stored value is replaced only when location is not null. Otherwise the
            // stored value and the coordinates text keep their old content.
            if ( location != null )
            {
                CurrentLocationFormItem.this.location = new SmartLocation( location );
            }

            // Widget updates go through runOnUiThread so they run on the activity's main thread
            // whatever thread delivers the callback; the button returns and the spinner hides even
            // when location is null.
            activity.runOnUiThread( new Runnable()
            {
                @Override
                public void run()
                {
                    button.setVisibility( View.VISIBLE );
                    progressBar.setVisibility( View.GONE );

                    if ( location != null )
                    {
                        // Reads the stored field rather than the raw fix, showing e.g. "52.1,
                        // 4.3": latitude, a comma and a space, then longitude.
                        coordinatesDisplayView.setText( CurrentLocationFormItem.this.location.getLatitude() + ", " +
                                CurrentLocationFormItem.this.location.getLongitude() );
                    }
                }
            } );
        }
    };

    public CurrentLocationFormItem( Activity activity, int formItemId, ViewGroup parentView,
                                    TextView coordinatesDisplayView, Button button, View progressBar, SmartLocation defaultLocation )
    {
        super( formItemId, parentView );

        this.activity = activity;
        this.coordinatesDisplayView = coordinatesDisplayView;
        this.button = button;
        this.progressBar = progressBar;
        // The tracker is created from the parent view's context, not from the activity argument.
        this.locationTracker = new LocationTracker( parentView.getContext() );
        this.button.setOnClickListener( this );

        this.location = defaultLocation;
    }

    @Override
    public void setEnabled( boolean enabled )
    {
        super.setEnabled( enabled );

        this.button.setEnabled( enabled );
    }

    @Override
    public FieldResult<SmartLocation> getResult()
    {
        return new LocationFieldResult( this.location );
    }

    @Override
    public void onClick( View v )
    {
        // Each click builds new instructions asking for one fix only; the wait, accuracy and
        // request id values are passed to the tracker as written.
        LocationPickInstructions locationPickInstructions = new LocationPickInstructions();
        locationPickInstructions.singleLocation = true;
        locationPickInstructions.maxTimeToWait = 120000;
        locationPickInstructions.accuracy = 15;
        locationPickInstructions.requestId = "loc_for_survey";

        this.locationTracker.listenForLocations( locationPickInstructions, this.onLocationStateChangedListener );

        this.button.setVisibility( View.GONE );
        this.progressBar.setVisibility( View.VISIBLE );
    }

    @Override
    public void dispose()
    {
        this.locationTracker.dispose();
    }
}
