/*
 * Wraps an EditText as a free-text survey field, returning its text or null when
 * Utils.isStringEmpty judges it empty, and toggling the widget along with the enabled flag.
 */
package net.jalraro.eorder2.survey.item;

import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import net.jalraro.eorder2.data.survey.BasicFieldResult;
import net.jalraro.eorder2.data.survey.FieldResult;
import net.jalraro.eorder2.util.Utils;

public class EditTextFormItem extends SmartFormItem<String>
{
    private EditText editText;

    public EditTextFormItem( int formItemId, ViewGroup parentView, TextView formItemTitle, EditText editText )
    {
        super( formItemId, parentView, formItemTitle );

        this.editText = editText;
    }

    /**
     * Exposes the widget itself, so callers can change its text or listeners outside this item.
     */
    public EditText getEditText()
    {
        return this.editText;
    }

    @Override
    public FieldResult<String> getResult()
    {
        return new BasicFieldResult<>( this.getCurrentValue() );
    }

    @Override
    public void setEnabled( boolean enabled )
    {
        super.setEnabled( enabled );

        this.editText.setEnabled( enabled );
    }

    @Override
    public boolean isEnabled()
    {
        return super.isEnabled();
    }

    private String getCurrentValue()
    {
        // Whatever isStringEmpty does not treat as empty is returned unchanged, without trimming.
        if ( Utils.isStringEmpty( this.editText.getText().toString() ) )
        {
            return null;
        }
        else
        {
            return this.editText.getText().toString();
        }
    }
}
