/*
 * Wraps an AutoCompleteTextView as a survey field whose result is its current text, with an empty
 * entry reported as null.
 */
package net.jalraro.eorder2.survey.item;

import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;

import net.jalraro.eorder2.data.survey.BasicFieldResult;
import net.jalraro.eorder2.data.survey.FieldResult;

public class AutoCompleteTextViewFormItem extends BaseFormItem<String>
{
    private final AutoCompleteTextView autoCompleteTextView;

    public AutoCompleteTextViewFormItem( int formItemId, ViewGroup parentView, AutoCompleteTextView autoCompleteTextView )
    {
        super( formItemId, parentView );
        this.autoCompleteTextView = autoCompleteTextView;
    }

    public AutoCompleteTextView getAutoCompleteTextView()
    {
        return autoCompleteTextView;
    }

    @Override
    public FieldResult<String> getResult()
    {
        // A new result is built from the live text on every call, so it reflects any typing since
        // the last call.
        return new BasicFieldResult<>( this.getValue() );
    }

    /**
     * Only a zero-length text maps to null; whitespace such as " " is returned unchanged and
     * counts as an answer.
     */
    private String getValue()
    {
        String autoCompleteString = this.autoCompleteTextView.getText().toString();

        if ( autoCompleteString.isEmpty() )
        {
            return null;
        }
        else
        {
            return autoCompleteString;
        }
    }
}
