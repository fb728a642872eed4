/*
 * Declares an empty, final class with no members or behaviour.
 */
package com.smart.android.smartcolor.activity;

public final /* synthetic */ class VRRoomConfigActivity$$ExternalSyntheticBackport0 {
}
