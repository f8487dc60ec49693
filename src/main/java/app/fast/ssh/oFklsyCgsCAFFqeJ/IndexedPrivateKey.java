/*
 * Stands in for a private key that lives elsewhere and is known only by a short index and a size
 * in bits, exposing the index as its two-byte encoding.
 */
package app.fast.ssh.oFklsyCgsCAFFqeJ;

import java.security.PrivateKey;

public class IndexedPrivateKey implements PrivateKey, IndexedKey {
  private final short index;
  private final int keysize;

  public IndexedPrivateKey(short index, int keysize) {
    this.index = index;
    this.keysize = keysize;
  }

  @Override
  public short getId() {
    return index;
  }

  @Override
  public String getAlgorithm() {
    return null;
  }

  @Override
  public byte[] getEncoded() {
    // Big-endian: index 0x0102 gives {0x01, 0x02}, and index -1 gives {0xFF, 0xFF}.
    byte[] encoded = new byte[2];
    encoded[0] = (byte) (index >> 8);
    encoded[1] = (byte) index;

    return encoded;
  }

  @Override
  public String getFormat() {
    return "RAW";
  }

  @Override
  public int getSize() {
    return keysize;
  }
}
