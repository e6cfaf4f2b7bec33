/*
 * Lazily creates one shared OBUManager from CardSDK's app context on the first getManager call.
 */
package com.soldavan.cardsdk;

import etc.obu.service.OBUManager;

public class JLReaderManager {
    private static class SingletonHolder {
        private static final OBUManager INSTANCE = new OBUManager(CardSDK.instance().getAppContext());
    }

    private JLReaderManager() {
    }

    public static OBUManager getManager() {
        return SingletonHolder.INSTANCE;
    }
}
