/*
 * Imports RSA key material into a native store and returns handle objects carrying the store's
 * short id and the key size in bits. Private keys come from CRT specs or PKCS#8 bytes; public keys
 * come from modulus and exponent specs or X.509 bytes. The platform KeyFactory decodes the encoded
 * forms first, and the decoded numbers then take the same native import path as the spec forms.
 * Key spec export, key translation and provider lookup are not supported.
 */
package app.fast.ssh.oFklsyCgsCAFFqeJ;

import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyFactory;
import java.security.KeyFactorySpi;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.PublicKey;
import java.security.interfaces.RSAPrivateCrtKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.RSAPrivateCrtKeySpec;
import java.security.spec.RSAPrivateKeySpec;
import java.security.spec.RSAPublicKeySpec;
import java.security.spec.X509EncodedKeySpec;

public class RsaKeyFactory {

    private String algorithm;

    /**
     * Only the algorithm name is kept; the spi and provider arguments are not stored.
     */
    protected RsaKeyFactory(KeyFactorySpi keyFacSpi, Provider provider, String algorithm) {
        this.algorithm = algorithm;

    }

    /**
     * Every getInstance variant rejects only a null name; any other name is accepted here, and an
     * unknown one fails later in the X.509 branch of generatePublic.
     */
    public static RsaKeyFactory getInstance(String algorithm) throws NoSuchAlgorithmException {
        if(algorithm == null){
            throw new NullPointerException();
        }
        return new RsaKeyFactory(null, null, algorithm);

    }

    public static RsaKeyFactory getInstance(String algorithm, String provider) throws NoSuchAlgorithmException, NoSuchProviderException{
        if(algorithm == null) {
            throw new NullPointerException();
        }
        return new RsaKeyFactory(null, null,algorithm);

    }

    public static RsaKeyFactory getInstance(String algorithm, Provider provider) throws NoSuchAlgorithmException{
        if(algorithm == null) {
            throw new NullPointerException();
        }
        return new RsaKeyFactory(null, null, algorithm);

    }

    public final PrivateKey generatePrivate(KeySpec keySpec) throws InvalidKeySpecException {
        if(keySpec == null) {
            throw new InvalidKeySpecException("keySpec == null");
        }
        RsaPrivateHandle privkeyAndHandle = null;
        // RSAPrivateCrtKeySpec extends RSAPrivateKeySpec, so it must be tested first; the plain
        // parent type has no CRT values and is rejected below.
        if(keySpec instanceof RSAPrivateCrtKeySpec) {
            RSAPrivateCrtKeySpec crtKeySpec = (RSAPrivateCrtKeySpec)keySpec;
            byte[] p = NativeRsa.BigInteger2Array(crtKeySpec.getPrimeP());
            byte[] q = NativeRsa.BigInteger2Array(crtKeySpec.getPrimeQ());
            byte[] coeff = NativeRsa.BigInteger2Array(crtKeySpec.getCrtCoefficient());
            byte[] dp = NativeRsa.BigInteger2Array(crtKeySpec.getPrimeExponentP());
            byte[] dq = NativeRsa.BigInteger2Array(crtKeySpec.getPrimeExponentQ());
            byte[] n = NativeRsa.BigInteger2Array(crtKeySpec.getModulus());
            // The bit size is the modulus array's length times eight, so a 256-byte array is
            // passed as 2048.
            short dataId = NativeRsa.generateRsaCrtPrivate(p, q, coeff, dp, dq, (short)(n.length*8));
            privkeyAndHandle = new RsaPrivateHandle(dataId, (short)(n.length*8));
            // Tracing prints only when the native side's trace level is above 9.
            if(NativeRsa.trace > 9)
            {
                System.out.println("generatePrivate returns key: " + privkeyAndHandle + " with index: " + dataId + " with len: " + (short)(n.length*8) );
            }
        } else {
            // Only PKCS8EncodedKeySpec gets past this check: a plain RSAPrivateKeySpec and any
            // other spec type are both rejected.
            if((keySpec instanceof RSAPrivateKeySpec) || !(keySpec instanceof PKCS8EncodedKeySpec)) {
                throw new InvalidKeySpecException("Support only RSAPrivateCrtKeySpec, PKCS8EncodedKeySpec; got " + keySpec.getClass().getName());
            }
            try {
                // PKCS#8 bytes are always decoded with the platform "RSA" factory, whatever name
                // this instance holds; the cast needs a CRT key, and a key of another type ends in
                // ClassCastException rather than InvalidKeySpecException.
                RSAPrivateCrtKey rsaPrivateKey_p8e = (RSAPrivateCrtKey)KeyFactory.getInstance("RSA").generatePrivate(keySpec);
                byte[] p = NativeRsa.BigInteger2Array(rsaPrivateKey_p8e.getPrimeP());
                byte[] q = NativeRsa.BigInteger2Array(rsaPrivateKey_p8e.getPrimeQ());
                byte[] coeff = NativeRsa.BigInteger2Array(rsaPrivateKey_p8e.getCrtCoefficient());
                byte[] dp = NativeRsa.BigInteger2Array(rsaPrivateKey_p8e.getPrimeExponentP());
                byte[] dq = NativeRsa.BigInteger2Array(rsaPrivateKey_p8e.getPrimeExponentQ());
                byte[] n = NativeRsa.BigInteger2Array(rsaPrivateKey_p8e.getModulus());
                short dataId = NativeRsa.generateRsaCrtPrivate(p, q, coeff, dp, dq, (short)(n.length*8));
                privkeyAndHandle = new RsaPrivateHandle(dataId, (short)(n.length*8));
                if(NativeRsa.trace > 9)
                {
                    System.out.println("generatePrivate returns key: " + privkeyAndHandle + " with index: " + dataId + " with len: " + (short)(n.length*8) );
                }
            } catch (NoSuchAlgorithmException e) {
                throw new InvalidKeySpecException("Fail to get algorithm RSA for keySpec");
            }
        }
        return privkeyAndHandle;
    }

