/*
 * Stand-in for the Genvict OBU SDK's card check listener: status 0 means no card in the OBU.
 */
package com.genvict.bluetooth.manage;

public interface OnCardCheckListener {
    void onStatusChange(int status);
}
