/*
 * Keeps a fixed set of views acting like radio buttons, where the selected one is the only
 * activated view. Each view gets this object as its click listener. On a click, an optional
 * SelectionListener may veto the change before activation moves to the clicked view. selectOption
 * changes the selection from code, and getSelectedIndex reads it back by scanning the activation
 * flags, so no separate index is stored.
 */
package com.obnomex.uilib;

import android.view.View;

public class ExclusiveSwitchGroup implements View.OnClickListener
{
    public interface SelectionListener
    {
        /**
         * Called when an option is selected.
         *
         * @param group       instance
         * @param option      the index of the option being selected
         * @param current     index of the previously selected option
         * @return true to allow the selection
         */
        boolean onSelectionChanging(ExclusiveSwitchGroup group, int option, int current);
    }


    protected SelectionListener listener;
    /**
     * When false, a click on the already selected option does not ask the listener, and the
     * activation stays as it is.
     */
    protected boolean allowReselect = false;
    protected View[] options;

    public ExclusiveSwitchGroup(int selected, View... optionView)
    {
        // The views are copied into a new array, so later changes to the caller's varargs array do
        // not affect the group. An out-of-range selected index leaves every option deactivated.
        options = new View[optionView.length];
        for (int i = 0; i < optionView.length; i++)
        {
            options[i] = optionView[i];
            // The null check runs after the slot is filled, so the views before a null one already
            // carry this listener when the exception is thrown.
            if (optionView[i] == null)
                throw new IllegalArgumentException("SwitchExcl: optionView["+i+"] is NULL!");
            options[i].setOnClickListener(this);
            options[i].setActivated(i == selected);
        }
    }

    public int getSelectedIndex()
    {
        // Returns the first activated option, or -1 when none is activated, for example after an
        // out-of-range constructor index.
        for (int i = 0; i < options.length; i++)
        {
            if (options[i].isActivated())
                return i;
        }
        return -1;
    }

    public void setListener(SelectionListener listener)
    {
        this.listener = listener;
    }

    public void selectOption(int idx, boolean generateAction)
    {
        // Activation moves before the listener is told, and the listener's return value is
        // ignored, so it cannot veto a change made from code.
        int current = getSelectedIndex();
        for (int i = 0; i < options.length; i++)
            options[i].setActivated(i == idx);

        if (generateAction)
        {
            if (listener != null)
                listener.onSelectionChanging(this, idx, current);
        }
    }

    @Override
    public void onClick(View v)
    {
        int clickedIdx = -1;
        int current = -1;

        for (int i = 0; i < options.length; i++)
        {
            if (options[i] == v)
                clickedIdx = i;
            if (options[i].isActivated())
                current = i;
        }

        try
        {
            // allow to change selection, if the listener returns true
            // if no listener registered, allow changes anyway.
            if (listener != null && (clickedIdx != current || allowReselect) ? listener.onSelectionChanging(this, clickedIdx, current) : true)
            {
                for (int i = 0; i < options.length; i++)
                    options[i].setActivated(i == clickedIdx);
            }
        }
        catch (Throwable t)
        {
            t.printStackTrace();
        }
    }
}
