package com.lantenex.android.britishgas.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import javax.crypto.BadPaddingException;

import standin.androidkeystore.AndroidKeyStoreStandIn;

/**
 * The sign-in tokens as the token handler stores them (API 23 and up: one keystore AES key per
 * token, the IV read right after each encryption) and as the payment and top-up screens read them
 * back: only when both aliases exist, with the stored IV.
 */
@RunWith(RobolectricTestRunner.class)
public class CryptoHelperTest {

    private String[] stored;

    @Before
    public void setUp() throws Exception {
        AndroidKeyStoreStandIn.install();
        CryptoHelper helper = CryptoHelper.getInstance();
        String access = helper.encryptAesGcm(helper.getOrCreateAesKey("uaaAccess"), "access-token-1");
        String accessIv = helper.getIvBase64();
        String refresh = helper.encryptAesGcm(helper.getOrCreateAesKey("uaaRefresh"), "refresh-token-1");
        String refreshIv = helper.getIvBase64();
        stored = new String[] {access, accessIv, refresh, refreshIv};
    }

    @Test
    public void storedTokensComeBackTheSame() throws Exception {
        CryptoHelper helper = CryptoHelper.getInstance();
        assertTrue(helper.hasAlias("uaaAccess") && helper.hasAlias("uaaRefresh"));
        assertEquals("access-token-1",
                CryptoHelper.decryptAesGcm(helper.getOrCreateAesKey("uaaAccess"), stored[0], stored[1]));
        assertEquals("refresh-token-1",
                CryptoHelper.decryptAesGcm(helper.getOrCreateAesKey("uaaRefresh"), stored[2], stored[3]));
    }

    /**
     * Once the keystore has lost the keys the readers skip decrypting; a key made afresh under the
     * alias refuses the old text with an exception the readers catch.
     */
    @Test
    public void lostKeysLeaveTheTokensUnread() throws Exception {
        AndroidKeyStoreStandIn.install();
        CryptoHelper helper = CryptoHelper.getInstance();
        assertFalse(helper.hasAlias("uaaAccess") || helper.hasAlias("uaaRefresh"));
        try {
            CryptoHelper.decryptAesGcm(helper.getOrCreateAesKey("uaaAccess"), stored[0], stored[1]);
            fail("a new key read the old token");
        } catch (BadPaddingException expected) {
            // AEADBadTagException: one of the exceptions the readers catch
        }
    }
}
