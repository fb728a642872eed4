/*
 * Wraps one Brsp link to a single device and re-posts each library callback onto
 * DCIShared.runOnUiThread before acting on it. Connection changes go to centralManager, while
 * open, mode, sending, data and error events go to delegate, so both must be assigned before
 * connect() is called. The callbacks share connectionState, needsConnectionFix and
 * fixingConnection. When a fix is pending, a newly opened link is switched into remote command
 * mode, then back to data mode once sending finishes, and only then reported open.
 */
package com.lannolor;

import android.bluetooth.BluetoothDevice;
import android.util.Log;

import com.brsp.Brsp;
import com.brsp.BrspCallback;

class BrspProxy {
    /**
     * Assigned only in the constructor, so the same library object serves every connect and
     * disconnect cycle of this proxy.
     */
    private Brsp brspObject;
    private BluetoothDevice peripheral;
    /**
     * Called from the posted runnables without a null check.
     */
    public BrspProxyDelegate delegate;
    /**
     * Starts null, but connection callbacks call it unconditionally, so it must be set before the
     * link reports connected or disconnected.
     */
    public BrspProxyCentralManager centralManager;

    public final static int BrspModeIdle = 0;
    public final static int BrspModeData = 1;
    public final static int BrspModeRemoteCommand = 2;
    public final static int BrspModeFirmwareUpdate = 4;


    BrspProxy(BluetoothDevice device)
    {
        peripheral = device;
        centralManager = null;
        // Field initializers, including brspCallback and self, run before this body, so the
        // callback handed to Brsp here is already built.
        brspObject =  new Brsp(brspCallback, 10000, 10000);
    }

    /**
     * Only changes the device used by later connect() calls and centralManager reports; brspObject
     * is not touched.
     */
    public void setPeripheral(BluetoothDevice peri) {
        peripheral = peri;
    }

    // connection states: 0 = disconnected, 2 = connected
    private int connectionState = 0;
    /**
     * When set, the next BRSP open goes into the command-mode fix sequence instead of being
     * reported open right away.
     */
    private boolean needsConnectionFix = false;
    /**
     * True while that sequence runs; mode and sending callbacks are then consumed here instead of
     * reaching delegate.
     */
    private boolean fixingConnection = false;

