/*
 * Common contract for survey fields: id, container view, enable switch and current typed result.
 */
package net.jalraro.eorder2.survey.item;

import android.view.ViewGroup;

import net.jalraro.eorder2.data.survey.FieldResult;

public interface FormItem<T>
{
    ViewGroup getFormView();

    int getId();

    void setEnabled( boolean enabled );

    FieldResult<T> getResult();
}
