/*
 * Stand-in for the Landi M35 MPOS SDK (LandiTrans), for the one MPOS SimDevice.LANDI_ID. Each
 * call answers through its LandiTransResult: the IC card calls go to the card in the CardField
 * (power-up with no card fails with code A0), and the security calls sign, decrypt and give the
 * terminal certificate (its number, then the public key in hex) with the device's key pair.
 */
package com.landicorp.android.basetran.my56;

import com.soldavan.cardsdk.Util;
import com.soldavan.sim.CardField;
import com.soldavan.sim.SimDevice;

public class LandiTrans {
    public enum SignMethod { RSASSA_PKCS1_v15 }

    public enum HashMethod { SHA1 }

    public enum CryptMethod { RSAES_PKCS1_v15 }

    public interface LandiTransResult {
        void onSucc(LandiTransData transData);

        void onProgress(String step, String info, LandiTransData transData);

        void onFail(String code, String codeDesc, LandiTransData transData);
    }

    private static final LandiTrans INSTANCE = new LandiTrans();
    private final SimDevice device = SimDevice.of(SimDevice.LANDI_ID);
    private volatile boolean powered;

    public static LandiTrans getInstance() {
        return INSTANCE;
    }

    public void icPowerUp(LandiTransResult result) {
        powered = CardField.hasCard();
        if (powered) {
            result.onSucc(new LandiTransData());
        } else {
            result.onFail("A0", "no card", new LandiTransData());
        }
    }

    public void icPowerDown(LandiTransResult result) {
        powered = false;
        result.onSucc(new LandiTransData());
    }

    public void icSendApdu(byte[] apdu, LandiTransResult result) {
        byte[] answer = powered ? CardField.transmit(apdu) : null;
        LandiTransData data = new LandiTransData();
        if (answer == null) {
            result.onFail("A1", "the card does not answer", data);
            return;
        }
        data.setIc_apdu(Util.ByteArrayToHexString(answer));
        result.onSucc(data);
    }

    public void priKeySign(SignMethod signMethod, HashMethod hashMethod, String dataHex, LandiTransResult result) {
        byte[] signature = device.sign(Util.HexStringToByteArray(dataHex));
        LandiTransData data = new LandiTransData();
        if (signature == null) {
            result.onFail("B1", "sign failed", data);
            return;
        }
        data.my56_signValue_hex = Util.ByteArrayToHexString(signature);
        result.onSucc(data);
    }

    public void getDevCertID(LandiTransResult result) {
        LandiTransData data = new LandiTransData();
        data.my56_terminalCert = device.certNo + Util.ByteArrayToHexString(device.publicKey().getEncoded());
        result.onSucc(data);
    }

    public void priKeyDecrypt(CryptMethod cryptMethod, String cipherHex, LandiTransResult result) {
        byte[] plain = device.decrypt(Util.HexStringToByteArray(cipherHex));
        LandiTransData data = new LandiTransData();
        if (plain == null) {
            result.onFail("B2", "decrypt failed", data);
            return;
        }
        data.my56_plainData_hex = Util.ByteArrayToHexString(plain);
        result.onSucc(data);
    }
}
