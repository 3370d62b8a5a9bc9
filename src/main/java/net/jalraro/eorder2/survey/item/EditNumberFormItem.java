/*
 * Reads a numeric answer from an EditText as a BigDecimal, giving null when the field is empty or
 * its text does not parse.
 */
package net.jalraro.eorder2.survey.item;

import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import java.math.BigDecimal;

import net.jalraro.eorder2.data.survey.BasicFieldResult;
import net.jalraro.eorder2.data.survey.FieldResult;
import net.jalraro.eorder2.util.Utils;

public class EditNumberFormItem extends SmartFormItem<BigDecimal>
{
    /**
     * Shared with the caller, which owns the widget; this item only reads its text and toggles it
     * in setEnabled.
     */
    private EditText editText;

    public EditNumberFormItem( int formItemId, ViewGroup parentView, TextView formItemTitle, EditText editText )
    {
        super( formItemId, parentView, formItemTitle );

        this.editText = editText;
    }

    @Override
    public FieldResult<BigDecimal> getResult()
    {
        return new BasicFieldResult<>( this.getCurrentValue() );
    }

    @Override
    public void setEnabled( boolean enabled )
    {
        super.setEnabled( enabled );

        this.editText.setEnabled( enabled );
    }

    private BigDecimal getCurrentValue()
    {
        if ( Utils.isStringEmpty( this.editText.getText().toString() ) )
        {
            return null;
        }
        else
        {
            // Parsing follows BigDecimal string syntax: "12.50" gives 12.50 with scale 2, while
            // "1,5" or " 3" throws and becomes null, the same result as an empty field.
            try
            {
                return new BigDecimal( this.editText.getText().toString() );
            }
            catch ( NumberFormatException ex )
            {
                return null;
            }
        }
    }
}
