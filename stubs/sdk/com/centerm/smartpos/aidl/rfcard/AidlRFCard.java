/*
 * Stand-in for the Centerm POS's contactless card service interface (AIDL). The POS service
 * implements it; here com.soldavan.sim.CentermRFCardService does, over the CardField.
 */
package com.centerm.smartpos.aidl.rfcard;

import android.os.RemoteException;

public interface AidlRFCard {
    boolean open() throws RemoteException;

    byte[] reset() throws RemoteException;

    void halt() throws RemoteException;

    /** 1 when a card is present and reset. */
    byte status() throws RemoteException;

    /** The card's answer, or null when it gives none. */
    byte[] send(byte[] apdu) throws RemoteException;
}