    public final PublicKey generatePublic(KeySpec keySpec) throws InvalidKeySpecException {

        if(keySpec == null) {
            throw new InvalidKeySpecException("keySpec == null");
        }
        PublicKey pubKey = null;
        if(keySpec instanceof RSAPublicKeySpec) {
            byte[] e = NativeRsa.BigInteger2Array(((RSAPublicKeySpec) keySpec).getPublicExponent());
            byte[] n = NativeRsa.BigInteger2Array(((RSAPublicKeySpec) keySpec).getModulus());
            // The native store returns a short id, and the handle pairs it with the bit length
            // worked out as for private keys.
            short dataId = NativeRsa.generatePublic(e, n);
            pubKey = new PublicKeyHandle(dataId, n.length*8);
        } else {
            if(!(keySpec instanceof X509EncodedKeySpec)) {
                throw new InvalidKeySpecException("Support only RSAPublicKeySpec/X509EncodedKeySpec; got " + keySpec.getClass().getName());
            }
            try {
                // X.509 bytes are decoded with this instance's algorithm name, so an unknown name
                // becomes InvalidKeySpecException.
                pubKey = KeyFactory.getInstance(algorithm).generatePublic(keySpec);
                // A decoded key that is not RSA is returned as the platform object, without a
                // native import.
                if(pubKey instanceof RSAPublicKey){
                    RSAPublicKey rsaPubKey = (RSAPublicKey)pubKey;
                    byte[] e = NativeRsa.BigInteger2Array(rsaPubKey.getPublicExponent());
                    byte[] n = NativeRsa.BigInteger2Array(rsaPubKey.getModulus());
                    short dataId = NativeRsa.generatePublic(e, n);
                    pubKey = new PublicKeyHandle(dataId, n.length*8);
                }
            } catch (NoSuchAlgorithmException nsae) {
                throw new InvalidKeySpecException("Fail to get algorithm " + algorithm + " for keySpec");
            }
        }
        return pubKey;
    }

    public final String getAlgorithm() {
        return this.algorithm;
    }

    /**
     * getKeySpec and translateKey always throw RuntimeException, and getProvider returns null.
     */
    public final <T extends KeySpec> T getKeySpec(Key key, Class<T> keySpec) throws InvalidKeySpecException {
        throw new RuntimeException("not supported");
    }

    public final Provider getProvider() {
        return null;
    }

    public final Key translateKey(Key key) throws InvalidKeyException{
        throw new RuntimeException("not supported");
    }

}
