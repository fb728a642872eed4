/*
 * Wraps an ArrayList with count, indexed access and contains lookups. The list constructor and
 * asArrayList share the backing list instead of copying it, so a change made through either shows
 * in both.
 */
package com.smart.android.smartcolor.canran;

import java.util.ArrayList;

class NSArray<T>
{
    protected ArrayList<T> array;

    NSArray(ArrayList<T> list)
    {
        array = list;
    }

    NSArray()
    {
        array = new ArrayList<T>();
    }

    public static NSArray arrayWithObject(Object object)
    {
        ArrayList list = new ArrayList();
        list.add(object);

        return new NSArray(list);
    }

    public int count()
    {
        return array.size();
    }

    public Object objectAtIndex(int index)
    {
        return array.get(index);
    }

    public boolean containsObject(Object object)
    {
        return array.contains(object);
    }

    public ArrayList<T> asArrayList()
    {
        return array;
    }

}
