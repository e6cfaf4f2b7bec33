/*
 * Stand-in: the Shandong ETC back end that the SDK talks to, small and in memory, on 127.0.0.1
 * at a port chosen at start (JDK com.sun.net.httpserver). It speaks the wire formats of
 * DESIGN.md: the transport encoding both ways, plain JSON endpoints, and encrypted endpoints
 * (session key under this server's RSA key, made at start; device-certified requests checked
 * with the device's public key). It holds terminals, users, devices, cards, orders and POS
 * parameters, and computes every answer from the request and that state; the load endpoints use
 * the MAC rule it shares with the simulated card (LoadMac).
 */
package com.soldavan.host;

import com.soldavan.cardsdk.Util;
import com.soldavan.cardsdk.utils.NewDES;
import com.soldavan.sim.LoadMac;
import com.soldavan.sim.SimDevice;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.interfaces.RSAPublicKey;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EtcServer {
    /** The transport key built into libcardsdk. */
    private static final byte[] TRANSPORT_KEY = {
        0x5A, 0x3C, (byte) 0x91, 0x0E, 0x7B, (byte) 0xD4, 0x26, (byte) 0xA8,
        0x13, (byte) 0xF5, 0x68, (byte) 0xC2, 0x4D, (byte) 0x9F, 0x31, (byte) 0xB7,
        (byte) 0xE0, 0x52, (byte) 0x8D, 0x16, (byte) 0xC9, 0x7A, 0x04, (byte) 0xEB
    };
    private static final String OK = "000000";

    private final HttpServer http;
    private final String workspace;
    private final SecureRandom random = new SecureRandom();
    private final KeyPair keyPair;
    private final String merchantNo;
    private final String signKey;
    private final Map<String, Terminal> terminals = new HashMap<>();
    private final Map<String, String> users = new HashMap<>();
    private final Map<String, String> devKeys = new HashMap<>();
    private final Map<String, PublicKey> certKeys = new HashMap<>();
    private final Map<String, Card> cards = new HashMap<>();
    private final Map<String, Order> orders = new HashMap<>();
    private final Map<String, Load> loads = new HashMap<>();
    private final Map<String, JSONObject> posParams = new HashMap<>();
    private int serial;
    private int validations;

    private static final class Terminal {
        String user;
        boolean expired;
    }

    private static final class Card {
        String cardNo;
        String plate;
        String holder;
        int waiting;
        int loaded;
        String balance = "";
    }

    private static final class Order {
        String orderNo;
        String wasteSn;
        int payMoney;
        boolean paid;
        List<Card> cards = new ArrayList<>();
        List<Integer> amounts = new ArrayList<>();
    }

    private static final class Load {
        Card card;
        int amount;
    }

    /** An opened encrypted request: its JSON, its session key, and the device that signed it. */
    private static final class Request {
        JSONObject json;
        byte[] key;
        PublicKey device;
    }

    private EtcServer(String workspace) throws IOException, GeneralSecurityException {
        this.workspace = workspace;
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(1024);
        keyPair = generator.generateKeyPair();
        merchantNo = "M" + (100000000 + random.nextInt(900000000));
        signKey = hex(randomBytes(16));
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.createContext("/", this::handle);
        http.start();
    }

    /** Starts a server whose endpoints lie under /workspace (workspace ends with a slash). */
    public static EtcServer start(String workspace) throws IOException, GeneralSecurityException {
        return new EtcServer(workspace);
    }

    public String url() {
        return "http://127.0.0.1:" + http.getAddress().getPort() + "/" + workspace;
    }

    public void stop() {
        http.stop(0);
    }

    public synchronized void addTerminal(String readerNo, String user, boolean expired) {
        Terminal terminal = new Terminal();
        terminal.user = user;
        terminal.expired = expired;
        terminals.put(readerNo, terminal);
    }

    public synchronized void addUser(String name, String password) {
        users.put(name, password);
    }

    /** A device: its id with the device key handed out for it, and its certificate. */
    public synchronized void addDevice(String devId, String devKey, SimDevice certified) {
        devKeys.put(devId, devKey);
        certKeys.put(certified.certNo, certified.publicKey());
    }

    public synchronized void addCard(String cardNo, String plate, String holder) {
        Card card = new Card();
        card.cardNo = cardNo;
        card.plate = plate;
        card.holder = holder;
        cards.put(cardNo, card);
    }

    public synchronized void addPosParams(String posNo, JSONObject params) {
        posParams.put(posNo, params);
    }

    /** The amount paid for the card and not yet loaded or being loaded. */
    public synchronized int waitingAmount(String cardNo) {
        return cards.get(cardNo).waiting;
    }

    /** The amount loaded onto the card and confirmed. */
    public synchronized int loadedAmount(String cardNo) {
        return cards.get(cardNo).loaded;
    }

    /** How many load confirmations arrived. */
    public synchronized int validations() {
        return validations;
    }

    // ---------- HTTP and transport ----------

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String query = exchange.getRequestURI().getRawQuery();
        String text = (query != null && query.startsWith("msg=")) ? transportDecode(query.substring(4)) : null;
        String prefix = "/" + workspace;
        int status = 200;
        String body;
        if (!path.startsWith(prefix)) {
            status = 404;
            body = "not found";
        } else if (text == null) {
            status = 400;
            body = "bad request";
        } else {
            String reply;
            synchronized (this) {
                reply = dispatch(path.substring(prefix.length()), text);
            }
            if (reply == null) {
                status = 404;
                body = "not found";
            } else {
                body = transportEncode(reply);
            }
        }
        byte[] bytes = body.getBytes(StandardCharsets.US_ASCII);
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static String transportEncode(String text) {
        byte[] cipher = des3(Cipher.ENCRYPT_MODE, TRANSPORT_KEY, text.getBytes(StandardCharsets.UTF_8));
        return Base64.getEncoder().encodeToString(cipher).replace('+', '-').replace('/', '_');
    }

    private static String transportDecode(String message) {
        try {
            byte[] cipher = Base64.getDecoder().decode(message.replace('-', '+').replace('_', '/'));
            byte[] plain = des3(Cipher.DECRYPT_MODE, TRANSPORT_KEY, cipher);
            return plain == null ? null : new String(plain, StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    private String dispatch(String endpoint, String text) {
        try {
            switch (endpoint) {
                case "ltkbusiness/appstart":
                    return appStart(new JSONObject(text)).toString();
                case "vcsoft/vcuserlogin":
                    return login(new JSONObject(text)).toString();
                case "ltkuser/getdevkey":
                    return deviceKey(new JSONObject(text)).toString();
                case "ltkuser/boxverify":
                    return boxVerify(new JSONObject(text)).toString();
                case "selfpos/selposorderchk":
                    return orderCheck(new JSONObject(text)).toString();
                case "ltkbusiness/PaySysQry":
                    return paySysQuery(new JSONObject(text)).toString();
                case "ltkbusiness/storeback":
                    return storeBack(new JSONObject(text)).toString();
                case "selfpos/getparm":
                    return posParams(new JSONObject(text)).toString();
                case "ltkbusiness/cardmessage":
                case "ltkbusiness/cardstoreapply":
                case "ltkbusiness/cardstorevalidation":
                case "upmporder/getnumber":
                case "selfpos/selposordersub":
                    return encrypted(endpoint, text);
                default:
                    return null;
            }
        } catch (JSONException | NumberFormatException e) {
            return reply("000999", "bad request: " + e.getMessage()).toString();
        }
    }

    private static JSONObject reply(String code, String errmsg) {
        JSONObject reply = new JSONObject();
        try {
            reply.put("code", code);
            reply.put("errmsg", errmsg);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return reply;
    }

    // ---------- plain endpoints ----------

    private JSONObject appStart(JSONObject in) throws JSONException {
        if (!in.has("version") || !in.has("os")) {
            return reply("000001", "version and os wanted");
        }
        RSAPublicKey publicKey = (RSAPublicKey) keyPair.getPublic();
        return reply(OK, "OK").put("pubkey", publicKey.getModulus().toString(16))
                .put("paymerno", merchantNo).put("paykey", signKey);
    }

    private JSONObject login(JSONObject in) {
        String password = users.get(in.optString("username"));
        if (password == null || !password.equals(in.optString("password"))) {
            return reply("000002", "wrong user name or password");
        }
        return reply(OK, "OK");
    }

    private JSONObject deviceKey(JSONObject in) throws JSONException {
        String devKey = devKeys.get(in.optString("devid"));
        if (devKey == null) {
            return reply("000007", "unknown device");
        }
        return reply(OK, "OK").put("data", new JSONObject().put("devkey", devKey));
    }

    private JSONObject boxVerify(JSONObject in) throws JSONException {
        Terminal terminal = terminals.get(in.optString("cardreaderno"));
        JSONObject reply = new JSONObject();
        if (terminal == null) {
            return reply.put("result", 1).put("desc", "unknown terminal");
        }
        if (!terminal.user.equals(in.optString("username"))) {
            return reply.put("result", 2).put("desc", "the terminal belongs to another user");
        }
        return reply.put("result", 0).put("desc", "OK");
    }

    private JSONObject orderCheck(JSONObject in) throws JSONException {
        Order order = orders.get(in.optString("orderno"));
        if (order == null) {
            return reply("000004", "unknown order");
        }
        return reply(OK, "OK").put("orderno", order.orderNo).put("tradestate", order.paid ? "1" : "0")
                .put("cardnumber", order.cards.get(0).cardNo).put("reloadamt", String.valueOf(order.payMoney))
                .put("cardbal", order.cards.get(0).balance);
    }

    private JSONObject paySysQuery(JSONObject in) throws JSONException {
        for (Order order : orders.values()) {
            if (order.wasteSn.equals(in.optString("wastesn"))) {
                return reply(OK, "OK").put("orderno", order.orderNo).put("PayMoney", String.valueOf(order.payMoney))
                        .put("tradestate", order.paid ? "1" : "0");
            }
        }
        return reply("000004", "unknown order");
    }

    private JSONObject storeBack(JSONObject in) throws JSONException {
        Card card = findCard(in.optString("cardno"));
        String balance = in.optString("balance");
        String onlineSn = in.optString("onlinesn");
        if (card == null) {
            return reply("000003", "unknown card");
        }
        String cipher = NewDES.PBOC_3DES_MAC(card.cardNo + balance + onlineSn, LoadMac.LOAD_KEY);
        if (cipher.isEmpty()) {
            return reply("000013", "bad balance or online serial");
        }
        return reply(OK, "OK").put("cipher", cipher);
    }

    private JSONObject posParams(JSONObject in) throws JSONException {
        JSONObject params = posParams.get(in.optString("cardreaderno"));
        if (params == null) {
            return reply("000006", "unknown POS");
        }
        JSONObject reply = reply(OK, "OK");
        for (Iterator<String> names = params.keys(); names.hasNext();) {
            String name = names.next();
            reply.put(name, params.get(name));
        }
        return reply;
    }

    // ---------- encrypted endpoints ----------

    private String encrypted(String endpoint, String text) throws JSONException {
        Request request = openRequest(text);
        if (request == null) {
            return reply("000902", "the request cannot be opened").toString();
        }
        JSONObject in = request.json;
        JSONObject reply;
        switch (endpoint) {
            case "ltkbusiness/cardmessage":
                reply = cardMessage(in);
                break;
            case "ltkbusiness/cardstoreapply":
                reply = cardStoreApply(in);
                break;
            case "ltkbusiness/cardstorevalidation":
                return cardStoreValidation(in).toString();
            case "upmporder/getnumber":
                reply = getNumber(in);
                break;
            default:
                return orderPaid(in).toString();
        }
        Object plain = reply.remove("plaindata");
        if (plain != null) {
            reply.put("cipher", seal(request, plain.toString()));
        }
        return reply.toString();
    }

    private JSONObject cardMessage(JSONObject in) throws JSONException {
        Card card = findCard(in.optString("cardno"));
        if (card == null) {
            return reply("000003", "unknown card");
        }
        try {
            JSONObject plain = new JSONObject().put("storemoney", String.valueOf(card.waiting))
                    .put("adjustmoney", "0").put("vlp", URLEncoder.encode(card.plate, "GBK"))
                    .put("username", URLEncoder.encode(card.holder, "UTF-8"));
            return reply(OK, "OK").put("plaindata", plain);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private JSONObject cardStoreApply(JSONObject in) throws JSONException {
        Terminal terminal = terminals.get(in.optString("cardreaderno"));
        if (terminal == null) {
            return reply("000011", "unknown terminal");
        }
        if (terminal.expired) {
            return reply("000010", "the terminal has expired");
        }
        Card card = findCard(in.optString("cardno"));
        if (card == null) {
            return reply("000003", "unknown card");
        }
        int amount = Integer.parseInt(in.optString("storemoney"));
        if (amount <= 0 || amount > card.waiting) {
            return reply("000005", "no such amount waiting to be loaded");
        }
        String readerNo = in.optString("cardreaderno");
        String cardRandom = in.optString("random");
        cardRandom = cardRandom.substring(Math.max(0, cardRandom.length() - 8));
        String onlineSn = in.optString("onlinesn");
        int balance = Integer.parseInt(in.optString("balance"));
        if (!LoadMac.mac1(balance, amount, readerNo, cardRandom, onlineSn).equalsIgnoreCase(in.optString("mac1"))) {
            return reply("000009", "MAC1 is wrong");
        }
        String storeTime = new SimpleDateFormat("yyyyMMddHHmmss").format(new Date());
        String sysWasteSn = String.format("SW%010d", ++serial);
        Load load = new Load();
        load.card = card;
        load.amount = amount;
        loads.put(sysWasteSn, load);
        card.waiting -= amount;
        JSONObject plain = new JSONObject().put("syswastesn", sysWasteSn).put("storetime", storeTime)
                .put("mac2", LoadMac.mac2(amount, readerNo, storeTime, cardRandom, onlineSn));
        return reply(OK, "OK").put("plaindata", plain);
    }

    private JSONObject cardStoreValidation(JSONObject in) {
        Load load = loads.remove(in.optString("syswastesn"));
        if (load == null) {
            return reply("000012", "unknown load");
        }
        validations++;
        if (in.optInt("flag", 1) == 0) {
            load.card.loaded += load.amount;
            load.card.balance = in.optString("balance");
        } else {
            load.card.waiting += load.amount;
        }
        return reply(OK, "OK");
    }

    private JSONObject getNumber(JSONObject in) throws JSONException {
        Order order = new Order();
        order.wasteSn = in.optString("WasteSn");
        order.payMoney = Integer.parseInt(in.optString("PayMoney"));
        JSONArray items = in.optJSONArray("SubWast");
        if (order.wasteSn.isEmpty() || items == null || items.length() == 0) {
            return reply("000014", "WasteSn and SubWast wanted");
        }
        int sum = 0;
        for (int i = 0; i < items.length(); i++) {
            JSONObject item = items.getJSONObject(i);
            Card card = findCard(item.optString("cardnb"));
            if (card == null) {
                return reply("000003", "unknown card");
            }
            order.cards.add(card);
            order.amounts.add(Integer.parseInt(item.optString("amt")));
            sum += order.amounts.get(i);
        }
        if (sum != order.payMoney) {
            return reply("000015", "PayMoney is not the sum of the items");
        }
        order.orderNo = String.format("OD%010d", ++serial);
        orders.put(order.orderNo, order);
        JSONObject plain = new JSONObject().put("orderno", order.orderNo)
                .put("urlonlypay", url() + "pay?orderno=" + order.orderNo);
        return reply(OK, "OK").put("plaindata", plain);
    }

    private JSONObject orderPaid(JSONObject in) {
        Order order = orders.get(in.optString("orderno"));
        if (order == null) {
            return reply("000004", "unknown order");
        }
        if (order.paid) {
            return reply("000008", "the order is paid already");
        }
        order.paid = true;
        for (int i = 0; i < order.cards.size(); i++) {
            order.cards.get(i).waiting += order.amounts.get(i);
        }
        return reply(OK, "OK");
    }

    private Card findCard(String cardNo) {
        for (Card card : cards.values()) {
            if (!cardNo.isEmpty() && (card.cardNo.equals(cardNo) || card.cardNo.endsWith(cardNo) && cardNo.length() == 16)) {
                return card;
            }
        }
        return null;
    }

    // ---------- request crypto ----------

    /**
     * keycipher (256 hex) + ciphertext, or, device-certified, keycipher + hex(MD5(K)) + random
     * (8) + signdata (256) + certNo (19) + ciphertext.
     */
    private Request openRequest(String text) {
        try {
            byte[] keyBlock = Util.HexStringToByteArray(text.substring(0, 256));
            Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            rsa.init(Cipher.DECRYPT_MODE, keyPair.getPrivate());
            Request request = new Request();
            request.key = rsa.doFinal(keyBlock);
            String keyMd5 = hex(MessageDigest.getInstance("MD5").digest(request.key));
            String cipherHex = text.substring(256);
            if (text.length() > 571 && text.substring(256, 288).equalsIgnoreCase(keyMd5)) {
                String randomText = text.substring(288, 296);
                byte[] signature = Util.HexStringToByteArray(text.substring(296, 552));
                request.device = certKeys.get(text.substring(552, 571));
                Signature verifier = Signature.getInstance("SHA1withRSA");
                if (request.device == null || signature == null) {
                    return null;
                }
                verifier.initVerify(request.device);
                verifier.update(randomText.getBytes(StandardCharsets.US_ASCII));
                if (!verifier.verify(signature)) {
                    return null;
                }
                cipherHex = text.substring(571);
            }
            byte[] plain = des3(Cipher.DECRYPT_MODE, request.key, Util.HexStringToByteArray(cipherHex));
            if (plain == null) {
                return null;
            }
            request.json = new JSONObject(new String(plain, StandardCharsets.UTF_8));
            return request;
        } catch (GeneralSecurityException | RuntimeException | JSONException e) {
            return null;
        }
    }

    /** The reply cipher: under the session key, or for a device under a fresh key R it can open. */
    private String seal(Request request, String plain) {
        byte[] data = plain.getBytes(StandardCharsets.UTF_8);
        if (request.device == null) {
            return hex(des3(Cipher.ENCRYPT_MODE, request.key, data));
        }
        try {
            byte[] r = hex(randomBytes(8)).getBytes(StandardCharsets.US_ASCII);
            Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            rsa.init(Cipher.ENCRYPT_MODE, request.device);
            return hex(rsa.doFinal(r)) + hex(des3(Cipher.ENCRYPT_MODE, r, data));
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    /** 3DES ECB with PKCS#5 padding; a 16-byte key is used as K1 K2 K1. Null when it fails. */
    private static byte[] des3(int mode, byte[] key, byte[] data) {
        byte[] key24 = key.length == 24 ? key : Arrays.copyOf(key, 24);
        if (key.length == 16) {
            System.arraycopy(key, 0, key24, 16, 8);
        }
        try {
            Cipher cipher = Cipher.getInstance("DESede/ECB/PKCS5Padding");
            cipher.init(mode, new SecretKeySpec(key24, "DESede"));
            return cipher.doFinal(data);
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            return null;
        }
    }

    private byte[] randomBytes(int n) {
        byte[] bytes = new byte[n];
        random.nextBytes(bytes);
        return bytes;
    }

    private static String hex(byte[] bytes) {
        return Util.ByteArrayToHexString(bytes);
    }
}
