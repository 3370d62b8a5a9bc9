/*
 * Caches objects lazily by key. On a key's first request, getValue asks the creator for an
 * instance, passing the holder's id, the key and the extra argument; later requests return the
 * stored instance and ignore the extra argument. Because containsKey is checked, a null created
 * value is cached too, and clear makes every key be created again.
 */
package net.jalraro.eorder2.misc;

import java.util.HashMap;

import net.jalraro.eorder2.behavior.Clearable;

public class ObjectsInstancesHolder<KEY, VALUE, ADD> implements Clearable
{
    private final InstanceCreator<KEY, VALUE, ADD> instanceCreator;
    private final HashMap<KEY, VALUE> items = new HashMap<KEY, VALUE>();
    private final int id;

    public ObjectsInstancesHolder(int idForHolding, InstanceCreator<KEY, VALUE, ADD> instanceCreator)
    {
        this.instanceCreator = instanceCreator;
        id = idForHolding;
    }

    @Override
    public void clear()
    {
        items.clear();
    }

    public VALUE getValue(KEY key, ADD add)
    {
        VALUE value;
        if(items.containsKey(key))
        {
            value = items.get(key);
        }
        else
        {
            value = instanceCreator.createNewInstance(id, key, add);
            items.put(key, value);
        }

        return value;
    }

    public interface InstanceCreator<KEY, VALUE, ADD>
    {
        public VALUE createNewInstance(int id, KEY key, ADD add);
    }
}
