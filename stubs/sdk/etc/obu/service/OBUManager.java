/*
 * Stand-in for the JL Bluetooth card reader's SDK (etc.obu.service.OBUManager), for the one JL
 * reader SimDevice.JL_ID. Answers are hex strings: cardReset gives 00 (reset), 01 (no card) or
 * 02 (device check needed); cardCommand takes 01 + APDU length + APDU and gives the answer length
 * + answer, or 01/02 like cardReset. Each reset needs a device check (intAuthDev) before it,
 * with the MAC of the random under the device key.
 */
package etc.obu.service;

import android.content.Context;

import com.soldavan.cardsdk.Util;
import com.soldavan.sim.CardField;
import com.soldavan.sim.SimDevice;

public class OBUManager {
    private final SimDevice device = SimDevice.of(SimDevice.JL_ID);
    private volatile boolean authed;
    private volatile boolean cardOpen;

    public OBUManager(Context context) {
    }

    /** Each reset needs a device check before it. */
    public String cardReset() {
        if (!authed) {
            return "02";
        }
        authed = false;
        cardOpen = CardField.hasCard();
        return cardOpen ? "00" : "01";
    }

    public String cardCommand(String command) {
        if (!cardOpen) {
            return "02";
        }
        int length = Integer.parseInt(command.substring(2, 4), 16);
        byte[] answer = CardField.transmit(Util.HexStringToByteArray(command.substring(4, 4 + 2 * length)));
        if (answer == null) {
            return "01";
        }
        return String.format("%02X", answer.length) + Util.ByteArrayToHexString(answer);
    }

    public String intAuthDev(String random, String mac) {
        authed = device.checkMac(random, mac);
        return authed ? "00" : "03";
    }

    public Devinfo getDevInfo(Devinfo devinfo) {
        devinfo.setContractid(device.id);
        return devinfo;
    }
}
