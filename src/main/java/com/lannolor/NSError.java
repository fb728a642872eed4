package com.lannolor;

/**
 * Implements Objective-C NSError
 */

class NSError {
    /**
     * Null means no error was recorded.
     */
    public Exception exception = null;
}
