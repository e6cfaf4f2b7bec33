/*
 * Holds seven string fields of a card request, each filled through its setter. buildReqSignedMsg
 * joins six of them in a fixed order into one message.
 */
package com.soldavan.cardsdk.bean;

public class IcCardJMBean {
    private String ciphertext;
    private String keymd5;
    private String keycipher;
    private String random;
    private String signdata;
    private String serial;
    /**
     * Kept only through its getter and setter; buildReqSignedMsg leaves it out.
     */
    private String uid;

    public String getCiphertext() {
        return ciphertext;
    }

    public void setCiphertext(String ciphertext) {
        this.ciphertext = ciphertext;
    }

    public String getKeymd5() {
        return keymd5;
    }

    public void setKeymd5(String keymd5) {
        this.keymd5 = keymd5;
    }

    public String getKeycipher() {
        return keycipher;
    }

    public void setKeycipher(String keycipher) {
        this.keycipher = keycipher;
    }

    public String getRandom() {
        return random;
    }

    public void setRandom(String random) {
        this.random = random;
    }

    public String getSigndata() {
        return signdata;
    }

    public void setSigndata(String signdata) {
        this.signdata = signdata;
    }

    public String getSerial() {
        return serial;
    }

    public void setSerial(String serial) {
        this.serial = serial;
    }

    public String getUid() {
        return uid;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    /*keycipher(授权+keymd5(密钥校验码)+random（随机数）+signdata(数字签名)+密文流水号(serial)+ciphertext)*/
    public String buildReqSignedMsg() {
        // The order is fixed: with keycipher K, keymd5 M, random R, signdata S, serial N and
        // ciphertext C, the result is KMRSNC. A field never set joins as the text null.
        return keycipher + keymd5 + random + signdata + serial + ciphertext;
    }
}
