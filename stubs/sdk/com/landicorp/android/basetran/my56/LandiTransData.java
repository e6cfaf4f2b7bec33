/*
 * Stand-in for the Landi M35 MPOS SDK's result data (LandiTransData): what the SDK reads of it.
 */
package com.landicorp.android.basetran.my56;

public class LandiTransData {
    private String ic_apdu;
    public String my56_signValue_hex;
    public String my56_terminalCert;
    public String my56_plainData_hex;

    public String getIc_apdu() {
        return ic_apdu;
    }

    void setIc_apdu(String icApdu) {
        this.ic_apdu = icApdu;
    }
}
