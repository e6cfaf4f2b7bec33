/*
 * A mutable holder for one load's card and transaction values, handed to IRoyalNewApi. The card
 * number, type, balance, online serial and random come from the card, with the MACs, TAC, amount,
 * time and both waste serial numbers alongside. Every field is a string that starts as null and is
 * never checked or derived here. toPrintString joins all twelve into one line of key=value pairs.
 */
package com.soldavan.cardsdk.bean;

/**
 * 圈存过程中的卡片及交易信息
 */
public class CardBean {
    private String cardNo;
    private String cardType;
    private String cardBalance;
    /**
     * CardLoadTest's request passes getonlineSN to LoadMac.mac2, so this must hold the card's
     * online serial.
     */
    private String onlineSN;
    /**
     * CardLoadTest's request drops the first four characters of this value before computing MAC2.
     */
    private String cardRandom;
    private String MAC1;
    private String MAC2;
    /**
     * In CardLoadTest's confirms, a successful load records eight upper-case hex digits here, and
     * the refused load records 11111111.
     */
    private String TAC;
    /**
     * CardLoadTest's request reads this with Integer.parseInt, so it holds decimal digits such as
     * 20000.
     */
    private String loadAmount;
    private String loadTime;
    private String appWasteSN;
    private String sysWasteSN;

    public String getCardNo() {
        return cardNo;
    }

    public void setCardNo(String cardNo) {
        this.cardNo = cardNo;
    }

    public String getCardType() {
        return cardType;
    }

    public void setCardType(String cardType) {
        this.cardType = cardType;
    }

    public String getCardBalance() {
        return cardBalance;
    }

    public void setCardBalance(String cardBalance) {
        this.cardBalance = cardBalance;
    }

    public String getonlineSN() {
        return onlineSN;
    }

    public void setonlineSN(String onlineSN) {
        this.onlineSN = onlineSN;
    }

    public String getCardRandom() {
        return cardRandom;
    }

    public void setCardRandom(String cardRandom) {
        this.cardRandom = cardRandom;
    }

    public String getMAC1() {
        return MAC1;
    }

    public void setMAC1(String MAC1) {
        this.MAC1 = MAC1;
    }

    public void setMAC2(String MAC2) {
        this.MAC2 = MAC2;
    }

    public String getTAC() {
        return TAC;
    }

    public void setTAC(String TAC) {
        this.TAC = TAC;
    }

    public String getLoadAmount() {
        return loadAmount;
    }

    public void setLoadAmount(String loadAmount) {
        this.loadAmount = loadAmount;
    }

    public String getLoadTime() {
        return loadTime;
    }

    public void setLoadTime(String loadTime) {
        this.loadTime = loadTime;
    }

    public String getAppWasteSN() {
        return appWasteSN;
    }

    public void setAppWasteSN(String appWasteSN) {
        this.appWasteSN = appWasteSN;
    }

    public String getSysWasteSN() {
        return sysWasteSN;
    }

    public void setSysWasteSN(String sysWasteSN) {
        this.sysWasteSN = sysWasteSN;
    }

    public String toPrintString() {
        // Fields that were never set print as null.
        return "cardno=" + cardNo + ", cardtype=" + cardType + ", balance=" + cardBalance
                + ", onlinesn=" + onlineSN + ", random=" + cardRandom + ", mac1=" + MAC1
                + ", mac2=" + MAC2 + ", tac=" + TAC + ", loadamount=" + loadAmount
                + ", loadtime=" + loadTime + ", wastesn=" + appWasteSN + ", syswastesn=" + sysWasteSN;
    }
}
