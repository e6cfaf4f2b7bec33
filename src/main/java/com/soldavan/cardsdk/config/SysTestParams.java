/*
 * Fixed reader number, user name and POS id values for testing.
 */
package com.soldavan.cardsdk.config;

public interface SysTestParams {
    String TEST_VALUE_READERNO = "10000000000";
    String TEST_VALUE_USERNAME = "test";
    String TEST_VALUE_POSID = "95174000";
}
