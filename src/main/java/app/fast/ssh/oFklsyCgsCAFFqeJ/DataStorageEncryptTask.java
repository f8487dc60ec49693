/*
 * Sends the given bytes as the data field of one command APDU and returns the raw response. It
 * logs the command and the response as hex between begin and end trace markers. As a Callable, it
 * can run on an executor thread while the caller waits on its result.
 */
package app.fast.ssh.oFklsyCgsCAFFqeJ;

import java.util.concurrent.Callable;

class DataStorageEncryptTask implements Callable<byte[]> {
    DataStorageEncryptTask(byte[] data) {
        this.dataToEncrypt = data;
    }

    /**
     * Held as given and read only when call builds the command.
     */
    final byte[] dataToEncrypt;

    @Override
    public byte[] call() throws Exception {
        TraceLog.beginLog("encryptUsingDataStorageDekKey_VTee");
        // This is the four-byte CLA, INS, P1, P2 header. The Lc-prefixed data field is appended
        // next.
        byte[] cmd = {(byte) 0x00, (byte) 0x05, (byte) 0x00, (byte) 0x00};
        ApduBuilder apdu = ApduBuilder.of(cmd);
        apdu.append(CardApduChannel.encodeDataWithLc(dataToEncrypt));
        TraceLog.debugLog("VTee (encryptUsingDataStorageDekKey) CAPDU= " + TraceLog.fromByteArrayToHexString(apdu.getBytes()));
        // Blocks until the card answers. The response bytes are returned unchanged.
        byte[] ret = CardApduChannel.performAPDU(apdu.getBytes());
        TraceLog.debugLog("VTee (encryptUsingDataStorageDekKey) RAPDU= " + TraceLog.fromByteArrayToHexString(ret));
        TraceLog.endLog("encryptUsingDataStorageDekKey_VTee");
        return ret;
    }
}
