/*
 * Growable list built on the inherited array field: objects are added, removed or cleared in
 * place, and copy wraps the current contents in a plain NSArray.
 */
package com.lannolor;

/**
 * Implements Objective-C NSMutableArray
 */
@SuppressWarnings({"UnusedDeclaration", "WeakerAccess"})
public class NSMutableArray extends NSArray {

    public static NSMutableArray array() {
        return new NSMutableArray();
    }
    public void addObject(Object t)
    {
        array.add(t);
    }
    public void removeObject(Object t) {
        array.remove(t);
    }
    public void removeAllObjects() {
        array.clear();
    }

    public NSArray copy() {
        return new NSArray(array);
    }
}
