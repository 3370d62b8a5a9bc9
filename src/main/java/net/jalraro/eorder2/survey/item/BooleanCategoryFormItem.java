/*
 * Presents a yes/no question as two radio buttons and reports a three-state answer: true, false,
 * or null when neither is chosen. The constructor registers this item as click listener on both
 * buttons, and onClick clears the other button so only the tapped one stays checked.
 * setCheckedState and setEnabled drive both buttons from code.
 */
package net.jalraro.eorder2.survey.item;

import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.TextView;

import net.jalraro.eorder2.data.survey.BasicFieldResult;
import net.jalraro.eorder2.data.survey.FieldResult;

public class BooleanCategoryFormItem extends SmartFormItem<Boolean> implements View.OnClickListener
{
    private RadioButton positiveBtn;
    private RadioButton negativeBtn;

    public BooleanCategoryFormItem( int formItemId, ViewGroup parentView,
                                    TextView formItemTitle, RadioButton positiveBtn,
                                    RadioButton negativeBtn )
    {
        super( formItemId, parentView, formItemTitle );

        this.positiveBtn = positiveBtn;
        this.negativeBtn = negativeBtn;

        this.registerListeners();
    }

    /**
     * A null state clears both buttons, which getResult then reports as null; otherwise exactly
     * one button ends up checked.
     */
    public void setCheckedState( Boolean checkedState )
    {
        if ( checkedState == null )
        {
            this.negativeBtn.setChecked( false );
            this.positiveBtn.setChecked( false );
        }
        else
        {
            this.positiveBtn.setChecked( checkedState );
            this.negativeBtn.setChecked( !checkedState );
        }
    }

    @Override
    public void setEnabled( boolean enabled )
    {
        super.setEnabled( enabled );

        this.negativeBtn.setEnabled( enabled );
        this.positiveBtn.setEnabled( enabled );
    }

    @Override
    public void onClick( View v )
    {
        // Any view other than positiveBtn takes the else branch and clears positiveBtn.
        if ( v.equals( this.positiveBtn ) )
        {
            this.negativeBtn.setChecked( false );
        }
        else
        {
            this.positiveBtn.setChecked( false );
        }
    }

    private void registerListeners()
    {
        this.positiveBtn.setOnClickListener( this );
        this.negativeBtn.setOnClickListener( this );
    }

    @Override
    public FieldResult<Boolean> getResult()
    {
        return new BasicFieldResult<>( this.getCurrentValue() );
    }

    private Boolean getCurrentValue()
    {
        // If both buttons were checked at once, positive wins and the result is true.
        if ( this.positiveBtn.isChecked() || this.negativeBtn.isChecked() )
        {
            return this.positiveBtn.isChecked();
        }
        else
        {
            return null;
        }
    }
}
