package com.smart.android.smartcolor.canran;

/**
 * Implements Objective-C NSMutableArray
 */
@SuppressWarnings({"UnusedDeclaration", "WeakerAccess"})
public class NSMutableArray<T> extends NSArray<T> {

    // Starts empty; the list lives in the inherited array field.
    public static <U> NSMutableArray<U> array() {
        return new NSMutableArray<>();
    }
    public void addObject(T t)
    {
        array.add(t);
    }
    // Removes only the first element equal to t, if there is one.
    public void removeObject(T t) {
        array.remove(t);
    }
    public void removeAllObjects() {
        array.clear();
    }

    // Result is built from the same backing list field.
    public NSArray<T> copy() {
        return new NSArray<>(array);
    }
}
