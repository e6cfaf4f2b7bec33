/*
 * Drives CardSDK.cardLoad end to end against the simulated card in CardField and an EtcServer,
 * checking results reported through the handler against the card's balance and the server's
 * records. Each test starts with a fresh card of balance 5000 placed in the field and tapped over
 * NFC. The SDK is one shared instance, so tearDown clears the app load API, takes the card away
 * and stops any server. The cases cover a normal load, refusals made before and by the server, a
 * lost reply to the credit command, the card going away, loading through the app's own API, the
 * deprecated callback calls and the handler's threading.
 */
package com.soldavan.cardsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.soldavan.cardsdk.bean.CardBean;
import com.soldavan.host.EtcServer;
import com.soldavan.sim.CardField;
import com.soldavan.sim.EtcCard;
import com.soldavan.sim.LoadMac;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CardLoadTest {
    private CardSDK sdk;
    private EtcServer server;
    private EtcCard card;

    @Before
    public void setUp() throws Exception {
        sdk = Env.sdk();
        card = Env.card();
        CardField.put(card);
        // The card is put in the field before the tap, and action id 0 means the intent carries no
        // action id.
        Env.tapNfc(sdk, 0);
    }

    @After
    public void tearDown() {
        // The SDK instance is shared across tests, so the app load API set by one test is cleared
        // here.
        sdk.setNewEtcApi(null);
        CardField.take();
        // server stays null in tests that never sign in.
        if (server != null) {
            server.stop();
        }
    }

    private void paidServer(boolean terminalExpired, int paid) throws Exception {
        server = Env.signedIn(sdk, terminalExpired);
        // When paid is 0 no order is paid; serverRefusalsStopTheLoad expects -5018 from such a
        // server.
        if (paid > 0) {
            Env.payOrder(sdk, "APP-ORDER", paid);
        }
    }

    private JSONObject load(Env.Recorder handler, String json, int timeout) {
        // cardLoad returns 0 once it accepts the request, and the outcome then arrives through the
        // handler.
        assertEquals(0, sdk.cardLoad(json, timeout, handler));
        return handler.awaitResult();
    }

    @Test
    public void loadsThePaidAmountOntoTheCard() throws Exception {
        paidServer(false, 20000);
        Env.Recorder handler = new Env.Recorder();

        // The load names the 16-digit APP_CARD_NO, while the server's records are checked under
        // the full CARD_NO.
        JSONObject result = load(handler, Env.loadJson("APP-L1", Env.APP_CARD_NO, 20000), 10);

        assertEquals(result.toString(), 0, result.getInt("result"));
        // 5000 + 20000 = 25000, reported as ten zero-padded digits.
        assertEquals("0000025000", result.getJSONObject("data").getString("balance"));
        assertEquals(25000, card.getBalance());
        assertEquals("start", handler.events.get(0));
        assertTrue(handler.events.toString(), handler.events.contains("progress 160"));
        assertEquals("success", handler.events.get(handler.events.size() - 1));
        assertEquals(20000, server.loadedAmount(Env.CARD_NO));
        // With 20000 paid and 20000 loaded, nothing is left waiting.
        assertEquals(0, server.waitingAmount(Env.CARD_NO));
    }

    @Test
    public void loadRefusesBadArgumentsAndAnotherCard() throws Exception {
        // No server is running in this test, so these refusals come before any server call: -3
        // straight from cardLoad for text that is not JSON, and -5031 in CardManager.load's JSON
        // reply.
        assertEquals(-3, sdk.cardLoad("not json", 10, new Env.Recorder()));
        assertEquals(-5031, new JSONObject(CardManager.load("not json", new Env.Recorder())).getInt("result"));
        // An amount of 9999 and the amount "ten" both give -5030, and a card number other than the
        // card's gives -5010.
        assertEquals(-5030, load(new Env.Recorder(), Env.loadJson("W1", Env.APP_CARD_NO, 9999), 10).getInt("result"));
        JSONObject notANumber = load(new Env.Recorder(),
                new JSONObject().put("wastesn", "W2").put("cardno", Env.APP_CARD_NO).put("loadamount", "ten").toString(), 10);
        assertEquals(-5030, notANumber.getInt("result"));
        assertEquals(-5010, load(new Env.Recorder(), Env.loadJson("W3", "0000000099999999", 10000), 10).getInt("result"));
        assertEquals(5000, card.getBalance());
    }

    @Test
    public void serverRefusalsStopTheLoad() throws Exception {
        paidServer(false, 0);
        JSONObject nothingPaid = load(new Env.Recorder(), Env.loadJson("W4", Env.CARD_NO, 10000), 10);
        assertEquals(-5018, nothingPaid.getInt("result"));
        assertTrue(nothingPaid.getString("desc"), nothingPaid.getString("desc").endsWith("(000005)"));
        // The first server is stopped here because the field is then overwritten, and tearDown
        // stops only the last server.
        server.stop();

        paidServer(true, 10000);
        JSONObject expired = load(new Env.Recorder(), Env.loadJson("W5", Env.CARD_NO, 10000), 10);
        assertEquals(-5033, expired.getInt("result"));
        assertEquals(5000, card.getBalance());
    }

    @Test
    public void lostAnswerIsRecoveredWithTheTransactionProve() throws Exception {
        paidServer(false, 20000);
        // 8052 is the CREDIT FOR LOAD prefix that Iso7816.Tag.load builds; with false the load
        // still succeeds, at 5000 + 10000 = 15000.
        CardField.loseAnswerTo("8052", false);
        JSONObject inField = load(new Env.Recorder(), Env.loadJson("W6", Env.APP_CARD_NO, 10000), 10);
        assertEquals(inField.toString(), 0, inField.getInt("result"));
        assertEquals("0000015000", inField.getJSONObject("data").getString("balance"));
        assertEquals(10000, server.loadedAmount(Env.CARD_NO));

        final EtcCard sameCard = card;
        // With true the card is also gone afterwards, which is why the putBack handler checks
        // hasCard before putting the same card back at progress 160.
        CardField.loseAnswerTo("8052", true);
        Env.Recorder putBack = new Env.Recorder() {
            @Override
            public synchronized void onProgress(int status, String desc) {
                super.onProgress(status, desc);
                if (status == 160 && !CardField.hasCard()) {
                    CardField.put(sameCard);
                }
            }
        };
        JSONObject returned = load(putBack, Env.loadJson("W7", Env.APP_CARD_NO, 10000), 10);
        assertEquals(returned.toString(), 0, returned.getInt("result"));
        // Progress 162 shows the check step ran before the second load finished, at 15000 + 10000
        // = 25000.
        assertTrue(putBack.events.toString(), putBack.events.contains("progress 162"));
        assertEquals(25000, card.getBalance());
        assertEquals(20000, server.loadedAmount(Env.CARD_NO));
        // The server is expected to have counted two validations across the two loads.
        assertEquals(2, server.validations());
    }

    @Test
    public void cardTakenAwayLeavesTheLoadUndetermined() throws Exception {
        paidServer(false, 10000);
        CardField.loseAnswerTo("8052", true);
        Env.Recorder handler = new Env.Recorder();
        // The card is not put back, so with a timeout of 1 the progress 161 timeout arrives and
        // the result is 5000.
        JSONObject result = load(handler, Env.loadJson("W8", Env.APP_CARD_NO, 10000), 1);

        assertEquals(5000, result.getInt("result"));
        assertTrue(handler.events.toString(), handler.events.contains("progress 161"));
        // The card shows 15000 because the credit took effect on the card, while the server
        // records no validation and no loaded amount.
        assertEquals(15000, card.getBalance());
        assertEquals(0, server.validations());
        assertEquals(0, server.loadedAmount(Env.CARD_NO));
    }

    /** The app's own load API: it plays the back end with the card's MAC rule. */
    private static class AppEtcApi implements IRoyalNewApi {
        /**
         * When rightMac is false the reply carries MAC2 00000000 instead of the card's MAC.
         */
        final boolean rightMac;
        final List<String> confirms = new ArrayList<>();

        AppEtcApi(boolean rightMac) {
            this.rightMac = rightMac;
        }

        @Override
        public String etcLoadRequest(CardBean bean) throws MyException {
            try {
                // The store time has 14 digits, the 7 bytes that Iso7816.Tag.load expects.
                String time = new SimpleDateFormat("yyyyMMddHHmmss").format(new Date());
                // The first four characters of the card random are dropped before the MAC is
                // computed.
                String random = bean.getCardRandom().substring(4);
                String mac2 = LoadMac.mac2(Integer.parseInt(bean.getLoadAmount()), CardSDK.instance().getTermID(),
                        time, random, bean.getonlineSN());
                JSONObject data = new JSONObject().put("syswasteid", "APP-SYS-1").put("storetime", time)
                        .put("mac2", rightMac ? mac2 : "00000000");
                return new JSONObject().put("code", "000000").put("errmsg", "OK").put("data", data).toString();
            } catch (Exception e) {
                throw new MyException(e.getMessage());
            }
        }

        @Override
        public String etcLoadConfirm(int loadResult, CardBean bean) {
            // Each confirm is recorded as the load result and the TAC, and the test matches this
            // against 0 plus eight hex digits.
            confirms.add(loadResult + " " + bean.getTAC());
            return "{\"code\":\"000000\",\"errmsg\":\"OK\"}";
        }
    }

    @Test
    public void loadsThroughTheAppsOwnApi() throws Exception {
        // No server is started here and the sign-in result is ignored; the load then goes through
        // the app API, as the single confirm shows.
        sdk.XLCheckCertSync(Env.TERMINAL, Env.USER, "");
        AppEtcApi api = new AppEtcApi(true);
        sdk.setNewEtcApi(api);
        JSONObject result = load(new Env.Recorder(), Env.loadJson("W9", Env.APP_CARD_NO, 30000), 10);

        assertEquals(result.toString(), 0, result.getInt("result"));
        // 5000 + 30000 = 35000.
        assertEquals(35000, card.getBalance());
        assertEquals(1, api.confirms.size());
        assertTrue(api.confirms.get(0), api.confirms.get(0).matches("0 [0-9A-F]{8}"));

        AppEtcApi wrongMac = new AppEtcApi(false);
        sdk.setNewEtcApi(wrongMac);
        JSONObject refused = load(new Env.Recorder(), Env.loadJson("W10", Env.APP_CARD_NO, 10000), 10);
        // The wrong MAC gives -1 with status 9302, a -1 confirm carrying 11111111, and an
        // unchanged balance of 35000.
        assertEquals(-1, refused.getInt("result"));
        assertEquals("9302", refused.getJSONObject("data").getString("status"));
        assertEquals("-1 11111111", wrongMac.confirms.get(0));
        assertEquals(35000, card.getBalance());
    }

    @Test
    public void deprecatedCallsAnswerTheActionCallbackWithAFailure() throws Exception {
        final List<String> failures = new ArrayList<>();
        sdk.registerActionCallBack(new IActionCallback() {
            @Override
            public void onSuccess(int actionId, String result) {
                failures.add("success " + actionId);
            }

            @Override
            public void onFailed(int actionId, String result) {
                failures.add(actionId + ":" + result);
            }
        });
        // The one-argument cardLoad and submitOrderAsync return 0 and report later through the
        // registered IActionCallback, so the looper is idled until each failure arrives.
        assertEquals(0, sdk.cardLoad(Env.loadJson("W11", Env.APP_CARD_NO, 10000)));
        Env.idleUntil(() -> failures.size() == 1);
        assertEquals(0, sdk.submitOrderAsync(Env.orderJson("W12", 10000)));
        Env.idleUntil(() -> failures.size() == 2);
        // The callback is removed so that later tests on the shared SDK do not feed this list.
        sdk.unrgisterActionCallBack();

        // substring(5) skips an action id of four digits and the colon, leaving the failure's JSON
        // text, whose result is -3.
        assertEquals(-3, new JSONObject(failures.get(0).substring(5)).getInt("result"));
        assertEquals("1003:", failures.get(1));
        assertEquals(5000, card.getBalance());
    }

    @Test
    public void handlerAnswersOnItsLooperOrAtOnceWithoutOne() throws Exception {
        final Env.Recorder onMain = new Env.Recorder();
        // onMain is built on the test thread, which has the main looper, so a message sent from
        // another thread is posted there; its count stays 0 until awaitResult idles the looper.
        Thread sender = new Thread(() -> onMain.sendSuccessMessage("{\"result\":0}"));
        sender.start();
        sender.join();
        assertEquals(0, onMain.count());
        assertEquals(0, onMain.awaitResult().getInt("result"));

        final Env.Recorder[] noLooper = new Env.Recorder[1];
        Thread plain = new Thread(() -> {
            // A Recorder built on a thread with no looper is synchronous, so the failure callback
            // runs inside sendFailureMessage and count is already 1.
            noLooper[0] = new Env.Recorder();
            noLooper[0].sendFailureMessage("{\"result\":-1}");
        });
        plain.start();
        plain.join();
        assertTrue(noLooper[0].getUseSynchronousMode());
        assertEquals(1, noLooper[0].count());
    }
}
