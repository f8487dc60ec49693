/*
 * Builds an X.509 v1 certificate through BouncyCastle, reached only by reflection so the code
 * works with either the Android-bundled copy or the standalone library. The constructor resolves
 * every class from one package prefix and creates a single generator and certificate factory. The
 * setters forward values into that shared generator, and generate then reads its private state,
 * assembles the certificate with an empty signature, DER-encodes it and parses it back through the
 * factory. Setters must therefore run before generate, and calling a setter again overwrites the
 * earlier value.
 */
package app.fast.ssh.oFklsyCgsCAFFqeJ;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.math.BigInteger;
import java.security.PublicKey;
import java.util.Date;

import javax.security.auth.x500.X500Principal;

public class ReflectiveCertGenerator {

    /**
     * All Class handles come from the same prefix, because reflective lookups such as
     * add(ASN1Encodable) only match when argument and parameter classes come from the same copy of
     * the library.
     */
    private final Class CertificateFactory;
    private final Class ASN1EncodableVector;
    private final Class DERBitString;
    private final Class DERSequence;
    private final Class ASN1Encodable;
    private final Object x509V1CertificateGenerator;
    private final Object certificateFactory;

    public ReflectiveCertGenerator()
            throws ClassNotFoundException, NoSuchMethodException, InstantiationException,
                    IllegalAccessException, IllegalArgumentException, InvocationTargetException {

        Class x509V1CertificateGeneratorClass;

        // The prefix stays empty unless the Android copy loads; if neither copy is present, the
        // second ClassNotFoundException reaches the caller.
        String prefix = "";
        try {
            x509V1CertificateGeneratorClass =
                    Class.forName("com.android.org.bouncycastle.x509.X509V1CertificateGenerator");
            prefix = "com.android.";
        } catch (ClassNotFoundException e) {
            x509V1CertificateGeneratorClass =
                    Class.forName("org.bouncycastle.x509.X509V1CertificateGenerator");
        }

        ASN1EncodableVector = Class.forName(prefix + "org.bouncycastle.asn1.ASN1EncodableVector");

        DERBitString = Class.forName(prefix + "org.bouncycastle.asn1.DERBitString");

        CertificateFactory =
                Class.forName(
                        prefix
                                + "org.bouncycastle.jcajce.provider.asymmetric.x509.CertificateFactory");

        DERSequence = Class.forName(prefix + "org.bouncycastle.asn1.DERSequence");
        ASN1Encodable = Class.forName(prefix + "org.bouncycastle.asn1.ASN1Encodable");

        // Both objects are made once through public no-argument constructors and then reused by
        // every later call on this instance.
        @SuppressWarnings("unchecked")
        Object x509V1CertificateGeneratorObject = x509V1CertificateGeneratorClass.getConstructor().newInstance();
        x509V1CertificateGenerator = x509V1CertificateGeneratorObject;

        @SuppressWarnings("unchecked")
        Object certificateFactoryObject = CertificateFactory.getConstructor().newInstance();
        certificateFactory = certificateFactoryObject;
    }

    public Object generate()
            throws ClassNotFoundException, NoSuchMethodException, InstantiationException,
                    IllegalAccessException, IllegalArgumentException, InvocationTargetException,
                    NoSuchFieldException {

        // getDeclaredField looks only in the generator's exact runtime class, so the private
        // fields tbsGen and sigAlgId must be declared there, or NoSuchFieldException is thrown.
        Field tbsGenField = x509V1CertificateGenerator.getClass().getDeclaredField("tbsGen");
        tbsGenField.setAccessible(true);
        Object tbsGen = tbsGenField.get(x509V1CertificateGenerator);

        Method generateTBSCertificate = tbsGen.getClass().getMethod("generateTBSCertificate");
        // The to-be-signed part is built from the values the setters stored earlier.
        Object tbsCertificate = generateTBSCertificate.invoke(tbsGen);

        Field sigAlgIdField = x509V1CertificateGenerator.getClass().getDeclaredField("sigAlgId");
        sigAlgIdField.setAccessible(true);
        Object sigAlgId = sigAlgIdField.get(x509V1CertificateGenerator);

        // A zero-length BIT STRING takes the place of a real signature value.
        Object signature =
                DERBitString.getConstructor(byte[].class).newInstance(new Object[] {new byte[0]});

        // the certificate is assembled with an empty signature
        Object vector = ASN1EncodableVector.getConstructor().newInstance();
        // The parameter type must be the ASN1Encodable class from the same prefix, or getMethod
        // finds nothing.
        Method addMethod = ASN1EncodableVector.getMethod("add", ASN1Encodable);

        // The order follows the X.509 Certificate SEQUENCE of tbsCertificate, signatureAlgorithm,
        // signatureValue; any other order would not parse as a certificate.
        addMethod.invoke(vector, tbsCertificate);
        addMethod.invoke(vector, sigAlgId);
        addMethod.invoke(vector, signature);

        Object derSequence = DERSequence.getConstructor(ASN1EncodableVector).newInstance(vector);

        Method getEncodedMethod = DERSequence.getMethod("getEncoded", String.class);
        Object byteArray = getEncodedMethod.invoke(derSequence, "DER");

        // The factory turns the encoded bytes into a certificate object, returned as Object for
        // the caller to cast.
        Method engineGenerateCertificate =
                CertificateFactory.getMethod("engineGenerateCertificate", InputStream.class);
        engineGenerateCertificate.setAccessible(true);
        return engineGenerateCertificate.invoke(certificateFactory, new ByteArrayInputStream((byte[]) byteArray));
    }

