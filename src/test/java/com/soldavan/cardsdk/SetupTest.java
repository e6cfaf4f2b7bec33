/*
 * Checks, under Robolectric, that the CardSDK singleton accepts the set-up calls an app makes and
 * then reports the server URL, SDK version, package name, POS id and error number this test
 * expects.
 */
package com.soldavan.cardsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SetupTest {

    @Test
    public void setsUpTheSdkAsAnAppDoes() {
        CardSDK sdk = CardSDK.instance();
        sdk.initContext(RuntimeEnvironment.getApplication());
        sdk.logEnable(true);
        sdk.setLocalUri("/data/local");

        // setServerUrl is expected to return 0 and to store the URL with a trailing slash added
        // when it lacks one (…/ws gives …/ws/), and to return -1 for an https URL.
        assertEquals(0, sdk.setServerUrl("http://127.0.0.1:8080/ws"));
        assertEquals("http://127.0.0.1:8080/ws/", sdk.getServerUrl());
        assertEquals(0, sdk.setServerUrl("http://etc.example/workspace/"));
        assertEquals("http://etc.example/workspace/", sdk.getServerUrl());
        assertEquals(-1, sdk.setServerUrl("https://etc.example/workspace/"));

        assertEquals("V2.7.2." + Jni.getVersion(), sdk.getSDKVersion());
        assertTrue(sdk.getSDKVersion().length() > "V2.7.2.".length());
        assertEquals(RuntimeEnvironment.getApplication().getPackageName(), sdk.getPackageName());
        assertEquals("95174000", sdk.getEtcPosId());
        sdk.setErrno(-5019);
        assertEquals(-5019, sdk.getErrno());
    }
}
