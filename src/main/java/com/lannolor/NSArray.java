/*
 * Thin list wrapper with count, index lookup and membership test. The ArrayList constructor and
 * asArrayList share the underlying list rather than copying it, so changes through either side
 * show in both.
 */
package com.lannolor;

import java.util.ArrayList;

// class NSArray
// mimics iOS NSArray in a limited way.
// internally based on ArrayList
class NSArray{
    protected ArrayList<Object> array;

    NSArray(ArrayList fromWhat) {
        array = fromWhat;
    }


    NSArray(){
        array = new ArrayList<>();
    }

    public static NSArray arrayWithObject(Object something)
    {
        ArrayList a = new ArrayList();
        a.add(something);
        return new NSArray(a);
    }

    public int count() {
        return array.size();
    }

    public Object objectAtIndex(int idx)
    {
        return array.get(idx);
    }

    public boolean containsObject(Object comp)
    {
        return array.contains(comp);
    }

    public ArrayList<?> asArrayList()
    {
        return array;
    }
}