    public void setIssuerDN(X500Principal issuerDN)
            throws ClassNotFoundException, NoSuchMethodException, InstantiationException,
                    IllegalAccessException, IllegalArgumentException, InvocationTargetException {
        // The method is looked up by the argument's runtime class; X500Principal is final, so this
        // lookup always uses the exact type.
        Method setIssuerDN =
                x509V1CertificateGenerator.getClass().getMethod("setIssuerDN", issuerDN.getClass());
        setIssuerDN.invoke(x509V1CertificateGenerator, new Object[] {issuerDN});
    }

    public void setNotAfter(Date date)
            throws ClassNotFoundException, NoSuchMethodException, InstantiationException,
                    IllegalAccessException, IllegalArgumentException, InvocationTargetException {
        // getMethod needs an exact type match, so a Date subclass passed here throws
        // NoSuchMethodException instead of being accepted as a Date.
        Method setNotAfter =
                x509V1CertificateGenerator.getClass().getMethod("setNotAfter", date.getClass());
        setNotAfter.invoke(x509V1CertificateGenerator, new Object[] {date});
    }

    public void setNotBefore(Date date)
            throws ClassNotFoundException, NoSuchMethodException, InstantiationException,
                    IllegalAccessException, IllegalArgumentException, InvocationTargetException {
        Method setNotBefore =
                x509V1CertificateGenerator.getClass().getMethod("setNotBefore", date.getClass());
        setNotBefore.invoke(x509V1CertificateGenerator, new Object[] {date});
    }

    public void setPublicKey(PublicKey key)
            throws ClassNotFoundException, NoSuchMethodException, InstantiationException,
                    IllegalAccessException, IllegalArgumentException, InvocationTargetException {
        // Unlike the other setters, the lookup uses the PublicKey interface, so any key
        // implementation matches.
        Method setPublicKey =
                x509V1CertificateGenerator.getClass().getMethod("setPublicKey", PublicKey.class);
        setPublicKey.invoke(x509V1CertificateGenerator, new Object[] {key});
    }

    public void setSerialNumber(BigInteger serialNumber)
            throws ClassNotFoundException, NoSuchMethodException, InstantiationException,
                    IllegalAccessException, IllegalArgumentException, InvocationTargetException {
        // A BigInteger subclass would fail the exact-type lookup with NoSuchMethodException.
        Method setSerialNumber =
                x509V1CertificateGenerator.getClass().getMethod("setSerialNumber", serialNumber.getClass());
        setSerialNumber.invoke(x509V1CertificateGenerator, new Object[] {serialNumber});
    }

    public void setSignatureAlgorithm(String algorithm)
            throws ClassNotFoundException, NoSuchMethodException, InstantiationException,
                    IllegalAccessException, IllegalArgumentException, InvocationTargetException {
        // The generator turns this name into the algorithm identifier that generate later reads
        // from sigAlgId.
        Method setSignatureAlgorithm =
                x509V1CertificateGenerator.getClass().getMethod("setSignatureAlgorithm", String.class);
        setSignatureAlgorithm.invoke(x509V1CertificateGenerator, new Object[] {algorithm});
    }

    public void setSubjectDN(X500Principal subjectDN)
            throws ClassNotFoundException, NoSuchMethodException, InstantiationException,
                    IllegalAccessException, IllegalArgumentException, InvocationTargetException {
        Method setSubjectDN =
                x509V1CertificateGenerator.getClass().getMethod("setSubjectDN", subjectDN.getClass());
        setSubjectDN.invoke(x509V1CertificateGenerator, new Object[] {subjectDN});
    }
}
