/*
 * Builds one fixed command APDU around the caller's data, sends it to the card and returns the raw
 * response bytes, so the exchange can run on an executor as a Callable.
 */
package app.fast.ssh.oFklsyCgsCAFFqeJ;

import java.util.concurrent.Callable;

class EncryptTask implements Callable<byte[]> {

    final byte[] dataToEncrypt;

    EncryptTask(byte[] dataToEncrypt) {
        this.dataToEncrypt = dataToEncrypt;
    }

    @Override
    public byte[] call() throws Exception {
        CardLog.beginLog("encryptUsingWalletDekKey_VTee");
        // The four-byte header is fixed; only the data part changes between calls.
        ApduCommand capdu = ApduCommand.of(new byte[] {0x00, 0x08, 0x14, 0x00});
        // The data is prefixed with its length before being appended after the header, so the card
        // can find where the payload ends.
        byte[] lcLeData = CardIo.encodeDataWithLc(dataToEncrypt);
        capdu.append(lcLeData);
        CardLog.debugLog(
                "VTee (encryptUsingWalletDekKey) CAPDU= "
                        + CardLog.fromByteArrayToHexString(capdu.getBytes()));
        // The response is returned unparsed; the caller must interpret any status bytes it
        // carries.
        byte[] rapdu = CardIo.performAPDU(capdu.getBytes());
        CardLog.debugLog(
                "VTee (encryptUsingWalletDekKey) RAPDU= " + CardLog.fromByteArrayToHexString(rapdu));
        CardLog.endLog("encryptUsingWalletDekKey_VTee");
        return rapdu;
    }
}
