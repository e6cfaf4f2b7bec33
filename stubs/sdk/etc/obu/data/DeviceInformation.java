/*
 * Stand-in for the Genvict OBU SDK's etc.obu.data.DeviceInformation: serial number and firmware
 * version of the OBU.
 */
package etc.obu.data;

public class DeviceInformation {
    public String Sn;
    public String VerId;
}
