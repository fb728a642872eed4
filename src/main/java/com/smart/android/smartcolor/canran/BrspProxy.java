/*
 * Wraps a Brsp object to offer connect, mode and byte read/write operations on one peripheral.
 * Events from the Brsp object arrive in brspCallback and are each moved onto the UI thread. From
 * there they become calls on the central manager (link up or down) or on the delegate (open state,
 * sending, data, mode, errors). The connectionState field remembers the last forwarded link state,
 * so only real connect and disconnect transitions are passed on. When needsConnectionFix is set,
 * the open event starts a sequence: switch to remote command mode, wait for sending to finish,
 * return to data mode, and only then report the channel open.
 */
package com.smart.android.smartcolor.canran;

import android.bluetooth.BluetoothDevice;
import android.util.Log;

/**
 * This class implements a BRSPMode-style connection to a remote peripheral via
 * the Android Bluetooth SDK
 */

class BrspProxy
{
    /**
     * Mode values written through changeBrspMode and read back through brspMode.
     */
    public static final int BrspModeIdle = 0;
    public static final int BrspModeData = 1;
    public static final int BrspModeRemoteCommand = 2;
    public static final int BrspModeFirmwareUpdate = 4;


    /**
     * Delegate interface for BrspProxy events
     */
    interface BrspProxyDelegate
    {
        public void brspOpenStatusChanged(BrspProxy proxy, boolean open);
        public void brspSendingStatusChanged(BrspProxy proxy, boolean sending);
        public void brspErrorReceived(BrspProxy proxy, NSError error);
        public void brspModeChanged(BrspProxy proxy, int brspMode);
        public void brspDataReceived(BrspProxy proxy);
    }

    /**
     * Delegate interface for reporting BrspProxy connection state
     */
    interface BrspProxyCentralManager
    {
        public void brspProxyDidConnectToPeripheral(BluetoothDevice peripheral);
        public void brspProxyDidDisconnectFromPeripheral(BluetoothDevice peripheral);
    }


    private Brsp brspObject;
    private BluetoothDevice peripheral;
    /**
     * Every BRSP-level callback calls this directly, so it must be assigned before the first
     * event.
     */
    public BrspProxyDelegate delegate;
    /**
     * CBCentralManager sets this when it creates the proxy; it receives only the connect and
     * disconnect transitions.
     */
    public BrspProxyCentralManager centralManager;

    /**
     * Used inside anonymous callbacks and Runnables, where this names the inner object.
     */
    private BrspProxy self = this;

    // 0 = disconnected, 2 = connected
    private int connectionState = 0;

    /**
     * needsConnectionFix asks for the command-mode sequence at the next open. fixingConnection is
     * true while that sequence runs, and it keeps sending and mode events from the delegate.
     */
    private boolean needsConnectionFix = false;
    private boolean fixingConnection = false;

    BrspProxy(BluetoothDevice peripheral)
    {
        this.peripheral = peripheral;
        this.brspObject = new Brsp(brspCallback, 10000, 10000);
    }

    public static BrspProxy brspWithPeripheral(BluetoothDevice peripheral)
    {
        return new BrspProxy(peripheral);
    }

    public void setPeripheral(BluetoothDevice peripheral)
    {
        this.peripheral = peripheral;
    }

    public boolean isOpen()
    {
        return (brspObject.getBrspState() == 1);
    }



    /**
     * Any existing link is dropped first. A new connection starts only if the Brsp object then
     * reports state 0; otherwise the call does nothing more.
     */
    public void connect()
    {
        this.disconnect(); // close, just in case

        if(brspObject.getConnectionState() == 0)
        {
            brspObject.connect(DCIShared.shared().getApplicationContext(), peripheral);
        }
    }

    public void disconnect()
    {
        if(brspObject.getConnectionState() != 0)
        {
            NSLog.NSLog("disconnect requested");
            brspObject.disconnect();
        }
    }

    public void close()
    {
        this.disconnect();
    }


    public int brspMode()
    {
        return brspObject.getBrspMode();
    }

    public void changeBrspMode(int brspMode)
    {
        brspObject.setBrspMode(brspMode);
    }

    public NSData readBytes()
    {
        byte[] readbytes = brspObject.readBytes();

        return NSData.dataWithBytes(readbytes);
    }

    /**
     * Both buffers are cleared before writing, so each write discards any received bytes not yet
     * read and any output not yet sent.
     */
    public void writeBytes(NSData bytes)
    {
        NSLog.NSLog("BrspProxy: writeBytes: "+ bytes.toString());

        brspObject.clearInputBuffer();
        brspObject.clearOutputBuffer();

        brspObject.writeBytes(bytes.bytes());
    }




    public void didConnect()
    {
    }


