/*
 * Stand-in for ACS's USB smart card reader class com.acs.smartcard.Reader (the acssmc library is
 * not served). Slot 0 is the CardField: the card's state follows what is put in or taken away,
 * transmit speaks T=0 (a command with data gets 61xx and the data comes with GET RESPONSE), and
 * the state-change listener fires when a card is inserted or removed.
 */
package com.acs.smartcard;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import com.soldavan.sim.CardField;

import java.util.Arrays;

public class Reader {
    public static final int CARD_UNKNOWN = 0;
    public static final int CARD_ABSENT = 1;
    public static final int CARD_PRESENT = 2;
    public static final int CARD_SWALLOWED = 3;
    public static final int CARD_POWERED = 4;
    public static final int CARD_NEGOTIABLE = 5;
    public static final int CARD_SPECIFIC = 6;

    public static final int CARD_POWER_DOWN = 0;
    public static final int CARD_COLD_RESET = 1;
    public static final int CARD_WARM_RESET = 2;

    public static final int PROTOCOL_T0 = 1;

    /** ACS's USB vendor id. */
    private static final int ACS_VENDOR_ID = 0x072F;

    public interface OnStateChangeListener {
        void onStateChange(int slotNum, int prevState, int currState);
    }

    private boolean opened;
    private int state = CARD_ABSENT;
    private byte[] pendingResponse;
    private OnStateChangeListener stateListener;
    private final Runnable fieldListener = new Runnable() {
        @Override
        public void run() {
            OnStateChangeListener listener;
            int prev;
            int curr;
            synchronized (Reader.this) {
                prev = state;
                curr = getState(0);
                listener = stateListener;
            }
            if (listener != null && prev != curr) {
                listener.onStateChange(0, prev, curr);
            }
        }
    };

    /**
     * The manager is ignored in this stub, whereas ACS's Reader uses it to open the USB device.
     */
    public Reader(UsbManager manager) {
    }

    public boolean isSupported(UsbDevice device) {
        return device.getVendorId() == ACS_VENDOR_ID;
    }

    public synchronized void open(UsbDevice device) {
        opened = isSupported(device);
        CardField.addListener(fieldListener);
    }

    public synchronized boolean isOpened() {
        return opened;
    }

    public synchronized int getState(int slotNum) {
        if (!CardField.hasCard()) {
            state = CARD_ABSENT;
        } else if (state == CARD_ABSENT || state == CARD_UNKNOWN) {
            state = CARD_PRESENT;
        }
        return state;
    }

    public synchronized byte[] power(int slotNum, int action) throws ReaderException {
        if (getState(slotNum) == CARD_ABSENT) {
            throw new ReaderException("The card is absent.");
        }
        pendingResponse = null;
        state = (action == CARD_POWER_DOWN) ? CARD_PRESENT : CARD_NEGOTIABLE;
        // A fixed two-byte ATR is returned in this stub, whereas ACS's Reader returns the ATR that
        // the card sends.
        return new byte[] { 0x3B, 0x00 };
    }

    public synchronized int setProtocol(int slotNum, int preferredProtocols) throws ReaderException {
        if (getState(slotNum) != CARD_NEGOTIABLE && state != CARD_SPECIFIC) {
            throw new ReaderException("The card is not powered.");
        }
        state = CARD_SPECIFIC;
        return PROTOCOL_T0;
    }

    public synchronized int transmit(int slotNum, byte[] sendBuffer, int sendBufferLength, byte[] recvBuffer,
            int recvBufferLength) throws ReaderException {
        if (getState(slotNum) != CARD_SPECIFIC) {
            throw new ReaderException("The card is not ready.");
        }
        byte[] answer;
        if (sendBufferLength == 5 && sendBuffer[0] == 0 && sendBuffer[1] == (byte) 0xC0 && pendingResponse != null) {
            answer = pendingResponse;
            pendingResponse = null;
        } else {
            answer = CardField.transmit(Arrays.copyOf(sendBuffer, sendBufferLength));
            if (answer == null) {
                throw new ReaderException("The card does not answer.");
            }
            if (sendBufferLength > 5 && answer.length > 2) {
                pendingResponse = answer;
                answer = new byte[] { 0x61, (byte) (answer.length - 2) };
            }
        }
        System.arraycopy(answer, 0, recvBuffer, 0, answer.length);
        return answer.length;
    }

    public synchronized void setOnStateChangeListener(OnStateChangeListener listener) {
        stateListener = listener;
    }
}
