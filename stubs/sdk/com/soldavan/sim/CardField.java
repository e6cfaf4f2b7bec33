/*
 * Stand-in: the reader's RF field (or card slot) that every simulated reader talks through. A
 * test or the example puts an EtcCard in it or takes it away, and can have the card lose the
 * answer to one command: the card carries the command out but the reader gets no reply.
 */
package com.soldavan.sim;

import com.soldavan.cardsdk.Util;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class CardField {
    private static EtcCard card;
    private static String lostCommand;
    private static boolean takeAwayOnLoss;
    private static final List<Runnable> listeners = new CopyOnWriteArrayList<>();

    private CardField() {
    }

    public static void put(EtcCard newCard) {
        synchronized (CardField.class) {
            card = newCard;
        }
        changed();
    }

    public static void take() {
        synchronized (CardField.class) {
            card = null;
        }
        changed();
    }

    public static synchronized boolean hasCard() {
        return card != null;
    }

    /**
     * The next command that starts with commandPrefix (hex) is carried out by the card but its
     * answer is lost; with takeAway the card also leaves the field.
     */
    public static synchronized void loseAnswerTo(String commandPrefix, boolean takeAway) {
        lostCommand = commandPrefix;
        takeAwayOnLoss = takeAway;
    }

    /** Sends one APDU to the card in the field; null when there is no card or the answer is lost. */
    public static byte[] transmit(byte[] apdu) {
        boolean lost;
        synchronized (CardField.class) {
            if (card == null) {
                return null;
            }
            byte[] answer = card.process(apdu);
            lost = lostCommand != null && Util.ByteArrayToHexString(apdu).startsWith(lostCommand);
            if (!lost) {
                return answer;
            }
            lostCommand = null;
            if (takeAwayOnLoss) {
                card = null;
            }
        }
        if (takeAwayOnLoss) {
            changed();
        }
        return null;
    }

    /** Runs the listener, on a thread of its own, each time a card is put in or taken away. */
    public static void addListener(Runnable listener) {
        listeners.add(listener);
    }

    public static void removeListener(Runnable listener) {
        listeners.remove(listener);
    }

    private static void changed() {
        for (Runnable listener : listeners) {
            new Thread(listener, "card-field").start();
        }
    }
}