    // BRSP Callback handler
    private BrspCallback brspCallback = new BrspCallback() {

        @Override
        public void onConnectionStateChanged(final Brsp brspObj) {
            DCIShared.runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    int connectionState = brspObject.getConnectionState(); // 2 = connected, 0 = disconnected

                    NSLog.NSLog("state changed: "+ connectionState);

                    // Only a change to 2, or a change from 2 to 0, is stored and forwarded. Any
                    // other value leaves the field as it was, so a 0 that follows an attempt which
                    // never reached 2 is ignored.
                    if(BrspProxy.this.connectionState != connectionState)
                    {
                        if(connectionState == 2) {
                            // connected
                            BrspProxy.this.connectionState = connectionState;

                            centralManager.brspProxyDidConnectToPeripheral(BrspProxy.this.peripheral);
                        } else if(connectionState == 0 && BrspProxy.this.connectionState == 2)
                        {
                            // disconnected
                            BrspProxy.this.connectionState = connectionState;

                            centralManager.brspProxyDidDisconnectFromPeripheral(BrspProxy.this.peripheral);

                            // The Brsp object is closed only after the central manager has been
                            // told of the disconnect.
                            brspObject.close();
                        }
                    }

                }
            });
        }

        @Override
        public void onBrspStateChanged(final Brsp brspObj) {
            DCIShared.runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    // isOpen is read once and captured, so the delayed report carries the state at
                    // the time of this event even if it changes before the delay ends.
                    final boolean isOpen = self.isOpen();

                    if(isOpen) {
                        if(needsConnectionFix) {
                            // fix the connection
                            fixingConnection = true;

                            NSLog.NSLog("fixing connection - setting command mode");
                            // The rest of the sequence runs in onSendingStateChanged and
                            // onBrspModeChanged, both of which check fixingConnection.
                            brspObject.setBrspMode(BrspModeRemoteCommand);
                        } else {
                            // fake delay
                            DCIShared.performAfterDelay(new Runnable() {
                                @Override
                                public void run() {
                                    delegate.brspOpenStatusChanged(self, isOpen);
                                }
                            }, 1);
                        }
                    } else {
                        // fake delay
                        DCIShared.performAfterDelay(new Runnable() {
                            @Override
                            public void run() {
                                delegate.brspOpenStatusChanged(self, isOpen);
                            }
                        }, 1);
                    }
                }
            });
        }

        @Override
        public void onDataReceived(final Brsp brspObj) {
            // The buffer count is checked when the Runnable runs on the UI thread, not when the
            // event fired; the delegate is called only if bytes are waiting at that point.
            DCIShared.runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    // did receive data
                    if (brspObj.getInputBufferCount() > 0) {
                        Log.d("brsp", "NSLog: onDataReceived object address: "+ System.identityHashCode(self));

                        delegate.brspDataReceived(self);
                    }
                }
            });

            super.onDataReceived(brspObj);
        }

        @Override
        public void onError(final Brsp brspObj, final Exception e) {
            DCIShared.runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    // The exception is passed to the delegate unchanged, wrapped in an NSError.
                    NSError error = new NSError();
                    error.exception = e;

                    NSLog.NSLog("BrspProxy: onError: "+ e.getMessage());

                    delegate.brspErrorReceived(self, error);
                }
            });
        }

        @Override
        public void onSendingStateChanged(final Brsp brspObj) {
            DCIShared.runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    // During the fix, sending events are not passed on. When sending ends, data
                    // mode is requested, and the fix ends in onBrspModeChanged once the mode is no
                    // longer remote command.
                    if(fixingConnection)
                    {
                        if(brspObject.isSending()) {
                            NSLog.NSLog("fixing connection - did start sending updated settings");
                        } else {
                            NSLog.NSLog("fixing connection - did finish sending updated settings");
                            // reset to data mode
                            brspObject.setBrspMode(BrspModeData);
                        }
                    } else
                    {
                        delegate.brspSendingStatusChanged(self, brspObject.isSending());
                    }
                }
            });
        }

        @Override
        public void onBrspModeChanged(final Brsp brspObj) {
            DCIShared.runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    // A mode event that is still remote command only logs. Any other mode ends the
                    // fix, clears both flags and then reports the open state to the delegate.
                    if(fixingConnection)
                    {
                        // should be command mode now
                        if(self.brspMode() == BrspModeRemoteCommand) {
                            NSLog.NSLog("fixing connection - sending updated settings");
                        } else {
                            fixingConnection = false;
                            NSLog.NSLog("fixing connection - done");

                            needsConnectionFix = false; // reset the flag

                            DCIShared.performAfterDelay(new Runnable() {
                                @Override
                                public void run() {
                                    delegate.brspOpenStatusChanged(self, self.isOpen());
                                }
                            }, 1);
                        }

                    } else
                    {
                        delegate.brspModeChanged(self, self.brspMode());
                    }
                }
            });
        }
    };


}