    private BrspCallback brspCallback = new BrspCallback() {
        @Override
        public void onConnectionStateChanged(final Brsp sender) {
            DCIShared.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The state is re-read inside the runnable rather than taken from the event,
                    // so a late-running runnable sees the newest state.
                    int state = brspObject.getConnectionState();
                    NSLog.NSLog("state changed: " + state);
                    // Only two transitions act: a change into 2 reports a connect, and 2 to 0
                    // reports a disconnect and closes the Brsp object. Other states leave
                    // connectionState unchanged, so a drop from 1 to 0 is not reported.
                    if (connectionState != state) {
                        if (state == 2) {
                            connectionState = state;
                            centralManager.brspProxyDidConnectToPeripheral(peripheral);
                        } else if (state == 0 && connectionState == 2) {
                            connectionState = state;
                            centralManager.brspProxyDidDisconnectFromPeripheral(peripheral);
                            brspObject.close();
                        }
                    }
                }
            });
        }

        @Override
        public void onBrspModeChanged(final Brsp responseObject) {
            DCIShared.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (fixingConnection) {
                        // Remaining in remote command mode means the fix is underway; any other
                        // mode ends it, clears both flags and reports open status after the same
                        // 1.0 delay used elsewhere.
                        if (self.brspMode() == BrspModeRemoteCommand) {
                            NSLog.NSLog("fixing connection - sending updated settings");
                        } else {
                            fixingConnection = false;
                            NSLog.NSLog("fixing connection - done");
                            needsConnectionFix = false;
                            DCIShared.performAfterDelay(new Runnable() {
                                @Override
                                public void run() {
                                    delegate.brspOpenStatusChanged(self, self.isOpen());
                                }
                            }, 1.0f);
                        }
                    } else {
                        delegate.brspModeChanged(self, self.brspMode());
                    }
                }
            });
        }

        @Override
        public void onBrspStateChanged(final Brsp sender) {
            DCIShared.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // isOpen is captured now, so the delayed report carries the value seen at this
                    // event even if the state changes during the delay.
                    final boolean isOpen = self.isOpen();
                    if (isOpen) {
                        if (needsConnectionFix) {
                            fixingConnection = true;
                            NSLog.NSLog("fixing connection - setting command mode");
                            brspObject.setBrspMode(BrspModeRemoteCommand);
                        } else {
                            DCIShared.performAfterDelay(new Runnable() {
                                @Override
                                public void run() {
                                    delegate.brspOpenStatusChanged(self, isOpen);

                                }
                            }, 1.0f);
                        }
                    } else {
                        DCIShared.performAfterDelay(new Runnable() {
                            @Override
                            public void run() {
                                delegate.brspOpenStatusChanged(self, isOpen);

                            }
                        }, 1.0f);
                    }
                }
            });
        }

        @Override
        public void onSendingStateChanged(final Brsp sender) {
            DCIShared.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (fixingConnection) {
                        // During the fix, the end of sending is the signal to return to data mode,
                        // which the fixing branch of onBrspModeChanged treats as done.
                        if (brspObject.isSending()) {
                            NSLog.NSLog("fixing connection - did start sending updated settings");
                        } else {
                            NSLog.NSLog("fixing connection - did finish sending updated settings");
                            brspObject.setBrspMode(BrspModeData);
                        }
                    } else {
                        delegate.brspSendingStatusChanged(self, brspObject.isSending());
                    }

                }
            });
        }

        @Override
        public void onDataReceived(final Brsp sender) {
            DCIShared.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Brsp brsp = (Brsp)sender;
                    // Empty buffers are not forwarded, so delegate.brspDataReceived fires only
                    // when there is input to read.
                    if (brsp.getInputBufferCount() > 0) {
                        Log.d("brsp", "NSLog: onDataReceived object address: " + System.identityHashCode( self ));
                        delegate.brspDataReceived(self);
                    }
                }
            });
            // Runs at once on the calling thread, without waiting for the posted runnable.
            super.onDataReceived(sender);
        }

        @Override
        public void onError(final Brsp sender, final Exception exception) {
            DCIShared.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    NSError error = new NSError();
                    error.exception = exception;
                    NSLog.NSLog("BrspProxy: onError: " + exception.getMessage());
                    delegate.brspErrorReceived(self, error);
                }
            });
        }
    };

    /**
     * Lets the anonymous callbacks and runnables pass the proxy itself, since this inside them
     * names the inner object.
     */
    private BrspProxy self = this;

    interface BrspProxyDelegate {
        void brspModeChanged(BrspProxy proxy, int mode);
        void brspOpenStatusChanged(BrspProxy proxy, boolean isOpen);
        void brspDataReceived(BrspProxy proxy);
        void brspSendingStatusChanged(BrspProxy proxy, boolean isSending);
        void brspErrorReceived(BrspProxy proxy, NSError error);
    }

    interface BrspProxyCentralManager {
        void brspProxyDidConnectToPeripheral(BluetoothDevice peripheral);
        void brspProxyDidDisconnectFromPeripheral(BluetoothDevice peripheral);
    }

    /**
     * Same as the constructor; the returned proxy has no delegate or centralManager yet.
     */
    static public BrspProxy brspWithPeripheral(BluetoothDevice peripheral) {
        BrspProxy brspProxy = new BrspProxy(peripheral);
        return brspProxy;
    }

    public void didConnect() {
    }

    // BRSP state 1 means the link is ready
    public boolean isOpen() {
        return brspObject.getBrspState() == 1;
    }


    /**
     * Tears down any existing link first, then connects only if the library reports state 0, using
     * the application context from DCIShared.
     */
    public void connect() {
        disconnect();
        if (brspObject.getConnectionState() == 0) {
            brspObject.connect(DCIShared.shared().getApplicationContext(), peripheral);
        }
    }

    public void disconnect() {
        if (brspObject.getConnectionState() != 0) {
            NSLog.NSLog("disconnect requested");
            brspObject.disconnect();
        }
    }

    /**
     * Only disconnects; the Brsp object is closed by the connection callback once the 2 to 0
     * transition arrives.
     */
    public void close() {
        disconnect();
    }

    public int brspMode() {
        return brspObject.getBrspMode();
    }

    public void changeBrspMode(int mode) {
        brspObject.setBrspMode(mode);
    }


    /**
     * dataWithBytes copies what the library returns, and a null result becomes empty data.
     */
    public NSData readBytes() {
        NSData outdata = NSData.dataWithBytes( brspObject.readBytes() );
        return outdata;
    }


    public void writeBytes(NSData bytes) {
        NSLog.NSLog("BrspProxy: writeBytes: " + bytes.toString());
        // Both buffers are cleared before each write, so any received bytes not yet read are
        // dropped.
        brspObject.clearInputBuffer();
        brspObject.clearOutputBuffer();
        brspObject.writeBytes(bytes.bytes());
    }

}
