/*
 * Implements RSAPrivateCrtKey without holding any key numbers: getAlgorithm reports "RSA", while
 * each of the eight component getters throws a RuntimeException. Code that only reads the
 * algorithm name, or what KeyBase provides, can use it; anything reading the modulus, primes or
 * exponents fails at runtime.
 */
package app.fast.ssh.oFklsyCgsCAFFqeJ;

import java.math.BigInteger;
import java.security.interfaces.RSAPrivateCrtKey;

public class RsaPrivateKeyStub extends KeyBase implements RSAPrivateCrtKey {

	
	/**
	 * keyRef and keyLength are only forwarded to KeyBase.
	 */
	public RsaPrivateKeyStub(short keyRef, int keyLength) {
		super(keyRef, keyLength);
	}
	
	@Override
	public String getAlgorithm() {
		return "RSA";
	}

    @Override
	public BigInteger getCrtCoefficient() {
		throw new RuntimeException("not supported");
	}

    @Override
	public BigInteger getModulus() {
		throw new RuntimeException("not supported");
	}

    @Override
	public BigInteger getPrimeExponentP() {
		throw new RuntimeException("not supported");
	}

    @Override
	public BigInteger getPrimeExponentQ() {
		throw new RuntimeException("not supported");
	}

    @Override
	public BigInteger getPrimeP() {
		throw new RuntimeException("not supported");
	}

    @Override
	public BigInteger getPrimeQ() {
		throw new RuntimeException("not supported");
	}

    @Override
	public BigInteger getPrivateExponent() {
		throw new RuntimeException("not supported");
	}

    @Override
	public BigInteger getPublicExponent() {
		throw new RuntimeException("not supported");
	}


}
