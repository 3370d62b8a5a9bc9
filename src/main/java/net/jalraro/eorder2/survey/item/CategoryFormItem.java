/*
 * Builds a single-choice field from any number of radio buttons and reports the label of the
 * chosen one. The constructor copies the buttons into its own list and listens for checked changes
 * on each. When one becomes checked the others are unchecked, and getResult reads the text of the
 * first checked button in list order.
 */
package net.jalraro.eorder2.survey.item;

import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import net.jalraro.eorder2.data.survey.BasicFieldResult;
import net.jalraro.eorder2.data.survey.FieldResult;

public class CategoryFormItem extends SmartFormItem<String> implements CompoundButton.OnCheckedChangeListener
{
    /**
     * Copy of the buttons given to the constructor; later changes to the caller's collection are
     * not seen here.
     */
    private final List<RadioButton> radioButtons = new ArrayList<>();

    public CategoryFormItem( int formItemId, ViewGroup parentView,
                             TextView formItemTitle, Collection<RadioButton> radioButtons )
    {
        super( formItemId, parentView, formItemTitle );

        this.radioButtons.addAll( radioButtons );

        this.registerListeners();
    }

    @Override
    public FieldResult<String> getResult()
    {
        return new BasicFieldResult<>( this.getCheckedCategory() );
    }

    @Override
    public void setEnabled( boolean enabled )
    {
        super.setEnabled( enabled );

        for ( RadioButton radioButton : radioButtons )
        {
            radioButton.setEnabled( enabled );
        }

    }

    @Override
    public void onCheckedChanged( CompoundButton buttonView, boolean isChecked )
    {
        // Unchecking another button below fires this listener again with isChecked false;
        // returning here ends that nested call without further work.
        if ( !isChecked )
        {
            return;
        }

        for ( RadioButton radioButton : this.radioButtons )
        {
            if ( !buttonView.equals( radioButton ) )
            {
                if ( radioButton.isChecked() )
                {
                    radioButton.setChecked( false );
                }
            }
        }
    }

    private void registerListeners()
    {
        for ( RadioButton radioButton : this.radioButtons )
        {
            radioButton.setOnCheckedChangeListener( this );
        }
    }

    private String getCheckedCategory()
    {
        RadioButton checked = this.getCheckedRadioButton();

        if ( checked == null )
        {
            return null;
        }
        else
        {
            // The result is the visible label, e.g. a button showing "Other" yields "Other", so
            // two buttons with the same text give the same answer.
            return checked.getText().toString();
        }

    }

    private RadioButton getCheckedRadioButton()
    {
        for ( RadioButton radioButton : this.radioButtons )
        {
            if ( radioButton.isChecked() )
            {
                return radioButton;
            }
        }

        return null;
    }
}
