package com.lannolor;

/**
 * TODO implement
 */
@SuppressWarnings({"UnusedDeclaration", "WeakerAccess"})
class NSDictionary {
}
