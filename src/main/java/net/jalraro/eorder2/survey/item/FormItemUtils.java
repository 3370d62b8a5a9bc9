/*
 * Static helpers that apply one step to every item in a collection of form items: index them by
 * id, gather their results by id, or switch them all on or off.
 */
package net.jalraro.eorder2.survey.item;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import net.jalraro.eorder2.data.survey.FieldResult;
import net.jalraro.eorder2.util.Utils;

public class FormItemUtils
{
    public static Map<Integer, FormItem> makeFormItemsMap( Collection<FormItem> items )
    {
        // An empty collection, or whatever else Utils.isCollectionEmpty accepts, yields a new
        // empty map.
        if ( Utils.isCollectionEmpty( items ) )
        {
            return new HashMap<>( 0 );
        }
        else
        {
            Map<Integer, FormItem> map = new HashMap<>( items.size() );

            for ( FormItem formItem : items )
            {
                // Items sharing an id overwrite each other, so the last one in iteration order is
                // kept.
                map.put( formItem.getId(), formItem );
            }

            return map;
        }
    }

    public static Map<Integer, FieldResult> collectDataFromFormItems( Collection<FormItem> formItems )
    {
        // Unlike makeFormItemsMap, size() is called directly; an empty collection gives an empty
        // map, and each item's getResult is called once.
        Map<Integer, FieldResult> data = new HashMap<>( formItems.size() );

        for ( FormItem formItem : formItems )
        {
            data.put( formItem.getId(), formItem.getResult() );
        }

        return data;
    }

    public static void changeEnabledState( Collection<FormItem> formItems, boolean newState )
    {
        for ( FormItem formItem : formItems )
        {
            formItem.setEnabled( newState );
        }
    }
}
