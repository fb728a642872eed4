// Stand-in for the BlueRadios BRSP library's callback (serial port over BLE): notices from a Brsp link.
package com.brsp;

/** Each notice comes on the link's own thread, never the main thread. */
public abstract class BrspCallback {
    public void onConnectionStateChanged(Brsp brsp) {
    }

    public void onBrspModeChanged(Brsp brsp) {
    }

    public void onBrspStateChanged(Brsp brsp) {
    }

    public void onSendingStateChanged(Brsp brsp) {
    }

    public void onDataReceived(Brsp brsp) {
    }

    public void onError(Brsp brsp, Exception exception) {
    }
}
