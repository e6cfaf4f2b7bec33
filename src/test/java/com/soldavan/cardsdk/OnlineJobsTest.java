/*
 * Runs the SDK's online calls against an EtcServer that Env.signedIn starts and signs the SDK into
 * before each test; tearDown stops that server. Tests chain real flows: checkUpdate fetches the
 * server key, the certificate check sets terminal and user, and an order is submitted, paid,
 * checked and looked up. Other tests fetch POS parameters, a load reversal MAC, an operator login
 * and a device key. Raw posts go out by three routes, and a private HttpServer checks that
 * concurrent posts on the shared client each get their own reply. The last test collects the
 * result codes for refusals and bad input, including a second server whose key the SDK has not
 * fetched.
 */
package com.soldavan.cardsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.soldavan.cardsdk.biz.SDKBussinessApi;
import com.soldavan.cardsdk.http.MyHttpClientUrlConn;
import com.soldavan.cardsdk.utils.NewDES;
import com.soldavan.host.EtcServer;
import com.soldavan.sim.LoadMac;
import com.soldavan.sim.SimDevice;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class OnlineJobsTest {
    private CardSDK sdk;
    private EtcServer server;

    @Before
    public void setUp() throws Exception {
        sdk = Env.sdk();
        server = Env.signedIn(sdk, false);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void updatesTakeTheServerKeyAndCertCheckSetsTheTerminal() throws Exception {
        // The pubkey must be 256 hex characters, a 128-byte value the same size as the RSA block
        // that sealed requests start with.
        JSONObject update = new JSONObject(sdk.checkUpdate(2, 1));
        assertEquals(0, update.getInt("result"));
        assertEquals(256, update.getJSONObject("data").getString("pubkey").length());

        // After this check with a colon-separated first argument and a "/local" path, getTermID
        // and getUserName3rd hold Env.TERMINAL and Env.USER.
        JSONObject cert = new JSONObject(sdk.XLCheckCertSync("01:23:45:67:89:AB", Env.USER, "/local"));
        assertEquals(0, cert.getInt("result"));
        assertEquals(Env.TERMINAL, sdk.getTermID());
        assertEquals(Env.USER, sdk.getUserName3rd());
        // the server can open what is sealed with the key it handed out
        assertEquals(0, new JSONObject(sdk.onLineQuery(Env.CARD_NO)).getInt("result"));
    }

    @Test
    public void rawRequestsReachTheServer() throws Exception {
        server.addPosParams("POS001", new JSONObject().put("maxamount", "500000"));
        String request = new JSONObject().put("cardreaderno", "POS001").toString();

        // The same endpoint is reached by three routes. XLNetRequestEx returns the parameters
        // themselves. SDKHttpPostEx returns the reply envelope with code 000000. doSDKSafePost
        // takes a full URL built from server.url().
        JSONObject raw = new JSONObject(sdk.XLNetRequestEx(0, "selfpos/getparm", request));
        assertEquals("500000", raw.getString("maxamount"));
        JSONObject viaClient = new JSONObject(MyHttpClientUrlConn.instance().SDKHttpPostEx(0, "selfpos/getparm", request));
        assertEquals("000000", viaClient.getString("code"));
        JSONObject safePost = new JSONObject(
                MyHttpClientUrlConn.instance().doSDKSafePost(server.url() + "selfpos/getparm", request));
        assertEquals("500000", safePost.getString("maxamount"));

        // a URL without a port means port 80, not the port of the URL before
        sdk.setServerUrl("http://127.0.0.1/ws/");
        // A failed connection gives an empty string, not an exception.
        assertEquals("", sdk.XLNetRequestEx(0, "selfpos/getparm", request));
    }

    @Test
    public void concurrentPostsEachGetTheirOwnReply() throws Exception {
        CountDownLatch slowArrived = new CountDownLatch(1);
        CountDownLatch release = new CountDownLatch(1);
        // Port 0 lets the system pick a free port. The cached pool lets the blocked /slow handler
        // and the /fast handler run at the same time.
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.setExecutor(Executors.newCachedThreadPool());
        http.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            // /slow signals its arrival, then waits up to ten seconds for release, so it stays
            // open while /fast is sent.
            if (path.equals("/slow")) {
                slowArrived.countDown();
                try {
                    release.await(10, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
            // The reply body is the request path. Its char length equals its byte count because
            // the paths are ASCII.
            exchange.sendResponseHeaders(200, path.length());
            exchange.getResponseBody().write(path.getBytes());
            exchange.close();
        });
        http.start();
        String base = "http://127.0.0.1:" + http.getAddress().getPort();
        FutureTask<String> slow = new FutureTask<>(() -> MyHttpClientUrlConn.instance().doPost(base + "/slow"));
        new Thread(slow).start();
        // Waiting for slowArrived puts /slow in flight on the shared client before /fast starts.
        // /fast must then return its own path, neither blocking behind /slow nor taking its reply.
        assertTrue(slowArrived.await(10, TimeUnit.SECONDS));
        assertEquals("/fast", MyHttpClientUrlConn.instance().doPost(base + "/fast"));
        release.countDown();
        // The finally block stops the server even when an assertion fails, so its threads and port
        // do not outlive the test.
        try {
            assertEquals("/slow", slow.get(10, TimeUnit.SECONDS));
        } finally {
            http.stop(0);
        }
    }

    @Test
    public void queriesTheCardOnlineAndPaysAnOrderForIt() throws Exception {
        JSONObject before = new JSONObject(sdk.onLineQuery(Env.CARD_NO)).getJSONObject("data");
        // The card starts with nothing stored, so the 20000 seen later comes only from this order.
        assertEquals("0", before.getString("storemoney"));
        assertEquals("0", before.getString("adjustmoney"));
        assertEquals(Env.PLATE, before.getString("vlp"));
        assertEquals("张三", before.getString("username"));

        // The order's partner_id must equal the paymerno that checkUpdate(1, 1) reports, and its
        // offline_notify_url must end with the order id.
        Map<String, Object> order = sdk.submitOrderSync(Env.orderJson("APP0001", 20000));
        assertEquals(0, order.get("result"));
        String update = sdk.checkUpdate(1, 1);
        assertEquals(new JSONObject(update).getJSONObject("data").getString("paymerno"), order.get("partner_id"));
        String orderNo = (String) order.get("order_id");
        assertTrue(((String) order.get("offline_notify_url")).endsWith(orderNo));

        Map<String, Object> paid = sdk.toRechargeSync(new JSONObject().put("orderno", orderNo).toString());
        assertEquals(0, paid.get("result"));
        // The query after payment uses the short Env.APP_CARD_NO, yet reaches the same account,
        // now holding 20000.
        JSONObject after = new JSONObject(sdk.onLineQuery(Env.APP_CARD_NO)).getJSONObject("data");
        assertEquals("20000", after.getString("storemoney"));

        // The status check of the paid order gives tradestate "1", cardnumber as the full
        // Env.CARD_NO and reloadamt as the 20000 paid.
        Map<String, Object> check = sdk.CheckRechargeStatusSync(new JSONObject().put("orderno", orderNo).toString());
        assertEquals(0, check.get("result"));
        assertEquals("1", check.get("tradestate"));
        assertEquals(Env.CARD_NO, check.get("cardnumber"));
        assertEquals("20000", check.get("reloadamt"));

        // The order is looked up by the app's own id APP0001 and returns the server's orderno.
        JSONObject query = new JSONObject(sdk.querySingleOrderSync("APP0001"));
        assertEquals(0, query.getInt("result"));
        assertEquals(orderNo, query.getJSONObject("data").getString("orderno"));
    }

    @Test
    public void posParamsLoadReverseLoginAndDeviceKey() throws Exception {
        server.addPosParams("POS001", new JSONObject().put("maxamount", "500000"));
        JSONObject params = new JSONObject(sdk.getPosParams("POS001"));
        assertEquals("500000", params.getJSONObject("data").getString("maxamount"));

        JSONObject reverse = new JSONObject(sdk.loadReverse(Env.CARD_NO, "0000005000", "0000000005"));
        assertEquals(0, reverse.getInt("result"));
        // The reversal's desc must be the PBOC 3DES MAC under LoadMac.LOAD_KEY of card number,
        // balance and online serial joined in that order.
        assertEquals(NewDES.PBOC_3DES_MAC(Env.CARD_NO + "0000005000" + "0000000005", LoadMac.LOAD_KEY),
                reverse.getString("desc"));

        server.addUser("operator", "s3cret");
        // login succeeds only once the user exists on the server. getDeviceKey returns the key the
        // server holds for the device in desc.
        assertEquals(0, new JSONObject(SDKBussinessApi.instance().login("operator", "s3cret")).getInt("result"));

        SimDevice device = SimDevice.of("5A4600000042");
        server.addDevice(device.id, device.devKey, device);
        JSONObject key = new JSONObject(SDKBussinessApi.instance().getDeviceKey(device.id));
        assertEquals(0, key.getInt("result"));
        assertEquals(device.devKey, key.getString("desc"));
    }

    @Test
    public void refusalsAndBadInputGiveTheirResults() throws Exception {
        // A terminal value the server does not know gives 1, and an empty one gives -5028. The
        // third check restores the real terminal for the calls below.
        assertEquals(1, new JSONObject(sdk.XLCheckCertSync("FFFFFFFFFFFF", Env.USER, "")).getInt("result"));
        assertEquals(-5028, new JSONObject(sdk.XLCheckCertSync("", Env.USER, "")).getInt("result"));
        sdk.XLCheckCertSync(Env.TERMINAL, Env.USER, "");

        // An amount of 9999 is refused with -5032. An empty order id at 10000 gets 16, the code
        // these tests see whenever the server refuses.
        assertEquals(-5032, sdk.submitOrderSync(Env.orderJson("APP0002", 9999)).get("result"));
        assertEquals(16, sdk.submitOrderSync(Env.orderJson("", 10000)).get("result"));
        // Empty input gives -5, while ids the server does not know give 16.
        assertEquals(-5, new JSONObject(sdk.querySingleOrderSync("")).getInt("result"));
        assertEquals(16, new JSONObject(sdk.querySingleOrderSync("NO-SUCH-ORDER")).getInt("result"));
        assertEquals(16, new JSONObject(sdk.getPosParams("NO-SUCH-POS")).getInt("result"));
        // This card number has 19 digits, one fewer than the 20-digit numbers used elsewhere, and
        // gets -5.
        assertEquals(-5, new JSONObject(sdk.loadReverse("3701000000001234567", "0000005000", "0000000005"))
                .getInt("result"));
        server.addUser("operator", "s3cret");
        assertEquals(16, new JSONObject(SDKBussinessApi.instance().login("operator", "wrong")).getInt("result"));
        assertEquals(16, new JSONObject(SDKBussinessApi.instance().getDeviceKey("NO-SUCH-DEV")).getInt("result"));

        // a new server: until checkUpdate, requests are sealed with a key it does not hold
        EtcServer other = EtcServer.start("ws/");
        other.addCard(Env.CARD_NO, Env.PLATE, "张三");
        other.addTerminal(Env.TERMINAL, Env.USER, false);
        sdk.setServerUrl(other.url());
        sdk.XLCheckCertSync(Env.TERMINAL, Env.USER, "");
        JSONObject sealedForOther = new JSONObject(sdk.onLineQuery(Env.CARD_NO));
        // The server's refusal code 000902 leads the desc. After checkUpdate fetches this server's
        // key, the same query succeeds.
        assertEquals(-5004, sealedForOther.getInt("result"));
        assertTrue(sealedForOther.getString("desc").startsWith("000902"));
        sdk.checkUpdate(1, 1);
        assertEquals(0, new JSONObject(sdk.onLineQuery(Env.CARD_NO)).getInt("result"));
        // tearDown only stops server, so the second server is stopped here.
        other.stop();
    }
}
