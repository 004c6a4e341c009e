package stubs.core;

import io.miviVia.endpoint.EndpointID;
import io.miviVia.endpoint.FederationID;
import io.miviVia.endpoint.Signet;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.spec.NamedParameterSpec;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Base64;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The stand-in's core identity: an ML-DSA-87 signing key and an ML-KEM-1024 public key under a
 * federation and endpoint ID of their own, made at first start and kept in core.properties of the
 * given folder. Agents learn it as their core signet and verify core signatures with it.
 */
final class CoreKeys {
    private static final Logger LOG = Logger.getLogger(CoreKeys.class.getSimpleName());
    private static final String FILE_NAME = "core.properties";
    private static final String FEDERATION_ID = "federationID";
    private static final String ENDPOINT_ID = "endpointID";
    private static final String ALIAS = "alias";
    private static final String ML_DSA_PRIVATE_KEY = "mlDsaPrivateKey";
    private static final String ML_DSA_PUBLIC_KEY = "mlDsaPublicKey";
    private static final String ML_KEM_PUBLIC_KEY = "mlKemPublicKey";

    private final PrivateKey signingKey;
    private final Signet signet;

    private CoreKeys(PrivateKey signingKey, Signet signet) {
        this.signingKey = signingKey;
        this.signet = signet;
    }

    static CoreKeys loadOrCreate(File folder) throws IOException, GeneralSecurityException {
        File file = new File(folder, FILE_NAME);
        Properties properties = new Properties();
        if (file.exists()) {
            try (Reader reader = new FileReader(file)) {
                properties.load(reader);
            }
        } else {
            LOG.log(Level.INFO, "Generating core keys in {0}", folder);
            KeyPairGenerator dsaGenerator = KeyPairGenerator.getInstance("ML-DSA", "SUN");
            dsaGenerator.initialize(NamedParameterSpec.ML_DSA_87);
            KeyPair dsa = dsaGenerator.generateKeyPair();
            KeyPairGenerator kemGenerator = KeyPairGenerator.getInstance("ML-KEM", "SunJCE");
            kemGenerator.initialize(NamedParameterSpec.ML_KEM_1024);
            properties.setProperty(FEDERATION_ID, new FederationID().toString());
            properties.setProperty(ENDPOINT_ID, new EndpointID().toString());
            properties.setProperty(ALIAS, Long.toString(new SecureRandom().nextLong()));
            properties.setProperty(ML_DSA_PRIVATE_KEY, encode(dsa.getPrivate().getEncoded()));
            properties.setProperty(ML_DSA_PUBLIC_KEY, encode(dsa.getPublic().getEncoded()));
            properties.setProperty(ML_KEM_PUBLIC_KEY, encode(kemGenerator.generateKeyPair().getPublic().getEncoded()));
            if (!folder.isDirectory() && !folder.mkdirs()) {
                throw new IOException("Cannot create " + folder);
            }
            // Only the owner may read the signing key
            file.createNewFile();
            file.setReadable(false, false);
            file.setReadable(true, true);
            try (Writer writer = new FileWriter(file)) {
                properties.store(writer, "Core stand-in keys");
            }
        }
        Signet signet = new Signet(FederationID.fromString(properties.getProperty(FEDERATION_ID)),
                EndpointID.fromString(properties.getProperty(ENDPOINT_ID)));
        signet.setAlias(Long.parseLong(properties.getProperty(ALIAS)));
        signet.setEncodedPQDSAPublicKey(decode(properties.getProperty(ML_DSA_PUBLIC_KEY)));
        signet.setEncodedPQKEMPublicKey(decode(properties.getProperty(ML_KEM_PUBLIC_KEY)));
        PrivateKey signingKey = KeyFactory.getInstance("ML-DSA", "SUN")
                .generatePrivate(new PKCS8EncodedKeySpec(decode(properties.getProperty(ML_DSA_PRIVATE_KEY))));
        return new CoreKeys(signingKey, signet);
    }

    /** @return The core signet: IDs, alias and public keys, no network address */
    Signet getSignet() {
        return signet.createCopy();
    }

    /** @return ML-DSA-87 signature of the data with the core key */
    byte[] sign(byte[] data) throws GeneralSecurityException {
        Signature signature = Signature.getInstance("ML-DSA", "SUN");
        signature.initSign(signingKey);
        signature.update(data);
        return signature.sign();
    }

    private static String encode(byte[] bytes) {
        return Base64.getEncoder().encodeToString(bytes);
    }

    private static byte[] decode(String text) {
        return Base64.getDecoder().decode(text);
    }
}
