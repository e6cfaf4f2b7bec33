/*
 * Drives NFC reads against a simulated card placed in CardField. A test puts an EtcCard in the
 * field and calls Env.tapNfc with an action code. It then either reads synchronously with
 * offlineReadCard or waits for a callback. The field is cleared after every test. Cases cover a
 * full read of the default card, a background read reported through IActionCallback, foreground
 * dispatch and NFC status via the adapter shadow, and the result codes for another card type, a
 * foreign network, a wrong PIN and an empty field.
 */
package com.soldavan.cardsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.nfc.NfcAdapter;

import com.soldavan.cardsdk.config.SysConstant;
import com.soldavan.sim.CardField;
import com.soldavan.sim.EtcCard;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNfcAdapter;

@RunWith(RobolectricTestRunner.class)
public class NfcReadTest {
    private CardSDK sdk;

    @Before
    public void setUp() {
        sdk = Env.sdk();
    }

    @After
    public void tearDown() {
        // CardField is used through static calls, so a card left by one test would still be in the
        // field for the next unless it is taken out here.
        CardField.take();
    }

    private JSONObject read(EtcCard card) throws Exception {
        CardField.put(card);
        // With action 0 no callback is awaited; the result is whatever the following
        // offlineReadCard returns.
        Env.tapNfc(sdk, 0);
        return new JSONObject(sdk.offlineReadCard());
    }

    @Test
    public void readsTheCardOnTheNfcArea() throws Exception {
        JSONObject result = read(Env.card());

        assertEquals(result.toString(), 0, result.getInt("result"));
        JSONObject data = result.getJSONObject("data");
        assertEquals(0x16, data.getInt("cardtype"));
        assertEquals("3701", data.getString("cardnetid"));
        // cardno holds the shorter Env.APP_CARD_NO, while cardfullno holds the full Env.CARD_NO.
        assertEquals(Env.APP_CARD_NO, data.getString("cardno"));
        assertEquals(Env.CARD_NO, data.getString("cardfullno"));
        assertEquals(Env.PLATE, data.getString("vlp"));
        // balance comes back unpadded, while initbalance and onlinesn are padded to ten digits:
        // 5000 becomes 0000005000 and serial 5 becomes 0000000005.
        assertEquals("5000", data.getString("balance"));
        assertEquals("0000000005", data.getString("onlinesn"));
        assertEquals("0000005000", data.getString("initbalance"));
    }

    @Test
    public void readsInTheBackgroundWhenTheIntentAsksForIt() throws Exception {
        final List<String> answers = new ArrayList<>();
        // Each answer is recorded as "actionId result" or "failed result", so the test can tell
        // which path was taken.
        sdk.registerActionCallBack(new IActionCallback() {
            @Override
            public void onSuccess(int actionId, String result) {
                answers.add(actionId + " " + result);
            }

            @Override
            public void onFailed(int actionId, String result) {
                answers.add("failed " + result);
            }
        });
        CardField.put(Env.card());
        Env.tapNfc(sdk, CardSDK.NFC_ACTION_CARD_READ);
        // The test waits for the background read to report, then unregisters so the callback does
        // not outlive the test.
        Env.idleUntil(() -> !answers.isEmpty());
        sdk.unrgisterActionCallBack();

        // The read reports action id 1001. substring(5) drops those four digits and the space,
        // leaving the result JSON.
        assertTrue(answers.get(0), answers.get(0).startsWith("1001 "));
        JSONObject data = new JSONObject(answers.get(0).substring(5)).getJSONObject("data");
        assertEquals(Env.CARD_NO, data.getString("cardfullno"));
    }

    @Test
    public void dispatchesTagsToTheForegroundActivity() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Without NFC hardware getNFCStatus gives -1. Once hardware and FEATURE_NFC exist, it
        // gives 1 or 0 following the adapter's enabled flag.
        ShadowNfcAdapter.setNfcHardwareExists(false);
        assertEquals(-1, sdk.getNFCStatus(activity));
        ShadowNfcAdapter.setNfcHardwareExists(true);
        shadowOf(activity.getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
        NfcAdapter adapter = NfcAdapter.getDefaultAdapter(activity);
        sdk.onNFCInit(activity, new Intent());
        // enableDispatch and disableDispatch must reach the adapter with this same activity, which
        // the shadow records.
        sdk.enableDispatch(activity);
        assertSame(activity, shadowOf(adapter).getEnabledActivity());
        sdk.disableDispatch(activity);
        assertSame(activity, shadowOf(adapter).getDisabledActivity());

        shadowOf(adapter).setEnabled(true);
        assertEquals(1, sdk.getNFCStatus(activity));
        shadowOf(adapter).setEnabled(false);
        assertEquals(0, sdk.getNFCStatus(activity));
    }

    @Test
    public void readFailuresComeBackAsResults() throws Exception {
        // Card type 0x17 still reads with result 0, but it reports balance "0" and an empty vlp
        // for its null plate.
        JSONObject typeA = read(new EtcCard(0x17, Env.CARD_NO, null, 5000, 5));
        assertEquals(0, typeA.getInt("result"));
        assertEquals("0", typeA.getJSONObject("data").getString("balance"));
        assertEquals("", typeA.getJSONObject("data").getString("vlp"));

        // A card number starting 3601, rather than the 3701 network read above, is rejected with
        // -5013.
        assertEquals(-5013, read(new EtcCard(0x16, "36010000000012345678", Env.PLATE, 5000, 5)).getInt("result"));

        EtcCard wrongPin = Env.card();
        // setPin gives the card a PIN the SDK does not present, allowing two tries. The first read
        // gets 63C1, the ISO 7816 status for one try left, and the desc mentions that count. The
        // second read gets 6983, the status for a blocked reference.
        wrongPin.setPin("654321", 2);
        JSONObject firstTry = read(wrongPin);
        assertEquals(-5011, firstTry.getInt("result"));
        assertEquals("63C1", firstTry.getJSONObject("data").getString("status"));
        assertTrue(firstTry.getString("desc"), firstTry.getString("desc").contains("1"));
        JSONObject locked = read(wrongPin);
        assertEquals(-5011, locked.getInt("result"));
        assertEquals("6983", locked.getJSONObject("data").getString("status"));

        // After a tap the card is taken out, so the SDK has seen a tag but no card is present.
        // isConnected is false and the read fails with the not-found tip.
        Env.tapNfc(sdk, 0);
        CardField.take();
        assertFalse(sdk.isConnected());
        JSONObject noCard = new JSONObject(sdk.offlineReadCard());
        assertNotEquals(0, noCard.getInt("result"));
        assertEquals(SysConstant.ERR_TIPS_NFC_NOT_FOUND_CARD_1, noCard.getString("desc"));
    }
}
