/*
 * Stand-in for the JL Bluetooth reader SDK's etc.obu.service.Devinfo: the device information,
 * of which the SDK reads the contract number (the device id).
 */
package etc.obu.service;

public class Devinfo {
    private String contractid = "";

    public String getContractid() {
        return contractid;
    }

    void setContractid(String contractid) {
        this.contractid = contractid;
    }
}
