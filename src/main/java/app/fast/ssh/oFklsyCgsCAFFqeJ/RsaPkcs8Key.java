/*
 * An RSA private key whose encoded bytes come from a fixed Base64 constant, decoded on each
 * getEncoded call and labelled PKCS#8. The numeric key components come from the stub superclass,
 * whose getters all throw.
 */
package app.fast.ssh.oFklsyCgsCAFFqeJ;

import android.util.Base64;

public class RsaPkcs8Key extends RsaPrivateKeyStub {

	/**
	 * Both arguments go straight to the superclass; this class keeps no state of its own.
	 */
	public RsaPkcs8Key(short keyRef, int keyLength) {
		super(keyRef, keyLength);
	}

	public byte[] getEncoded() {
		// Decoding happens on every call, so each caller receives a new array and changing it
		// cannot alter what later calls return.
		byte [] d = Base64.decode(
			"MIIPgrDMMQGYPjbgttdM4f2TZHXZVZGBCeRrcsVgZdGCJtQIWSCdrrOW9iLPKjnEJNpHIJd3WdHa"
		+	"UBiZx5vNHW1jfHMgNcr0IH+WKCcoGac+7H3DdXa+sNm0Fr0dBJ7qHghcwZTotOAGvclvbd7PTwI0"
		+	"LgebZo2w94oobTQNtSBJ5+Jal+H1Wt1+tKHrDkFKdWB0biyK4pG5hk2inPotZEuWc1pvSaPKRSIM"
		+	"gYA+y5YNdVm3neX0gm4vyfrAUlntIN5cWEkfN+6LGN7rJgnv+rdXNhL0xeyNrRgeOHjS2eCWNDNS"
		+	"akP7jN13squNabY0d76mxnz8riwhQJTb2n+d40PTyFnZyZe2jkSw6sJ82yVZNMYYcdwJLqLvgfUC"
		+	"16VAN8WKszaUMbWf5bY/pUDHAZEMDaoTwNaHU5ysrLXLKoGmohW1++6b9d0BC7ttPGMfTpFoRNut"
		+	"kYfoEKHLFNWiql0U0FtvSF1uX+bNe/+5vhHSBICRt2rTuVzMbtXjURo+dZetX52TpXI8aIhQQ79m"
		+	"lnJ367QCZ2kv6os0HVAYHzA9f4Nlzv5UUeYRcOcXAbE7PB3bAkOA7hekGSTD3PgIsSFa4mWmafL0"
		+	"SKrr/u1bSBjQGdrMCtrZJvil4tj1aqlANtFR0Lrzn4zrT6smB5Ph/byCm4iM3GCQPu3vZldYrDMw"
		+	"e3Off3K+yhR5GFQfOzNXgpmKbFVrZCtknRHMiMGyE1hajrcHFV0fLAh/y20bs1OacD7GtWVOfHZC"
		+	"d247Z/GJ0DTZwz3l/lOzXXwLk2bmlder+9rDv55/Cb5zQsE10VQQbA60ylPd4mmaQx1oZUWCe6Fm"
		+	"oMXsmbnsEw==", Base64.DEFAULT);
		if (d == null)
			throw new RuntimeException("Fail to parse pkcs8 rsa key");
		return d;
	}

    @Override
	public String getFormat() {
		// Names the encoding of the bytes returned by getEncoded.
		return "PKCS#8";
	}
	
}
