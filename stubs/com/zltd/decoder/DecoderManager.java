/*
 * Stand-in for the scanner device's decoder SDK (com.zltd.decoder), a device that is not here:
 * only the members Scanner calls, plus offerCode, which stands for a code held in front of the
 * scanner. singleShoot hands the next offered code to the listeners, or reports the interrupted
 * decode that the device gives when nothing is read.
 */
package com.zltd.decoder;

import java.util.ArrayDeque;
import java.util.LinkedHashSet;
import java.util.Queue;
import java.util.Set;

public final class DecoderManager {
    private static final DecoderManager INSTANCE = new DecoderManager();

    private final Set<IDecoderStatusListener> listeners = new LinkedHashSet<>();
    private final Queue<String> codes = new ArrayDeque<>();
    private boolean connected;

    public interface IDecoderStatusListener {
        void onDecoderStatusChanage(int state);

        void onDecoderResultChanage(String result, String format);
    }

    private DecoderManager() {}

    public static DecoderManager getInstance() {
        return INSTANCE;
    }

    /** The next code that singleShoot reads. */
    public synchronized void offerCode(String text) {
        codes.add(text);
    }

    public synchronized int connectDecoderSRV() {
        connected = true;
        return 0;
    }

    public synchronized void disconnectDecoderSRV() {
        connected = false;
    }

    public synchronized void addDecoderStatusListener(IDecoderStatusListener listener) {
        listeners.add(listener);
    }

    public synchronized void removeDecoderStatusListener(IDecoderStatusListener listener) {
        listeners.remove(listener);
    }

    public void setDataTransferType(int type) {
    }

    public void singleShoot() {
        String code;
        IDecoderStatusListener[] targets;
        synchronized (this) {
            if (!connected) {
                return;
            }
            code = codes.poll();
            targets = listeners.toArray(new IDecoderStatusListener[0]);
        }
        for (IDecoderStatusListener l : targets) {
            l.onDecoderResultChanage(code != null ? code : "Decode is interruptted", "QR_CODE");
        }
    }

    public synchronized void stopDecode() {
        codes.clear();
    }

    /** No scan light here. */
    public void enableLight(int which, boolean on) {
    }

    public int getFlashMode() {
        return 0;
    }
}
