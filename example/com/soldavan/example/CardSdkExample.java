/*
 * The example: CardSDK used as an app uses it. Robolectric is the Android host; the ETC back end
 * is the server stand-in (stubs/host EtcServer), the card is the simulated EtcCard put in the
 * CardField, and the phone's NFC is the IsoDep shadow. Run it with the command in README.md.
 */
package com.soldavan.example;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.TagTechnology;
import android.os.Bundle;
import android.os.Looper;

import com.soldavan.cardsdk.CardSDK;
import com.soldavan.cardsdk.CardSDKAsyncResponseHandler;
import com.soldavan.host.EtcServer;
import com.soldavan.sim.CardField;
import com.soldavan.sim.EtcCard;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CardSdkExample {
    /**
     * The same card number is registered on the server, put in the order item, given to the
     * simulated card and named in the load request.
     */
    private static final String CARD_NO = "37010000000012345678";

    private static void print(String what, Object result) {
        System.out.println(what + ": " + result);
    }

    @Test
    public void run() throws Exception {
        // The server is started and given its terminal and card before the SDK is pointed at its
        // url, because the sign-in, order and recharge calls below go to that url.
        EtcServer server = EtcServer.start("ws/");
        // This terminal id and user are the ones XLCheckCertSync signs in with below, and false is
        // the flag Env.signedIn passes as terminalExpired.
        server.addTerminal("0123456789AB", "station-01", false);
        server.addCard(CARD_NO, "鲁A12345", "张三");

        CardSDK sdk = CardSDK.instance();
        // The SDK is reached through its shared instance and gets the Robolectric application as
        // its context before any other call.
        sdk.initContext(RuntimeEnvironment.getApplication());
        sdk.setServerUrl(server.url());
        print("SDK version", sdk.getSDKVersion());
        print("checkUpdate", sdk.checkUpdate(1, 1));
        print("XLCheckCertSync", sdk.XLCheckCertSync("0123456789AB", "station-01", ""));

        JSONObject item = new JSONObject().put("cardnb", CARD_NO).put("amt", "20000").put("vlp", "鲁A12345");
        // PayMoney equals the single item's amt, and ItemNum 1 matches the one SubWast entry.
        JSONObject order = new JSONObject().put("WasteSn", "APP0001").put("PayMoney", "20000").put("ItemNum", 1)
                .put("SubWast", new JSONArray().put(item));
        Map<String, Object> submitted = sdk.submitOrderSync(order.toString());
        print("submitOrderSync", submitted);
        // The order must be submitted first, because its order_id is what toRechargeSync pays.
        print("toRechargeSync", sdk.toRechargeSync(new JSONObject().put("orderno", submitted.get("order_id")).toString()));

        // The card starts with a balance of 5000; the same setup in CardLoadTest ends at 25000
        // after the 20000 load.
        EtcCard card = new EtcCard(0x16, CARD_NO, "鲁A12345", 5000, 5);
        // The card is placed in the field before the tag is delivered, which is the same order
        // CardLoadTest.setUp uses.
        CardField.put(card);
        Tag tag = Tag.createMockTag(new byte[] { 1, 2, 3, 4 }, new int[] { TagTechnology.ISO_DEP },
                new Bundle[] { new Bundle() }, 0L);
        sdk.onNewIntent(new Intent(NfcAdapter.ACTION_TECH_DISCOVERED).putExtra(NfcAdapter.EXTRA_TAG, tag));
        print("offlineReadCard", sdk.offlineReadCard());

        final String[] loadResult = new String[1];
        String load = new JSONObject().put("wastesn", "APP0001").put("cardno", CARD_NO).put("loadamount", "20000")
                .toString();
        // The handler is created on the test thread, which has the main looper, so its callbacks
        // are posted there and only run when that looper is idled.
        sdk.cardLoad(load, 10, new CardSDKAsyncResponseHandler() {
            @Override
            public void onProgress(int status, String desc) {
                print("cardLoad progress " + status, desc);
            }

            @Override
            public void onSuccess(String result) {
                loadResult[0] = result;
            }

            @Override
            public void onFailure(String result) {
                loadResult[0] = result;
            }
        });
        // Idling the main looper runs the posted callbacks; without it loadResult stays null, and
        // this loop has no deadline, unlike Env.idleUntil.
        while (loadResult[0] == null) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        print("cardLoad", loadResult[0]);
        print("balance on the card", card.getBalance());
        print("onLineQuery", sdk.onLineQuery(CARD_NO));
        server.stop();
    }
}
