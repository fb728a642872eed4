// Stand-in for the BlueRadios BRSP library (serial port over BLE), with a simulated colorimeter behind the link.
package com.brsp;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothProfile;
import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The link runs over the device's GATT connection; the colorimeter answers the framed commands
 * written in data mode (STX, two 0x3n nibble bytes per byte, checksum, ETX) with framed replies.
 */
public class Brsp {
    public static final UUID BRSP_SERVICE_UUID = UUID.fromString("DA2B84F1-6279-48DE-BDC0-AFBEA0226079");

    private static final int MODE_DATA = 1;
    private static final byte STX = 0x02, ETX = 0x03, ACK = (byte) 0xC4, ACK_FIRMWARE = (byte) 0xC2;

    // The simulated colorimeter: one device, whatever link reaches it.
    private static final float[] sample = new float[31];
    private static float[] lastMeasurement = new float[31];
    private static int lastMeasurementTime, lastCalibrationTime, measurementCount;
    private static byte[] codes;

    /** Sets what the colorimeter sees: reflectance in percent, 400 to 700 nm in 10 nm steps (white calibration needs every band at 80 or more). */
    public static synchronized void setSample(float[] reflectance) {
        System.arraycopy(reflectance, 0, sample, 0, sample.length);
    }

    private final BrspCallback callback;
    private final ExecutorService link = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "brsp-link");
        t.setDaemon(true);
        return t;
    });
    private final ByteArrayOutputStream input = new ByteArrayOutputStream();
    private final ByteArrayOutputStream frame = new ByteArrayOutputStream();
    private BluetoothGatt gatt;
    private volatile int connectionState, brspState, brspMode;

    /**
     * Both buffer sizes are ignored here and the buffers grow as needed; the library sizes its
     * input and output buffers from them.
     */
    public Brsp(BrspCallback callback, int inputBufferSize, int outputBufferSize) {
        this.callback = callback;
    }

    private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                gatt = g;
                setStates(BluetoothProfile.STATE_CONNECTED, 1);
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                setStates(BluetoothProfile.STATE_DISCONNECTED, 0);
            }
        }
    };

    private void setStates(int connection, int state) {
        connectionState = connection;
        brspState = state;
        link.execute(() -> {
            callback.onConnectionStateChanged(this);
            callback.onBrspStateChanged(this);
        });
    }

    public void connect(Context context, BluetoothDevice device) {
        gatt = device.connectGatt(context, false, gattCallback);
    }

    public void disconnect() {
        if (gatt != null) {
            gatt.disconnect();
        }
    }

    public void close() {
        if (gatt != null) {
            gatt.close();
            gatt = null;
        }
    }

    public int getConnectionState() {
        return connectionState;
    }

    public int getBrspState() {
        return brspState;
    }

    public int getBrspMode() {
        return brspMode;
    }

    public void setBrspMode(int mode) {
        brspMode = mode;
        link.execute(() -> callback.onBrspModeChanged(this));
    }

    /**
     * Always false here, because writes are handed straight to the link thread; the library
     * reports true while its output is still being sent.
     */
    public boolean isSending() {
        return false;
    }

    public int getInputBufferCount() {
        synchronized (input) {
            return input.size();
        }
    }

    public byte[] readBytes() {
        synchronized (input) {
            byte[] bytes = input.toByteArray();
            input.reset();
            return bytes;
        }
    }

    public void clearInputBuffer() {
        synchronized (input) {
            input.reset();
        }
    }

    public void clearOutputBuffer() {
        link.execute(frame::reset);
    }

    public void writeBytes(byte[] bytes) {
        if (brspState != 1 || brspMode != MODE_DATA) {
            return;
        }
        byte[] copy = bytes.clone();
        link.execute(() -> {
            for (byte b : copy) {
                if (b == STX) {
                    frame.reset();
                }
                frame.write(b);
                if (b == ETX) {
                    byte[] reply = answer(unpack(frame.toByteArray()));
                    frame.reset();
                    if (reply != null) {
                        byte[] packed = pack(reply);
                        synchronized (input) {
                            input.write(packed, 0, packed.length);
                        }
                        callback.onDataReceived(this);
                    }
                }
            }
        });
    }

    private static byte[] pack(byte[] payload) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int sum = 0;
        out.write(STX);
        for (byte b : payload) {
            sum += b;
            out.write(0x30 | (b >> 4) & 0xF);
            out.write(0x30 | b & 0xF);
        }
        out.write(0x30 | (sum >> 4) & 0xF);
        out.write(0x30 | sum & 0xF);
        out.write(ETX);
        return out.toByteArray();
    }

    /** The payload of a frame, or null when it is short or its checksum is wrong. */
    private static byte[] unpack(byte[] packed) {
        int n = (packed.length - 4) / 2;
        if (n < 1 || packed[0] != STX) {
            return null;
        }
        byte[] payload = new byte[n + 1];
        int sum = 0;
        for (int i = 0; i <= n; i++) {
            payload[i] = (byte) ((packed[1 + 2 * i] & 0xF) << 4 | packed[2 + 2 * i] & 0xF);
            if (i < n) {
                sum += payload[i];
            }
        }
        return (byte) sum == payload[n] ? Arrays.copyOf(payload, n) : null;
    }

    /** The colorimeter: one reply per command, laid out as the app's sensor library reads it. */
    private static synchronized byte[] answer(byte[] cmd) {
        if (cmd == null || cmd.length < 1) {
            return null;
        }
        ByteBuffer reply = ByteBuffer.allocate(140).order(ByteOrder.LITTLE_ENDIAN);
        switch (cmd[0]) {
            case (byte) 0x80: // data request: 0x01 firmware and device id, 0x09 measurement count
                if (cmd[1] == 0x01) {
                    reply.put(ACK_FIRMWARE).put(Arrays.copyOf("2.0.1".getBytes(), 11)).put(Arrays.copyOf("CRN-MB-01".getBytes(), 10));
                } else if (cmd[1] == 0x09) {
                    reply.put(ACK).put(cmd[0]).putInt(measurementCount).put((byte) 1);
                } else {
                    return null;
                }
                break;
            case (byte) 0x92: // measurement with timestamp; 0xFF = white calibration, which fails unless the lens sees white
                int time = ByteBuffer.wrap(cmd, 2, 4).order(ByteOrder.LITTLE_ENDIAN).getInt();
                boolean ok = true;
                if (cmd[1] == (byte) 0xFF) {
                    for (float r : sample) {
                        ok &= r >= 80;
                    }
                    if (ok) {
                        lastCalibrationTime = time;
                        measurementCount = 0;
                    }
                } else {
                    lastMeasurement = sample.clone();
                    lastMeasurementTime = time;
                    measurementCount++;
                }
                reply.put(ACK).put(cmd[0]).put((byte) (ok ? 1 : 0));
                break;
            case (byte) 0x93: // last calibration: time, white reading, valid flag at 42
                reply.put(ACK).put(cmd[0]).putInt(lastCalibrationTime).put(new byte[36]).put((byte) 1);
                break;
            case (byte) 0x94: // spectrum of the last measurement
                reply.put(ACK).put(cmd[0]).putInt(lastMeasurementTime);
                for (float r : lastMeasurement) {
                    reply.putFloat(r);
                }
                reply.put((byte) 1);
                break;
            case (byte) 0x9B: // write OEM (16 bytes) and registration (16 bytes) codes
                codes = Arrays.copyOfRange(cmd, 1, 33);
                reply.put(ACK).put(cmd[0]).put((byte) 1);
                break;
            case (byte) 0x9C: // read codes: erased (0xFF) until written; flag 1 once written
                byte[] stored = codes;
                if (stored == null) {
                    stored = new byte[32];
                    Arrays.fill(stored, (byte) 0xFF);
                }
                reply.put(ACK).put(cmd[0]).put(stored).put((byte) (codes != null ? 1 : 0));
                break;
            default:
                return null;
        }
        return Arrays.copyOf(reply.array(), reply.position());
    }
}
