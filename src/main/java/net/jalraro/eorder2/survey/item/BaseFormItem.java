/*
 * Holds the id, container view and enabled flag that the form items share; subclasses override
 * setEnabled to toggle their widgets and call this version to keep the flag in step.
 */
package net.jalraro.eorder2.survey.item;

import android.view.ViewGroup;

public abstract class BaseFormItem<T> implements FormItem<T>
{
    private int formItemId;
    private ViewGroup parentView;
    /**
     * Starts true, so a new item reports enabled until setEnabled(false) is called.
     */
    protected boolean enabled = true;

    public BaseFormItem( int formItemId, ViewGroup parentView )
    {
        this.formItemId = formItemId;
        this.parentView = parentView;
    }

    @Override
    public int getId()
    {
        return this.formItemId;
    }

    @Override
    public ViewGroup getFormView()
    {
        return this.parentView;
    }

    public boolean isEnabled()
    {
        return enabled;
    }

    @Override
    public void setEnabled( boolean enabled )
    {
        this.enabled = enabled;
    }
}
