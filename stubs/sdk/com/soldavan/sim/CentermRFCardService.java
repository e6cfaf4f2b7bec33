/*
 * Stand-in: the Centerm POS's contactless card service, the side of AidlRFCard that runs on the
 * POS. It resets and halts the card in the CardField and passes APDUs to it.
 */
package com.soldavan.sim;

import com.centerm.smartpos.aidl.rfcard.AidlRFCard;

public class CentermRFCardService implements AidlRFCard {
    private volatile boolean active;

    @Override
    public boolean open() {
        return true;
    }

    @Override
    public byte[] reset() {
        active = CardField.hasCard();
        return active ? new byte[] { 0x3B, 0x00 } : null;
    }

    @Override
    public void halt() {
        active = false;
    }

    @Override
    public byte status() {
        return (byte) (active && CardField.hasCard() ? 1 : 0);
    }

    @Override
    public byte[] send(byte[] apdu) {
        return active ? CardField.transmit(apdu) : null;
    }
}
