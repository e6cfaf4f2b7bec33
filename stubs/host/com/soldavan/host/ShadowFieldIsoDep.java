/*
 * Stand-in: the phone's NFC controller, as a Robolectric shadow of android.nfc.tech.IsoDep. It
 * hands each APDU to the card in the CardField; with no card there, connect and transceive fail
 * as they do for a lost tag. Like Robolectric's own IsoDep shadow, it extends the shadow of
 * IsoDep's superclass. Registered for the tests and the example in robolectric.properties.
 */
package com.soldavan.host;

import android.nfc.TagLostException;
import android.nfc.tech.IsoDep;

import com.soldavan.sim.CardField;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBasicTagTechnology;

@Implements(IsoDep.class)
public class ShadowFieldIsoDep extends ShadowBasicTagTechnology {
    private static final int MAX_TRANSCEIVE_LENGTH = 261;
    private boolean connected;
    private int timeout;

    @Implementation
    protected void connect() throws TagLostException {
        if (!CardField.hasCard()) {
            connected = false;
            throw new TagLostException("Tag was lost.");
        }
        connected = true;
    }

    @Implementation
    protected void close() {
        connected = false;
    }

    @Implementation
    protected boolean isConnected() {
        return connected && CardField.hasCard();
    }

    @Implementation
    protected byte[] transceive(byte[] data) throws TagLostException {
        byte[] answer = connected ? CardField.transmit(data) : null;
        if (answer == null) {
            connected = false;
            throw new TagLostException("Tag was lost.");
        }
        return answer;
    }

    @Implementation
    protected int getMaxTransceiveLength() {
        return MAX_TRANSCEIVE_LENGTH;
    }

    @Implementation
    protected void setTimeout(int timeout) {
        this.timeout = timeout;
    }
}
