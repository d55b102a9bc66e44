/*
 * Walks through each RSunKit call in order, with each returned map feeding later calls. It hashes
 * the password, creates an element and secret, and derives prikey and t_chk_sum from a seed. It
 * then signs and verifies the text against a challenge, and encrypts with t_chk_sum and decrypts
 * with prikey.
 */
import com.dalranix.kit.RSunKit;
import java.util.Map;

// Runs every call of the kit, as the README shows
public class Example {

    public static void main(String[] args) {
        // With fewer than three arguments it prints usage and returns before any kit call.
        if (args.length < 3) {
            System.out.println("usage: Example TOKEN PASSWORD TEXT");
            return;
        }
        String token = args[0], passwd = args[1], text = args[2];
        System.out.println("hash_passwd " + RSunKit.hash_passwd(passwd, "salt"));
        Map<String, String> init = RSunKit.rsunxInit(token, passwd);
        System.out.println("rsunxInit " + init);
        // the counterpart would answer the element with a seed; a fresh challenge stands for it
        String seed = RSunKit.getChallenge();
        // The secret from rsunxInit is required here.
        Map<String, String> keys = RSunKit.rsunxGenerate(token, passwd, seed, init.get("secret"));
        System.out.println("rsunxGenerate " + keys);
        // q, the t_chk_sum, is the value that verify and encrypt use.
        String challenge = RSunKit.getChallenge(), q = keys.get("t_chk_sum");
        System.out.println("getChallenge " + challenge);
        String sig = RSunKit.rsunxSignature(token, passwd, challenge, q, keys.get("prikey"), text).get("signature");
        System.out.println("rsunxSignature " + sig);
        // Uses the same token, password, challenge and q as the signature, so the text should
        // verify.
        System.out.println("rsunxVerify " + RSunKit.rsunxVerify(token, passwd, challenge, sig, q, text));
        String cipher = RSunKit.rsunxEncrypt(text, token, passwd, q, "").get("cipher");
        System.out.println("rsunxEncrypt " + cipher);
        // Decrypt needs only the cipher and the prikey paired with q.
        System.out.println("rsunxDecrypt " + RSunKit.rsunxDecrypt(cipher, keys.get("prikey")));
    }
}
