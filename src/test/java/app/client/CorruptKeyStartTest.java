/*
 * Checks that start-up replaces an unusable stored private key and then comes up in real mode. A
 * custom application subclass plants the bad key in preferences before the normal onCreate runs,
 * and the single test then inspects the client the start produced.
 */
package app.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import com.obronex.cumulus.app.CumulusApplication;

/** The app's start with a damaged private key (a class of its own: the MDG client is made once a JVM). */
@RunWith(RobolectricTestRunner.class)
@Config(application = CorruptKeyStartTest.StartWithCorruptKey.class)
public class CorruptKeyStartTest {

    public static class StartWithCorruptKey extends CumulusApplication {
        @Override
        public void onCreate() {
            // An encoded key whose checksum no longer matches its bytes.
            String damaged = "1:" + "A".repeat(43) + "=:" + "0".repeat(64);
            // commit writes synchronously, so the value is already stored when super.onCreate runs
            // and reads it.
            getSharedPreferences("mdgLibClient", MODE_PRIVATE).edit().putString("tdg.lib.private.key", damaged).commit();
            super.onCreate();
        }
    }

    @Test
    public void aCorruptKeyIsReplacedAtStartAndRealModeComesUp() throws Exception {
        assertFalse(MdgProxy.isDemoMode());
        String key = MdgClient.getInstance(null).getPrivateKey();
        // The replacement must be exactly 64 lowercase hex characters; the key itself is the
        // failure message, so a bad value shows in the report.
        assertTrue(key, key.matches("[0-9a-f]{64}"));
        // The local id must be the SHA-256 of the new key using RealModeTest's helper, so an id
        // left over from the damaged key fails here.
        assertEquals(RealModeTest.sha256(key), MdgProxy.getLocalId());
    }
}
