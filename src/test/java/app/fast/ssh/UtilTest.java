package app.fast.ssh;

import static org.junit.Assert.assertEquals;

import app.fast.ssh.util.AESEncryption;
import app.fast.ssh.util.ApkInfoExtractor;

import org.junit.Test;

public class UtilTest {

    @Test
    public void compareVersionComparesNumbersPartByPart() {
        assertEquals(1, ApkInfoExtractor.compareVersion("1.10", "1.9"));
        assertEquals(-1, ApkInfoExtractor.compareVersion("1.0", "2.0"));
        assertEquals(0, ApkInfoExtractor.compareVersion("2.0", "2"));
    }

    @Test
    public void encryptedConfigsSurviveLineBreaks() throws Exception {
        String sealed = AESEncryption.encrypt("{\"profilev5\":{}}", "AES_KEY_16_CHARS");
        String wrapped = sealed.substring(0, 10) + "\r\n" + sealed.substring(10);
        assertEquals("{\"profilev5\":{}}", AESEncryption.decrypt(wrapped, "AES_KEY_16_CHARS"));
    }
}
