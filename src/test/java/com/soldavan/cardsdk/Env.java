/*
 * Fixtures shared by the SDK tests: card and terminal constants, an SDK bound to the Robolectric
 * application, a simulated NFC tap, a server that has been signed into, builders for order and
 * load JSON, and a wait that idles the main looper. Order matters: signedIn points the SDK at the
 * server before updating and signing in, and payOrder submits the order before recharging it.
 * Recorder keeps every callback in order, so a test can check the event sequence and the first
 * result.
 */
package com.soldavan.cardsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Intent;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.TagTechnology;
import android.os.Bundle;
import android.os.Looper;

import com.soldavan.host.EtcServer;
import com.soldavan.sim.EtcCard;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;

/** What the tests share: the card, the server, the app's sign-in and order, and waiting. */
final class Env {
    static final String CARD_NO = "37010000000012345678";
    /**
     * Dropping the first four digits leaves 16, the form in which the tests request loads.
     */
    static final String APP_CARD_NO = CARD_NO.substring(4);
    static final String PLATE = "鲁A12345";
    static final String TERMINAL = "0123456789AB";
    static final String USER = "station-01";

    private Env() {
    }

    static CardSDK sdk() {
        CardSDK sdk = CardSDK.instance();
        sdk.initContext(RuntimeEnvironment.getApplication());
        return sdk;
    }

    /** A type 0x16 card with the default PIN, balance 50.00 and online serial 5. */
    static EtcCard card() {
        return new EtcCard(0x16, CARD_NO, PLATE, 5000, 5);
    }

    static void tapNfc(CardSDK sdk, int actionId) {
        // Only ISO-DEP is advertised, with one empty extras bundle, because createMockTag pairs
        // each tech with one bundle.
        Tag tag = Tag.createMockTag(new byte[] { 1, 2, 3, 4 }, new int[] { TagTechnology.ISO_DEP },
                new Bundle[] { new Bundle() }, 0L);
        Intent intent = new Intent(NfcAdapter.ACTION_TECH_DISCOVERED).putExtra(NfcAdapter.EXTRA_TAG, tag);
        // For actionId 0 the ACTION_ID_KEY extra is left out entirely.
        if (actionId != 0) {
            intent.putExtra(CardSDK.ACTION_ID_KEY, actionId);
        }
        sdk.onNewIntent(intent);
    }

    /** A server with the card and this terminal, the SDK pointed at it, updated and signed in. */
    static EtcServer signedIn(CardSDK sdk, boolean terminalExpired) throws Exception {
        // The card and terminal are added before setServerUrl, the update and the sign-in, and
        // each step is asserted to return 0 so that a failed setup stops the test at once.
        EtcServer server = EtcServer.start("ws/");
        server.addCard(CARD_NO, PLATE, "张三");
        server.addTerminal(TERMINAL, USER, terminalExpired);
        assertEquals(0, sdk.setServerUrl(server.url()));
        assertEquals(0, new JSONObject(sdk.checkUpdate(1, 1)).getInt("result"));
        assertEquals(0, new JSONObject(sdk.XLCheckCertSync(TERMINAL, USER, "")).getInt("result"));
        return server;
    }

    static BluetoothDevice bluetooth(String address, String name) {
        // The permission is granted first because reading a device's name needs BLUETOOTH_CONNECT
        // on recent Android levels.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        BluetoothManager manager = RuntimeEnvironment.getApplication().getSystemService(BluetoothManager.class);
        BluetoothDevice device = manager.getAdapter().getRemoteDevice(address);
        shadowOf(device).setName(name);
        return device;
    }

    static String orderJson(String wasteSn, int amount) throws JSONException {
        // The item amt and PayMoney use the same amount, and ItemNum 1 matches the single SubWast
        // entry.
        JSONObject item = new JSONObject().put("nb", 1).put("cardnb", CARD_NO).put("amt", String.valueOf(amount))
                .put("vlp", PLATE);
        return new JSONObject().put("WasteSn", wasteSn).put("PayMoney", String.valueOf(amount)).put("ItemNum", 1)
                .put("SubWast", new JSONArray().put(item)).toString();
    }

    /** Submits and pays an order for the card; returns the order no. */
    static String payOrder(CardSDK sdk, String wasteSn, int amount) throws JSONException {
        Map<String, Object> order = sdk.submitOrderSync(orderJson(wasteSn, amount));
        // This resolves to assertEquals(String, Object, Object), so the map value must be the
        // Integer 0; a Long 0 would fail.
        assertEquals(order.toString(), 0, order.get("result"));
        String orderNo = (String) order.get("order_id");
        Map<String, Object> paid = sdk.toRechargeSync(new JSONObject().put("orderno", orderNo).toString());
        assertEquals(paid.toString(), 0, paid.get("result"));
        return orderNo;
    }

    static String loadJson(String wasteSn, String cardNo, int amount) throws JSONException {
        return new JSONObject().put("wastesn", wasteSn).put("cardno", cardNo).put("loadamount", String.valueOf(amount))
                .toString();
    }

    /** Runs the main looper until the condition holds; fails after 30 s. */
    static void idleUntil(BooleanSupplier condition) {
        // The 30-second deadline is checked before each idle, and the 5 ms sleep gives background
        // threads time to run; an interrupt becomes an AssertionError.
        long end = System.currentTimeMillis() + 30000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** The app's handler: it keeps what it is told, in order. */
    static class Recorder extends CardSDKAsyncResponseHandler {
        /**
         * Access is synchronized because callbacks may run on the main looper or directly on a
         * sending thread, while awaitResult and count read from the test thread.
         */
        final List<String> events = new ArrayList<>();
        final List<JSONObject> results = new ArrayList<>();

        @Override
        public synchronized void onStart() {
            events.add("start");
        }

        @Override
        public synchronized void onProgress(int status, String desc) {
            events.add("progress " + status);
        }

        @Override
        public synchronized void onSuccess(String result) {
            events.add("success");
            results.add(parse(result));
        }

        @Override
        public synchronized void onFailure(String result) {
            events.add("failure");
            results.add(parse(result));
        }

        synchronized int count() {
            return results.size();
        }

        /** Waits for the first success or failure and returns it. */
        JSONObject awaitResult() {
            // The lock is held only for the read, so a callback arriving from another thread
            // during the wait is not blocked.
            idleUntil(() -> count() > 0);
            synchronized (this) {
                // Only the first result is returned, and any later ones stay in results.
                return results.get(0);
            }
        }

        private static JSONObject parse(String result) {
            try {
                return new JSONObject(result);
            } catch (JSONException e) {
                // Text that is not JSON becomes an empty object, so a test's getInt fails there
                // instead of in the callback.
                return new JSONObject();
            }
        }
    }
}
