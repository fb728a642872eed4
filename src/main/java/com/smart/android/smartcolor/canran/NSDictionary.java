package com.smart.android.smartcolor.canran;

/**
 * TODO implement
 */
@SuppressWarnings({"UnusedDeclaration", "WeakerAccess"})
class NSDictionary {
}
