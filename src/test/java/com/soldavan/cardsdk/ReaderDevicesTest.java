/*
 * Runs one read-and-load flow over each kind of reader the SDK drives, with cards and devices
 * simulated by the sim package. setUp signs in to a fresh EtcServer, pays a 50000 order so loads
 * have funds, and puts the default card in the field. tearDown stops any read task, clears the
 * field and stops the server. Readers that need verification are refused until their key is
 * registered with register and fetched with verifyDevOnline. Other tests cover a USB reader, an
 * app-built mPOS whose session key must never reach the log, and the polling read task.
 */
package com.soldavan.cardsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import com.acs.smartcard.Reader;
import com.android.recharge.ObuInterface;
import com.soldavan.cardsdk.http.MyHttpClient;
import com.soldavan.cardsdk.impl.ZFMPosTech;
import com.soldavan.host.EtcServer;
import com.soldavan.sim.CardField;
import com.soldavan.sim.CentermRFCardService;
import com.soldavan.sim.EtcCard;
import com.soldavan.sim.SimDevice;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class ReaderDevicesTest {
    private CardSDK sdk;
    private EtcServer server;
    private EtcCard card;

    @Before
    public void setUp() throws Exception {
        sdk = Env.sdk();
        server = Env.signedIn(sdk, false);
        Env.payOrder(sdk, "APP-ORDER", 50000);
        card = Env.card();
        CardField.put(card);
    }

    @After
    public void tearDown() {
        // The read task is stopped before the field is cleared, so it does not report a removal
        // during teardown.
        sdk.stopICReadTask();
        CardField.take();
        server.stop();
    }

    private void register(String devId) {
        // Registering the devKey of the simulated device lets verifyDevOnline fetch a key that
        // matches it.
        SimDevice device = SimDevice.of(devId);
        server.addDevice(devId, device.devKey, device);
    }

    private void readsAndLoads(String wasteSn) throws Exception {
        // The balance is read from the card object itself, so the load is checked on the card and
        // not only in the SDK's reply.
        int before = card.getBalance();
        JSONObject read = new JSONObject(sdk.offlineReadCard());
        assertEquals(read.toString(), 0, read.getInt("result"));
        assertEquals(Env.CARD_NO, read.getJSONObject("data").getString("cardfullno"));

        Env.Recorder handler = new Env.Recorder();
        // A return of 0 only starts the load; its outcome arrives later through the Recorder.
        assertEquals(0, sdk.cardLoad(Env.loadJson(wasteSn, Env.APP_CARD_NO, 10000), 10, handler));
        JSONObject load = handler.awaitResult();
        assertEquals(load.toString(), 0, load.getInt("result"));
        assertEquals(before + 10000, card.getBalance());
        // The reply balance is padded to ten digits: a card at 5000 loaded with 10000 reports
        // 0000015000.
        assertEquals(String.format("%010d", before + 10000), load.getJSONObject("data").getString("balance"));
    }

    @Test
    public void centermPosReadsAndLoads() throws Exception {
        // With the RF card service set, reads and loads go through that POS reader.
        sdk.setCentermRFCardDev(new CentermRFCardService());
        readsAndLoads("CT-1");

        CardField.take();
        JSONObject noCard = new JSONObject(sdk.offlineReadCard());
        // With the card gone, the read gives -5002 and this reader's own placement tip.
        assertEquals(-5002, noCard.getInt("result"));
        assertEquals("请将卡片放在设备右上角射频读卡区域", noCard.getString("desc"));
    }

    @Test
    public void zfReaderWorksOnceItsDeviceKeyIsFetched() throws Exception {
        BluetoothDevice bt = Env.bluetooth("5A:46:00:00:00:01", "ZF-01");
        // The device id is the Bluetooth address without colons, so 5A:46:00:00:00:01 gives
        // 5A4600000001. Until its key is fetched, reads are refused with -5002.
        DeviceEtc dev = sdk.initBluetoothDev(bt);
        assertTrue(dev.isNeedVerify);
        assertEquals("5A4600000001", dev.mDevId);
        JSONObject refused = new JSONObject(sdk.offlineReadCard());
        assertEquals(-5002, refused.getInt("result"));

        register(dev.mDevId);
        assertEquals(dev.mDevId, sdk.getBlDeviceId());
        assertEquals(0, sdk.verifyDevOnline(dev.mDevId));
        readsAndLoads("ZF-1");

        // Initialising the same device again keeps the earlier verification, so it reads without
        // another verifyDevOnline.
        DeviceEtc again = sdk.initBluetoothDev(bt);
        assertFalse(again.isNeedVerify);
        assertEquals(0, new JSONObject(sdk.offlineReadCard()).getInt("result"));
    }

    @Test
    public void jlReaderRefusesWithoutTheRightKey() throws Exception {
        // This reader gets the fixed id SimDevice.JL_ID, not one built from its address.
        DeviceEtc dev = sdk.initBluetoothDev(Env.bluetooth("37:01:00:00:00:07", "JL-07"));
        assertTrue(dev.isNeedVerify);
        assertEquals(SimDevice.JL_ID, dev.mDevId);

        Env.Recorder noKey = new Env.Recorder();
        // The task returns 0 and reports later: -10 while no key is held, -11 after a wrong key is
        // fetched, and success only with the device's own key. Each task is stopped before the
        // next, since a second start while one runs returns -2.
        assertEquals(0, sdk.startICReadTask(0, 10, noKey));
        assertEquals(-10, noKey.awaitResult().getInt("result"));
        sdk.stopICReadTask();

        server.addDevice(dev.mDevId, "00112233445566778899AABBCCDDEEFF", SimDevice.of(dev.mDevId));
        assertEquals(0, sdk.verifyDevOnline(dev.mDevId));
        Env.Recorder wrongKey = new Env.Recorder();
        assertEquals(0, sdk.startICReadTask(0, 10, wrongKey));
        assertEquals(-11, wrongKey.awaitResult().getInt("result"));
        sdk.stopICReadTask();

        register(dev.mDevId);
        assertEquals(0, sdk.verifyDevOnline(dev.mDevId));
        readsAndLoads("JL-1");
    }

    @Test
    public void anUnknownBluetoothReaderGivesAnErrorNotACrash() throws Exception {
        sdk.initBluetoothDev(Env.bluetooth("AA:BB:CC:00:00:03", "XY-03"));
        Env.payOrder(sdk, "XY-ORDER", 10000);
        // Both read and load report -5014 through their normal results. The order paid just before
        // rules out missing funds as the cause.
        assertEquals(-5014, new JSONObject(sdk.offlineReadCard()).getInt("result"));
        Env.Recorder handler = new Env.Recorder();
        assertEquals(0, sdk.cardLoad(Env.loadJson("XY-1", Env.APP_CARD_NO, 10000), 10, handler));
        assertEquals(-5014, handler.awaitResult().getInt("result"));
    }

    @Test
    public void landiMposLoadsWithItsCertificate() throws Exception {
        DeviceEtc dev = sdk.initBluetoothDev(Env.bluetooth("AA:BB:CC:00:00:01", "M35-01"));
        // This reader needs no online verification, and its key is registered under
        // SimDevice.LANDI_ID rather than an id from its address.
        assertFalse(dev.isNeedVerify);
        register(SimDevice.LANDI_ID);
        readsAndLoads("LD-1");
    }

    @Test
    public void genvictOldAndNewObus() throws Exception {
        // The OBU built with "150" needs no verification. The one built with "210" is refused with
        // -5002 until it is registered and verified.
        DeviceEtc old = sdk.initBluetoothDev(new ObuInterface("GV0000000150", "150"));
        assertFalse(old.isNeedVerify);
        register("GV0000000150");
        readsAndLoads("GV-1");

        DeviceEtc fresh = sdk.initBluetoothDev(new ObuInterface("GV0000000210", "210"));
        assertTrue(fresh.isNeedVerify);
        assertEquals(-5002, new JSONObject(sdk.offlineReadCard()).getInt("result"));
        register(fresh.mDevId);
        assertEquals(0, sdk.verifyDevOnline(fresh.mDevId));
        readsAndLoads("GV-2");
    }

    /**
     * Builds a USB device with the given vendor id and a fixed product id, path and serial. The
     * serial stub answers SN1 for any package.
     */
    private static UsbDevice usbDevice(int vendorId) {
        return new UsbDevice.Builder("/dev/bus/usb/001/002", vendorId, 0x2200, 0, 0, 0, "maker", "reader", "1.0",
                new UsbConfiguration[0], "SN1", false, false, false, false, false).build(new IUsbSerialReader.Stub() {
                    @Override
                    public String getSerial(String packageName) {
                        return "SN1";
                    }
                });
    }

    @Test
    public void acsUsbReaderReadsAndLoads() throws Exception {
        Reader reader = new Reader((UsbManager) RuntimeEnvironment.getApplication().getSystemService(Context.USB_SERVICE));
        UsbDevice acs = usbDevice(0x072F);
        // initUsbDev gives -1 for a null device and -2 for vendor 0x1234. It gives 0 for 0x072F
        // only after the reader has opened that device.
        assertEquals(-1, sdk.initUsbDev(null, reader));
        assertEquals(-2, sdk.initUsbDev(usbDevice(0x1234), reader));
        reader.open(acs);
        assertEquals(0, sdk.initUsbDev(acs, reader));
        readsAndLoads("ACS-1");
    }

    @Test
    public void zfMposBuiltByTheAppChecksItselfAndSealsRequests() throws Exception {
        ZFMPosTech mpos = new ZFMPosTech(Env.bluetooth("5A:46:00:00:00:09", "ZFMPOS-09"));
        // The app drives this reader directly. open gives 0, seekCard gives 1 with the card in the
        // field, selecting file 1001 must answer OK, and devExAuth gives 0.
        assertEquals(0, mpos.open());
        assertEquals(1, mpos.seekCard());
        assertTrue(new Iso7816.Tag(mpos).selectByID(new byte[] { 0x10, 0x01 }).isOkey());
        assertEquals(0, mpos.devExAuth());
        register("5A4600000009");

        String request = new JSONObject().put("cardno", Env.CARD_NO).put("cardreaderno", Env.TERMINAL).toString();
        // The mPOS seals the request before posting it to cardmessage. The reply's cipher opens to
        // the 50000 stored by setUp's payment.
        String reply = MyHttpClient.instance().doSDKSafePost(server.url() + "ltkbusiness/cardmessage",
                mpos.enCryptData((byte) 0, request));
        String cipher = new JSONObject(reply).getString("cipher");
        JSONObject plain = new JSONObject(mpos.deCryptData((byte) 0, cipher));
        assertEquals("50000", plain.getString("storemoney"));
        // The session key is recovered from the cipher's first 256 hex characters with the
        // device's own key, and no log message may contain it.
        String sessionKey = new String(SimDevice.of("5A4600000009").decrypt(Util.HexStringToByteArray(cipher.substring(0, 256))));
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            assertFalse(item.msg, item.msg.contains(sessionKey));
        }
        mpos.close();
        // close must leave the reader disconnected.
        assertFalse(mpos.isConnected());
    }

    @Test
    public void autoReadReportsEachCardOnceAndItsRemoval() throws Exception {
        DeviceEtc dev = sdk.initBluetoothDev(Env.bluetooth("5A:46:00:00:00:02", "ZF-02"));
        register(dev.mDevId);
        sdk.verifyDevOnline(dev.mDevId);
        Env.Recorder polled = new Env.Recorder();
        // A second start while the task runs is refused with -2. The first placement is reported
        // once. Removing the card produces the event "progress 176", and putting it back gives
        // exactly one more result.
        assertEquals(0, sdk.startICReadTask(0, 10, polled));
        assertEquals(-2, sdk.startICReadTask(0, 10, new Env.Recorder()));
        assertEquals(0, polled.awaitResult().getInt("result"));
        CardField.take();
        Env.idleUntil(() -> polled.events.contains("progress 176"));
        CardField.put(card);
        Env.idleUntil(() -> polled.count() == 2);
        sdk.stopICReadTask();
        assertEquals(Env.CARD_NO, polled.results.get(1).getJSONObject("data").getString("cardfullno"));

        // The OBU task reports its card and the removal the same way.
        sdk.initBluetoothDev(new ObuInterface("GV0000000151", "151"));
        Env.Recorder obu = new Env.Recorder();
        sdk.startICReadTask(0, 10, obu);
        assertEquals(0, obu.awaitResult().getInt("result"));
        CardField.take();
        Env.idleUntil(() -> obu.events.contains("progress 176"));
        sdk.stopICReadTask();

        Reader reader = new Reader((UsbManager) RuntimeEnvironment.getApplication().getSystemService(Context.USB_SERVICE));
        UsbDevice acs = usbDevice(0x072F);
        reader.open(acs);
        sdk.initUsbDev(acs, reader);
        Env.Recorder usb = new Env.Recorder();
        // The card was taken out above, so the USB task starts on an empty field. It reports the
        // removal event and gives its result only once the card is put back.
        sdk.startICReadTask(0, 10, usb);
        Env.idleUntil(() -> usb.events.contains("progress 176"));
        CardField.put(card);
        assertEquals(0, usb.awaitResult().getInt("result"));
    }
}
