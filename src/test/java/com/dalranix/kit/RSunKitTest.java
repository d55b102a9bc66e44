/*
 * JUnit tests that pin RSunKit's contract: hex output lengths, freshness of random values,
 * determinism of rsunxGenerate, and that signatures and ciphers only work with the matching key
 * pair. Each test builds its own keys through the helper, so no test shares state with another.
 */
package com.dalranix.kit;

import static org.junit.Assert.*;

import java.util.Map;
import org.junit.Test;

public class RSunKitTest {

    // keys set up from a fresh element and a seed from the counterpart
    private static Map<String, String> keys(String token) {
        String secret = RSunKit.rsunxInit(token, "pw").get("secret");
        // A new challenge is drawn as seed on every call, so two calls for one token give
        // different key pairs.
        return RSunKit.rsunxGenerate(token, "pw", RSunKit.getChallenge(), secret);
    }

    @Test
    public void hashPasswd() {
        String abc = "DDAF35A193617ABACC417349AE20413112E6FA4E89A97EA20A9EEEE64B55D39A"
                + "2192992A274FC1A836BA3C23A3FEEBBD454D4423643CE80E2A9AC94FA54CA49F";
        assertEquals(abc, RSunKit.hash_passwd("abc", null));
        // Expects the salt appended to the password and a null salt adding nothing, so "abc"
        // equals "ab" with salt "c".
        assertEquals(abc, RSunKit.hash_passwd("ab", "c"));
    }

    @Test
    public void challengeIsFreshHex() {
        String c = RSunKit.getChallenge();
        // 64 lowercase hex digits, i.e. 32 bytes.
        assertTrue(c.matches("[0-9a-f]{64}"));
        assertNotEquals(c, RSunKit.getChallenge());
    }

    @Test
    public void initGivesFreshElementAndSecret() {
        Map<String, String> a = RSunKit.rsunxInit("tok", "pw");
        assertTrue(a.get("element").matches("[0-9a-f]{128}"));
        assertTrue(a.get("secret").matches("[0-9a-f]{64}"));
        // Same token and password still give a new secret each time.
        assertNotEquals(a.get("secret"), RSunKit.rsunxInit("tok", "pw").get("secret"));
        assertThrows(NullPointerException.class, () -> RSunKit.rsunxInit(null, "pw"));
    }

    @Test
    public void generateDependsOnlyOnItsInputs() {
        String secret = RSunKit.rsunxInit("tok", "pw").get("secret");
        Map<String, String> a = RSunKit.rsunxGenerate("tok", "pw", "seed", secret);
        // Only checks the two fields together as 256 hex digits, not each length alone.
        assertTrue((a.get("prikey") + a.get("t_chk_sum")).matches("[0-9a-f]{256}"));
        // For a fixed secret, equal inputs give an equal map.
        assertEquals(a, RSunKit.rsunxGenerate("tok", "pw", "seed", secret));
        Map<String, String> b = RSunKit.rsunxGenerate("tok", "pw", "other", secret);
        assertNotEquals(a.get("prikey"), b.get("prikey"));
        assertNotEquals(a.get("t_chk_sum"), b.get("t_chk_sum"));
    }

    @Test
    public void signatureVerifiesOnlyForItsDataAndKey() {
        Map<String, String> k = keys("tok");
        String q = k.get("t_chk_sum");
        String sig = RSunKit.rsunxSignature("tok", "pw", "ch", q, k.get("prikey"), "data").get("signature");
        // Verify returns the int 1 on a match and 0 otherwise.
        assertEquals(1, RSunKit.rsunxVerify("tok", "pw", "ch", sig, q, "data"));
        assertEquals(0, RSunKit.rsunxVerify("tok", "pw", "ch", sig, q, "data2"));
        assertEquals(0, RSunKit.rsunxVerify("tok2", "pw", "ch", sig, keys("tok2").get("t_chk_sum"), "data"));
        // A signature with extra leading hex is rejected, not trimmed.
        assertEquals(0, RSunKit.rsunxVerify("tok", "pw", "ch", "zz" + sig, q, "data"));
    }

    @Test
    public void decryptGivesBackThePlainTextOnlyWithItsKey() {
        Map<String, String> k = keys("tok");
        // Non-ASCII text checks that characters survive the round trip.
        String cipher = RSunKit.rsunxEncrypt("令牌 text", "tok", "pw", k.get("t_chk_sum"), "p").get("cipher");
        Map<String, String> plain = RSunKit.rsunxDecrypt(cipher, k.get("prikey"));
        assertEquals("1", plain.get("status"));
        assertEquals("令牌 text", plain.get("plain"));
        // keys("tok") draws a fresh seed, so this prikey does not match the cipher; decrypt then
        // reports status 500 instead of throwing.
        Map<String, String> wrong = RSunKit.rsunxDecrypt(cipher, keys("tok").get("prikey"));
        assertEquals("500", wrong.get("status"));
        assertEquals("decrypt failed", wrong.get("error"));
        // An empty cipher throws instead of returning an error map.
        assertThrows(NullPointerException.class, () -> RSunKit.rsunxDecrypt("", k.get("prikey")));
    }
}
