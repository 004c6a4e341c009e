/*
 * Central singleton for this client's cryptography and account security. It registers the cached
 * JCA providers and owns the password-protected KeyVault, which holds ML-KEM and ML-DSA key pairs
 * under a millisecond-timestamp alias. Outgoing data is encrypted with a random AES temporal key;
 * that key is wrapped for the recipient by ML-KEM encapsulation plus an AES key hashed from the
 * shared secret, and packets are signed with ML-DSA. Incoming packets pass a replay check on the
 * envelope bytes and a signature check before the reverse unwrap. Ciphers, digests, signers and
 * generators are borrowed from HybridProvider pools, chosen by payload length and returned in
 * finally blocks. Login, password change, expiry scheduling, jumpgate-based password recovery with
 * time-stepped six-digit codes, and full zeroization also run through this class, with marker
 * files in the user home recording recovery state.
 */
package io.miviVia.security;

import io.miviVia.MiviVia;
import io.miviVia.MiviViaException;
import io.miviVia.cli.Field;
import io.miviVia.common.ChangeTarget;
import io.miviVia.common.ChangeType;
import io.miviVia.common.ConcurrentLRUCache;
import io.miviVia.common.SelectorScheduler;
import io.miviVia.content.BodyPart;
import io.miviVia.content.HyperContent;
import io.miviVia.conversation.Conversation;
import io.miviVia.conversation.ConversationChangeListener;
import io.miviVia.conversation.ConversationFactory;
import io.miviVia.conversation.ConversationID;
import io.miviVia.conversation.ConversationType;
import io.miviVia.endpoint.Endpoint;
import io.miviVia.endpoint.EndpointFactory;
import io.miviVia.endpoint.EndpointID;
import io.miviVia.endpoint.FederationID;
import io.miviVia.endpoint.SignedEmailAddress;
import io.miviVia.endpoint.Signet;
import io.miviVia.fileSystem.SecureFile;
import io.miviVia.fileSystem.SecureFileSystem;
import io.miviVia.json.JSONArray;
import io.miviVia.json.JSONException;
import io.miviVia.message.Message;
import io.miviVia.message.MessageFactory;
import io.miviVia.message.MessageID;
import io.miviVia.message.MessageType;
import io.miviVia.networking.Constants;
import io.miviVia.networking.Packet;
import io.miviVia.networking.Payload;
import io.miviVia.networking.PayloadVault;
import io.miviVia.networking.TransactionID;
import io.miviVia.networking.Transporter;
import io.miviVia.notification.Notification;
import io.miviVia.salutation.SalutationManager;
import io.miviVia.security.bouncyCastle.BouncyCastleCachedProvider;
import io.miviVia.security.hybrid.HybridProvider;
import io.miviVia.security.password.Password;
import io.miviVia.security.password.scoring.Result;
import io.miviVia.security.password.scoring.TimeEstimate;
import io.miviVia.security.password.utils.Configuration;
import io.miviVia.security.password.utils.ConfigurationBuilder;
import io.miviVia.security.password.utils.Dictionary;
import io.miviVia.security.password.utils.Feedback;
import io.miviVia.security.password.utils.FeedbackUtil;
import io.miviVia.security.password.utils.Generator;
import io.miviVia.security.standard.StandardCombinedProvider;
import io.miviVia.security.tls.TLSHandshakeProviderSelector;
import io.miviVia.security.miviViaSSL.OpenSSLProvider;
import io.miviVia.tag.Tag;
import io.miviVia.utils.Utils;
import io.miviVia.vortex.agents.Reason;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Security;
import java.security.Signature;
import java.security.SignatureException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.NamedParameterSpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;
import java.util.function.ToLongFunction;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.CRC32C;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KEM;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.crypto.digests.SHA256Digest;
import org.bouncycastle.crypto.generators.HKDFBytesGenerator;
import org.bouncycastle.crypto.params.HKDFParameters;

/**
 * Implements ConversationChangeListener so that changes to jumpgate conversations keep the
 * recovery marker file and this endpoint's jumpgate container in step. begin registers it with
 * ConversationFactory and shutdown removes it again.
 */
public class SecurityManager implements ConversationChangeListener {

    public static final String OLD_RECOVERY_ENABLED_FILE_NAME = "recovery";

    /**
     * The presence of this empty marker file is the recovery-enabled flag read by
     * isPasswordRecoveryEnabled. It is created whenever this endpoint owns a jumpgate conversation
     * or posts a container to one, and it is deleted by purgeRecoveryFile.
     */
    public static final String RECOVERY_ENABLED_ABSOLUTE_PHYSICAL_PATH_NAME = MiviVia.getUserHome()
            + File.separator + "24" + File.separator + "a112eaf9-2200-4ab1-bc95-7d07a97722b2";
    public static final String OLD_FORCE_CHANGE_PASSWORD_FILE_NAME = "6996";
    /**
     * The presence of this marker file means the next login may supply the base-32 encrypted
     * recovery password instead of the real one. setExpectRecoveryPassword creates or deletes it,
     * generateRecoveryPassword sets it and changePassword clears it.
     */
    public static final String FORCE_CHANGE_PASSWORD_ABSOLUTE_PHYSICAL_PATH_NAME = MiviVia.getUserHome()
            + File.separator + "69" + File.separator + "e10468fb-55f7-4ac8-9746-0f9bef717281";

    private static final String CIPHER_ALGORITHM = "AES";
    private static final String KEY_GENERATOR_ALGORITHM = "AES";
    private static final String ML_KEM_ALGORITHM = "ML-KEM";
    private static final String ML_DSA_ALGORITHM = "ML-DSA-87";
    private static final NamedParameterSpec ML_KEM_1024 = new NamedParameterSpec("ML-KEM-1024");
    private static final NamedParameterSpec ML_DSA_87 = new NamedParameterSpec("ML-DSA-87");
    private static final String HASH_ALGORITHM = "PBKDF2WithHmacSHA256";
    private static final int AES_KEY_SIZE = 256;
    /**
     * Payload size handed to the hybrid selector when a temporal-key generator is borrowed,
     * because no real payload length is known at that point.
     */
    private static final int TEMPORAL_KEY_SELECTION_BYTES = 32;
    /**
     * First byte of each envelope written by TemporalKeyEnvelope.encode. decode rejects any other
     * value, so changing this constant makes envelopes written with the old value unreadable.
     */
    private static final byte TEMPORAL_KEY_ENVELOPE_VERSION = 1;
    /**
     * Prefix hashed ahead of the ML-KEM shared secret in deriveWrappingKey. Sender and receiver
     * must use identical bytes, otherwise unwrapping silently yields a wrong key, because the
     * unpadded cipher has nothing to check.
     */
    private static final byte[] TEMPORAL_KEY_INFO
            = "MiviVia-PQ-Temporal-Key-v1".getBytes(StandardCharsets.UTF_8);
    /**
     * Each thread gets its own SecureRandom for seeding key pair generators and KEM encapsulators,
     * so no instance is shared between threads.
     */
    private static final ThreadLocal<SecureRandom> SECURE_RANDOM = ThreadLocal.withInitial(SecureRandom::new);

    /**
     * Encrypted vault file. Its existence is what isInitialized and checkKeyVault test, and its
     * raw bytes are also hashed by generateJumpgateSecret into the recovery secret.
     */
    @Field(description = "Key VAULT FILE")
    private final File KEY_VAULT_FILE;
    private static final String OLD_KEY_STORE_NAME = "42-24";
    private static final String KEY_STORE_ABSOLUTE_PHYSICAL_PATH_NAME
            = MiviVia.getUserHome() + File.separator + "42" + File.separator + "a112eaf9-2200-4ab1-bc95-7d07a97722b2";

    /**
     * Alias of the vault's current key entry, which createLocalKeyEntry sets to the creation time
     * in milliseconds. getAlias, getKeyVault and saveKeyVaultOrThrow refresh it, and
     * getLocalMLDSAPrivateKey reads it, so signing follows whichever entry was last read.
     */
    private Long alias;
    @Field(description = "Log")
    private final static Logger LOG = Logger.getLogger(SecurityManager.class.getSimpleName());
    /**
     * These locks are static ReentrantLocks. Reentrancy is required here: several guarded methods
     * call others that take the same lock, such as getAccountStatistics calling
     * saveAccountStatistics, and setZeroizerPassword calling getZeroizerTriggerModel.
     */
    private static final ReentrantLock passwordStateLock = new ReentrantLock();
    private static final ReentrantLock keyVaultLock = new ReentrantLock();
    private static final ReentrantLock accountStatisticsLock = new ReentrantLock();
    private static final ReentrantLock zeroizerTriggerModelLock = new ReentrantLock();
    private static final ReentrantLock zeroizationLock = new ReentrantLock();
    private static final ReentrantLock recoveryLock = new ReentrantLock();

    /**
     * Null while the vault is locked. validatePassword and changePassword set it, shutdown clears
     * it, and getKeyVault cannot open an existing vault file without it.
     */
    private char[] passwordLock;//KeyVault password
    private static final int HASH_ITERATIONS = 20000;
    private static final int HASH_SALT_LENGTH = 32; // in bytes
    private static final int DESIRED_KEY_LENGTH = 256;
    private KeyVault keyVault;
    private Password passwordEstimator;
    /**
     * Records whether the cached estimator's dictionary included the current password, so
     * getPasswordEstimator rebuilds the estimator when a caller asks for the other variant.
     */
    private boolean passwordEstimatorIncludesCurrent = false;
    private final AbstractCachedProvider bouncyCastleProvider;
    private final HybridProvider hybridProvider;

    /**
     * The replay window is 131072 fingerprints on a replicator and 256 on a normal endpoint.
     */
    private final static int MAX_RECENT_KEYS = Constants.I_AM_A_REPLICATOR ? 131072 : 256;
    /**
     * Capacity of each of the six decoded endpoint public-key caches: 131072 entries on a
     * replicator and 8192 otherwise.
     */
    private final static int MAX_ENDPOINT_PROVIDER_PUBLIC_KEYS = Constants.I_AM_A_REPLICATOR ? 131072 : 8192;
    /**
     * Replay window of recent temporal-key fingerprints, kept in insertion order because
     * accessOrder is false. removeEldestEntry drops the oldest entry once the size exceeds
     * MAX_RECENT_KEYS, so on an endpoint the 257th distinct fingerprint evicts the first. The map
     * is static and is touched only inside the synchronized checkTemporalKey.
     */
    private static final LinkedHashMap<Long, Boolean> TEMPORAL_KEY_HASH = new LinkedHashMap<>(
            MAX_RECENT_KEYS + 1, .75F, false) {

        @Override
        protected boolean removeEldestEntry(final Map.Entry<Long, Boolean> eldest) {
            return size() > MAX_RECENT_KEYS;
        }
    };
    /**
     * Length in seconds of one recovery-code step. generateJumpgateNumber divides epoch seconds by
     * this value, so the code changes every 30 seconds.
     */
    private static final int TIME_STEP_SIZE = 30;
    /**
     * Lowercase base-32 alphabet: indices 0 to 25 are the letters a to z, and indices 26 to 31 are
     * the digits 2 to 7.
     */
    private static final String BASE_32_DIGITS = "abcdefghijklmnopqrstuvwxyz234567";
    /**
     * shutdown clears this flag to end the event loop that begin starts.
     */
    private static boolean keepRunning = true;

    // static salt for email addresses
    private final byte[] EMAIL_SALT = new byte[32];

    // Static info for hkdfBytesGenerator
    private final byte[] HKDF_INFO = new byte[]{
        (byte) 0x1F, (byte) 0x1F, (byte) 0x40, (byte) 0x40,
        (byte) 0x1F, (byte) 0x1F, (byte) 0x40, (byte) 0x40,
        (byte) 0x1F, (byte) 0x1F, (byte) 0x40, (byte) 0x40,
        (byte) 0x1F, (byte) 0x1F, (byte) 0x40, (byte) 0x40,
        (byte) 0x1F, (byte) 0x1F, (byte) 0x40, (byte) 0x40,
        (byte) 0x1F, (byte) 0x1F, (byte) 0x40, (byte) 0x40,
        (byte) 0x1F, (byte) 0x1F, (byte) 0x40, (byte) 0x40,
        (byte) 0x1F, (byte) 0x1F, (byte) 0x40, (byte) 0x40
    };

    /**
     * Used as the HKDF salt in deriveSecretKey. Both sides that derive a validation-request key
     * must hold identical bytes here.
     */
    private final byte[] MAGIC = new byte[32];

    /**
     * Used as the HKDF info input in deriveSecretKey. Changing any byte changes every derived
     * validation-request key, so peers would no longer agree.
     */
    private final byte[] SPELL = new byte[]{
        (byte) 0x15, (byte) 0x1F, (byte) 0x40, (byte) 0x40,
        (byte) 0x1F, (byte) 0x1F, (byte) 0x40, (byte) 0x40,
        (byte) 0x1F, (byte) 0x1F, (byte) 0x40, (byte) 0x40,
        (byte) 0x15, (byte) 0x1F, (byte) 0x40, (byte) 0x40,
        (byte) 0x15, (byte) 0x1F, (byte) 0x40, (byte) 0x40,
        (byte) 0x1F, (byte) 0x1F, (byte) 0x40, (byte) 0x40,
        (byte) 0x1F, (byte) 0x1F, (byte) 0x40, (byte) 0x40,
        (byte) 0x15, (byte) 0x1F, (byte) 0x40, (byte) 0x40
    };

    /**
     * Copy-on-write, so the event thread can iterate the listeners while other threads add or
     * remove them.
     */
    private final CopyOnWriteArrayList<SecurityChangeListener> listeners = new CopyOnWriteArrayList<>();
    /**
     * Timer that raises the password-expired event. generatePasswordExpiration cancels the
     * previous passwordFuture before it schedules a new one.
     */
    private final ScheduledExecutorService executorService = new SelectorScheduler(
            "SecurityChangeListeners", true);
    private ScheduledFuture<?> passwordFuture;

    /**
     * Hands events from the scheduled expiry task and from shutdown to the dedicated listener
     * thread started in begin.
     */
    private final LinkedBlockingQueue<SecurityChangeEvent> eventQueue = new LinkedBlockingQueue<>();
    /**
     * Six caches hold decoded peer public keys, one per provider-and-algorithm pair. A key object
     * decoded by one provider is later used with that same provider's KEM or Signature.
     * getEndpointPublicKeyCache selects the right cache.
     */
    private final ConcurrentLRUCache<String, PublicKey> bouncyEndpointMLKEMPublicKeyCache
            = new ConcurrentLRUCache<>(this::computeMissingPublicKey, MAX_ENDPOINT_PROVIDER_PUBLIC_KEYS, 2);
    private final ConcurrentLRUCache<String, PublicKey> openSSLEndpointMLKEMPublicKeyCache
            = new ConcurrentLRUCache<>(this::computeMissingPublicKey, MAX_ENDPOINT_PROVIDER_PUBLIC_KEYS, 2);
    private final ConcurrentLRUCache<String, PublicKey> standardEndpointMLKEMPublicKeyCache
            = new ConcurrentLRUCache<>(this::computeMissingPublicKey, MAX_ENDPOINT_PROVIDER_PUBLIC_KEYS, 2);
    private final ConcurrentLRUCache<String, PublicKey> bouncyEndpointMLDSAPublicKeyCache
            = new ConcurrentLRUCache<>(this::computeMissingPublicKey, MAX_ENDPOINT_PROVIDER_PUBLIC_KEYS, 2);
    private final ConcurrentLRUCache<String, PublicKey> openSSLEndpointMLDSAPublicKeyCache
            = new ConcurrentLRUCache<>(this::computeMissingPublicKey, MAX_ENDPOINT_PROVIDER_PUBLIC_KEYS, 2);
    private final ConcurrentLRUCache<String, PublicKey> standardEndpointMLDSAPublicKeyCache
            = new ConcurrentLRUCache<>(this::computeMissingPublicKey, MAX_ENDPOINT_PROVIDER_PUBLIC_KEYS, 2);
    /**
     * Epoch seconds at which the current password's estimated crack time runs out, as set by
     * generatePasswordExpiration.
     */
    private long passwordExpirationDate = 0L;
    /**
     * Each thread reuses its own CRC32C instance, so generateCRC32C needs no locking.
     */
    private static final ThreadLocal<CRC32C> SHARED_CRC32C_GENERATORS
            = ThreadLocal.withInitial(CRC32C::new);

    /**
     * Only jumpgate conversations are handled, and the work runs on a virtual thread so the
     * notifying thread is not held up by message loading. When the conversation is added and this
     * federation owns it, getMyJumpgateContainer makes sure this endpoint's container exists and
     * the recovery marker is written; a non-owner instead pulls in all messages. On a message
     * update, each listed message is fetched, and an owner writes the marker if it is missing.
     */
    @Override
    public void conversationChanged(Conversation conversation, ChangeType changeType,
            ChangeTarget changeTarget, List<MessageID> messageIDs) {
        if (conversation.isJumpgate()) {
            Thread.ofVirtual().name("Add jumpgate container").start(() -> {
                if (ChangeType.add.equals(changeType)) {
                    FederationID myFederationID = EndpointFactory.getMyFederationID();
                    if (conversation.isOwner(myFederationID)) {
                        getMyJumpgateContainer();//create
                        File file = new File(RECOVERY_ENABLED_ABSOLUTE_PHYSICAL_PATH_NAME);
                        if (!file.exists()) {
                            try {
                                // A failure to create the marker is ignored, so recovery reads as
                                // disabled until another path creates the file.
                                file.createNewFile();
                            } catch (Exception ex) {
                            }
                        }
                    } else {
                        conversation.getAllActiveMessages();//pull in all messages
                    }
                } else if (ChangeType.update.equals(changeType)
                        && ChangeTarget.message.equals(changeTarget)) {
                    messageIDs.forEach(MessageFactory::getMessage);//pull in messages or process new ones
                    File file = new File(RECOVERY_ENABLED_ABSOLUTE_PHYSICAL_PATH_NAME);
                    if (!file.exists() && conversation.isOwner(EndpointFactory.getMyFederationID())) {
                        try {
                            file.createNewFile();
                        } catch (Exception ex) {
                        }
                    }
                }
            });
        }
    }

    /**
     * Removes the recovery marker only when this federation owns the jumpgate and no other
     * subscriber remains, since then no one holds a container from which a recovery password could
     * be handed back.
     */
    @Override
    public void conversationDeleted(Conversation conversation, ChangeTarget changeTarget,
            List<Message> messages, List<MessageID> messageIDs) {
        if (conversation.isJumpgate() && conversation.isOwner(EndpointFactory.getMyFederationID())
                && conversation.getOtherSubscriberReferences().isEmpty()) {
            purgeRecoveryFile();
        }
    }

    /**
     * Outcasting a conversation needs no action from the security manager.
     */
    @Override
    public void conversationOutcasted(ConversationID conversationID,
            ChangeTarget changeTarget, List<Message> messages, List<MessageID> messageIDs) {
    }

    /**
     * Holder idiom: INSTANCE is built when getInstance first touches this class. The JVM runs
     * class initialization once, so concurrent first callers still get a single instance.
     */
    private static class SingletonHelper {

        private static final SecurityManager INSTANCE = new SecurityManager();
    }

    public static SecurityManager getInstance() {
        return SingletonHelper.INSTANCE;
    }

    /**
     * Registers the cached providers with the JCA, so that later lookups by name, such as
     * Security.getProvider in selectCryptoProvider, find them. Any provider already installed
     * under the name BC is removed first. The vault path is assigned here because the field is
     * final.
     */
    private SecurityManager() {
        Security.removeProvider("BC");

        // Make sure the sun.security.jca.Providers class is available
        try {
            // Construction fails with a RuntimeException if this JDK-internal class cannot be
            // loaded, before any provider is registered.
            Class.forName("sun.security.jca.Providers");
        } catch (ClassNotFoundException e) {
            throw new RuntimeException(String.format("%s to patch not found.", "sun.security.jca.Providers"), e);
        }

        bouncyCastleProvider = BouncyCastleCachedProvider.getInstance();
        AbstractCachedProvider openSSLProvider = OpenSSLProvider.getInstance();
        AbstractCachedProvider standardProvider = StandardCombinedProvider.getInstance();
        Security.insertProviderAt(bouncyCastleProvider, 0);
        Security.addProvider(openSSLProvider);
        Security.addProvider(standardProvider);

        hybridProvider = HybridProvider.getInstance();
        Security.addProvider(hybridProvider);

        KEY_VAULT_FILE = new File(KEY_STORE_ABSOLUTE_PHYSICAL_PATH_NAME);
    }

    /**
     * Subscribes to conversation changes and starts a platform thread that blocks on eventQueue
     * and passes passwordExpired events to each listener. A listener that throws is skipped, so
     * the remaining listeners still run. Other event types, including the shutdown event, dispatch
     * nothing; they only wake take() so the loop can see that keepRunning is false.
     */
    public void begin() {
        ConversationFactory.addChangeListener(this);
        Thread.ofPlatform().name("SecurityChangeListener").start(() -> {
            while (keepRunning) {
                try {
                    SecurityChangeEvent event = eventQueue.take();
                    switch (event.eventType) {
                        case passwordExpired -> {
                            listeners.forEach(listener -> {
                                try {
                                    listener.passwordExpired();
                                } catch (Exception ex) {
                                }
                            });
                        }
                    }
                } catch (Exception ex) {
                }
            }
        });
    }

    /**
     * addIfAbsent makes repeated registration of the same listener a no-op, so that listener is
     * notified once per event.
     */
    public void addSecurityChangeListener(SecurityChangeListener listener) {
        listeners.addIfAbsent(listener);
    }

    public void removeSecurityChangeListener(SecurityChangeListener listener) {
        listeners.remove(listener);
    }

    private void queueEvent(SecurityChangeEvent event) {
        eventQueue.offer(event);
    }

    /**
     * Drops the references to the vault, the password, the alias and the cached key objects.
     * Pending events are cleared before the shutdown event is queued, so the listener thread
     * wakes, sees keepRunning false and stops without delivering stale expiry notices.
     */
    public synchronized void shutdown() {
        LOG.log(Level.INFO, "Security Manager Shutting Down");
        ConversationFactory.removeChangeListener(this);
        keepRunning = false;
        keyVault = null;
        passwordEstimator = null;
        passwordLock = null;
        alias = null;
        clearCachedCryptoElements();
        eventQueue.clear();
        queueEvent(SecurityChangeEvent.shutdown());
    }

    /**
     * Empties the hybrid provider's caches, the six decoded endpoint key caches and, when a vault
     * is loaded, the vault's provider key caches.
     */
    private void clearCachedCryptoElements() {
        hybridProvider.clearCaches();
        bouncyEndpointMLKEMPublicKeyCache.clear();
        openSSLEndpointMLKEMPublicKeyCache.clear();
        standardEndpointMLKEMPublicKeyCache.clear();
        bouncyEndpointMLDSAPublicKeyCache.clear();
        openSSLEndpointMLDSAPublicKeyCache.clear();
        standardEndpointMLDSAPublicKeyCache.clear();
        if (keyVault != null) {
            keyVault.clearProviderKeyCaches();
        }
    }

    /**
     * Sums one counter across the statistics of every sub-provider that the hybrid provider
     * reports. The getTotal methods below differ only in which counter they read.
     */
    private long sumProviderStatistic(ToLongFunction<ProviderStatistics> metric) {
        long total = 0L;
        for (ProviderStatistics providerStatistics : hybridProvider.getProviderStatistics()) {
            total += metric.applyAsLong(providerStatistics);
        }
        return total;
    }

    public long getTotalKeyGenerators() {
        return sumProviderStatistic(providerStatistics
                -> providerStatistics.keyGenerator().creates());
    }

    public long getTotalTemporalKeyEncrypters() {
        return sumProviderStatistic(providerStatistics
                -> providerStatistics.cipher().creates());
    }

    public long getTotalTemporalKeyDecrypters() {
        return sumProviderStatistic(providerStatistics
                -> providerStatistics.cipher().creates());
    }

    public long getTotalPayloadEncrypters() {
        return sumProviderStatistic(providerStatistics
                -> providerStatistics.cipher().creates());
    }

    public long getTotalPayloadDecrypters() {
        return sumProviderStatistic(providerStatistics
                -> providerStatistics.cipher().creates());
    }

    public long getTotalKeyFactories() {
        return sumProviderStatistic(providerStatistics
                -> providerStatistics.keyFactory().creates());
    }

    public long getTotalSigners() {
        return sumProviderStatistic(providerStatistics
                -> providerStatistics.signature().creates());
    }

    /**
     * Caches are cleared after recalibration, so key objects decoded under the previous provider
     * selection are rebuilt on next use.
     */
    public HybridProvider.CalibrationData calibrateHybridSelector() {
        HybridProvider.CalibrationData calibrationData = hybridProvider.calibrate();
        clearCachedCryptoElements();
        return calibrationData;
    }

    public HybridProvider.CalibrationData calibrateHybridSelector(HybridProvider.CalibrationOptions options) {
        HybridProvider.CalibrationData calibrationData = hybridProvider.calibrate(options);
        clearCachedCryptoElements();
        return calibrationData;
    }

    public HybridProvider.CalibrationData getHybridCalibrationData() {
        return hybridProvider.getCalibrationData();
    }

    public TLSHandshakeProviderSelector.HandshakeCalibrationData calibrateTlsHandshakeSelector()
            throws GeneralSecurityException {
        return TLSHandshakeProviderSelector.calibrate();
    }

    public TLSHandshakeProviderSelector.HandshakeCalibrationData calibrateTlsHandshakeSelector(
            TLSHandshakeProviderSelector.CalibrationOptions options)
            throws GeneralSecurityException {
        return TLSHandshakeProviderSelector.calibrate(options);
    }

    public TLSHandshakeProviderSelector.HandshakeCalibrationData getTlsHandshakeCalibrationData() {
        return TLSHandshakeProviderSelector.getCalibrationData();
    }

    public TLSHandshakeProviderSelector.HandshakeCalibrationData reloadTlsHandshakeCalibration() {
        return TLSHandshakeProviderSelector.reloadCalibrationData();
    }

    public TLSHandshakeProviderSelector.HandshakeCalibrationData resetTlsHandshakeCalibration() {
        return TLSHandshakeProviderSelector.resetCalibration();
    }

    public HybridProvider getHybridProvider() {
        return hybridProvider;
    }

    public void setHybridFipsOnlyMode(boolean fipsOnlyMode) {
        hybridProvider.setFipsOnlyMode(fipsOnlyMode);
    }

    public void setHybridSubProviderEnabled(String providerName, boolean enabled) {
        hybridProvider.setProviderEnabled(providerName, enabled);
    }

    /**
     * Rebuilds the estimator when none is cached or when the includeCurrent choice differs from
     * the cached one. Once a vault file exists, retired passwords are added as a custom
     * dictionary, each weighted by half the number of retired passwords rounded down: 6 retired
     * passwords give weight 3, and a single one gives weight 0. With includeCurrent, the current
     * password, lowercased, joins the same dictionary with that weight.
     */
    private Password getPasswordEstimator(boolean includeCurrent) {
        if (passwordEstimator == null
                || passwordEstimatorIncludesCurrent != includeCurrent) {
            Configuration configuration = new ConfigurationBuilder().createConfiguration();
            if (isInitialized()) {
                List<String> oldPasswords = getOldPasswords();
                Map<String, Integer> map = new HashMap<>();
                int weight = oldPasswords.size() / 2;
                oldPasswords.forEach(password -> {
                    map.put(password, weight);
                });
                if (includeCurrent && passwordLock != null) {
                    map.put(new String(passwordLock).toLowerCase(), weight);
                }
                // An empty map adds no dictionary, leaving the default configuration.
                if (!map.isEmpty()) {
                    configuration.addDictionary(new Dictionary("old passwords", map, true));
                }
            }
            passwordEstimator = new Password(configuration);
            passwordEstimatorIncludesCurrent = includeCurrent;
        }
        return passwordEstimator;
    }

    /**
     * Initialized only means the vault file exists on disk, not that the vault is unlocked.
     */
    public boolean isInitialized() {
        try {
            passwordStateLock.lock();
            return KEY_VAULT_FILE.exists();
        } finally {
            passwordStateLock.unlock();
        }
    }

    /**
     * Unlocked requires both a loaded vault and a known password.
     */
    public boolean isKeyVaultUnlocked() {
        try {
            keyVaultLock.lock();
            return keyVault != null && passwordLock != null;
        } finally {
            keyVaultLock.unlock();
        }
    }

    /**
     * Without a vault file, the whole user home is treated as leftover and deleted, the directory
     * tree is recreated, and a fresh vault with a new key entry is built in memory. It reaches
     * disk only once a password is set. A failed delete throws MiviViaException, and then nothing
     * is recreated.
     */
    public void checkKeyVault() {
        if (!KEY_VAULT_FILE.exists()) {
            try {
                Utils.deleteDirectoryOrThrow(MiviVia.getUserHome());
            } catch (IOException ex) {
                throw new MiviViaException("Unable to clear uninitialized MiviVia home "
                        + MiviVia.getUserHome(), ex);
            }
            MiviVia.createDirectoryStructure();
            if (keyVault == null) {
                initKeyVault();
            }
        }
    }

    /**
     * Checks against the vault instance already loaded and returns false when none is loaded.
     * isKeyVaultPasswordValid, by contrast, works from the file before login.
     */
    public boolean isPasswordValid(String password) {
        if (keyVault != null) {
            Provider cipherProvider = hybridProvider.selectKeyVaultCipherProvider(false);
            Provider supportProvider = hybridProvider.getKeyVaultSupportProvider();
            return keyVault.isPasswordValid(cipherProvider, supportProvider,
                    KEY_VAULT_FILE, password.toCharArray());
        }
        return false;
    }

    /**
     * Expiry is the password's creation time in epoch seconds plus the estimated seconds to crack
     * it. For example, a password created at 1,000,000 with 500,000 seconds to crack expires at
     * 1,500,000. The returned remaining time is negative for a password already past expiry. The
     * old timer is cancelled first, so only the newest schedule raises passwordExpired.
     */
    private long generatePasswordExpiration(String password, long passwordCreationDate) {
        PasswordAnalysis analysis = getPasswordAnalysis(password, false);
        passwordExpirationDate = (long) (analysis.getSecondsToHack() + passwordCreationDate);
        long now = TimeUnit.MILLISECONDS.toSeconds(MiviVia.getSystemCurrentTimeMillis());
        long timeRemaining = passwordExpirationDate - now;
        if (passwordFuture != null) {
            passwordFuture.cancel(true);
        }
        passwordFuture = executorService.schedule(() -> {
            queueEvent(SecurityChangeEvent.passwordExpired());
        }, timeRemaining, TimeUnit.SECONDS);
        return timeRemaining;
    }

    /**
     * Counts failed logins in a row. validatePassword resets it on some successful paths and wipes
     * the user home once the count has passed MAXIMUM_CONSECUTIVE_LOGIN_FAILURES.
     */
    private long consecutiveLoginFailures = 0;
    private static final long MAXIMUM_CONSECUTIVE_LOGIN_FAILURES = 50;
    /**
     * The replay fingerprint is the 8 bytes starting at offset 5 of an encoded envelope. That
     * offset skips the 1-byte version and the 4-byte length field and lands on the start of the
     * ML-KEM encapsulation.
     */
    private static final int REPLAY_HASH_OFFSET = 5;
    private static final int REPLAY_HASH_LENGTH = 8;

    /**
     * Runs the whole login under passwordStateLock. It resolves which password was meant, checks
     * it against the vault file, opens the vault, counts the login, schedules expiry and
     * classifies the result.
     */
    PasswordValidationResult validatePassword(String userPassword, boolean enableAnalysis) {
        try {
            passwordStateLock.lock();
            char[] loginPassword;
            // When a recovery login is expected, the typed text is first tried as the base-32
            // encrypted recovery password. If decryption returns null or throws, the text is used
            // literally, so someone who still knows the real password can log in.
            if (isExpectRecoveryPassword()) {//is a recovery password
                try {
                    String recoveredPassword = decryptRecoveryPassword(userPassword);
                    if (recoveredPassword != null) {
                        loginPassword = recoveredPassword.toCharArray();//decrypt
                    } else {
                        loginPassword = userPassword.toCharArray();
                    }
                } catch (Exception e) {
                    loginPassword = userPassword.toCharArray();
                }
            } else {
                loginPassword = userPassword.toCharArray();
            }

            if (!isKeyVaultPasswordValid(loginPassword)) {
                // The post-increment compares the old count. With the limit of 50, failures 1 to
                // 51 only count up, and the 52nd consecutive failure deletes the user home and
                // exits.
                if (consecutiveLoginFailures++ > MAXIMUM_CONSECUTIVE_LOGIN_FAILURES) {
                    Utils.deleteDirectory(MiviVia.getUserHome());
                    LOG.log(Level.SEVERE, "System wiped");
                    MiviVia.exit();
                }
                return PasswordValidationResult.fail;
            }

            // The password must be stored before getKeyVault runs, because loading an existing
            // vault file needs it.
            passwordLock = loginPassword;
            keyVault = getKeyVault();//load keyVault
            if (keyVault == null) {
                if (consecutiveLoginFailures++ > MAXIMUM_CONSECUTIVE_LOGIN_FAILURES) {
                    Utils.deleteDirectory(MiviVia.getUserHome());
                    LOG.log(Level.SEVERE, "System wiped");
                    MiviVia.exit();
                }
                return PasswordValidationResult.fail;
            }

            // Each successful unlock increments the stored login total. Expiry is then scheduled
            // from the stored password creation date.
            AccountStatistics stats = getAccountStatistics();
            stats.incrementTotalLogins();
            saveAccountStatistics(stats);

            long timeRemaining = generatePasswordExpiration(
                    userPassword, stats.getPasswordCreationDate());
            // Without analysis, the failure counter and the cached estimator are reset, and the
            // result only says whether a recovery login forces a password change.
            if (!enableAnalysis) {//bypass password analysis
                consecutiveLoginFailures = 0;
                passwordEstimator = null;
                if (isExpectRecoveryPassword()) {
                    return PasswordValidationResult.changePassword;
                } else {
                    return PasswordValidationResult.notMeasured;
                }
            }
            try {
                // A negative remaining time means the estimated crack time has already passed. A
                // recovery login has to pick a new password. Both cases return changePassword
                // before the counters are touched.
                if (timeRemaining < 0 || isExpectRecoveryPassword()) {
                    return PasswordValidationResult.changePassword;
                }
                consecutiveLoginFailures = 0;
                passwordEstimator = null;
                // Otherwise the remaining seconds are mapped to a result category by TimeEstimate.
                return TimeEstimate.timeToPasswordValidationResult(timeRemaining);
            } catch (Exception ex) {
                if (consecutiveLoginFailures++ > MAXIMUM_CONSECUTIVE_LOGIN_FAILURES) {
                    // A failure while classifying adds to the same counter, and past the limit it
                    // triggers a full zeroization instead of a plain directory wipe.
                    doZeroization(false);
                }
                return PasswordValidationResult.fail;
            }
        } finally {
            passwordStateLock.unlock();
        }
    }

    /**
     * Uses KeyVault.getInstance rather than the keyVault field, so a password can be checked
     * before any vault is loaded. A null password or a missing file returns false.
     */
    private boolean isKeyVaultPasswordValid(char[] loginPassword) {
        if (loginPassword != null && KEY_VAULT_FILE.exists()) {
            Provider cipherProvider = hybridProvider.selectKeyVaultCipherProvider(false);
            Provider supportProvider = hybridProvider.getKeyVaultSupportProvider();
            return KeyVault.getInstance().isPasswordValid(cipherProvider, supportProvider,
                    KEY_VAULT_FILE, loginPassword);
        }
        return false;
    }

    public PasswordValidationResult validatePassword(String userPassword) {
        return validatePassword(userPassword, true);
    }

    /**
     * Retired passwords are kept as a JSON array of lowercase strings in the secure file named
     * miscInfo. An empty file yields an empty list.
     */
    public List<String> getOldPasswords() {
        List<String> result = new ArrayList<>();
        SecureFile secureFile = SecureFileSystem.getSecureFile("miscInfo");
        if (!secureFile.isEmpty()) {
            JSONArray array = secureFile.getJSONArray();
            for (int i = 0; i < array.length(); i++) {
                String usedPassword = array.getString(i);
                result.add(usedPassword);
            }
        }
        return result;
    }

    /**
     * Lowercases the password before the duplicate check, so case variants count as one retired
     * password. The whole list is rewritten on each addition.
     */
    public void retirePassword(String newPassword) {
        List<String> oldPasswords = getOldPasswords();
        String np = newPassword.toLowerCase();
        if (!oldPasswords.contains(np)) {
            oldPasswords.add(np);
            SecureFile secureFile = SecureFileSystem.getSecureFile("miscInfo");
            JSONArray array = new JSONArray();
            oldPasswords.forEach(array::put);
            secureFile.putJSON(array);
            secureFile.save();
        }
    }

    /**
     * When a vault file exists but is still locked there is nothing to re-encrypt, so the call is
     * refused. The previous password is copied so that a failed save can restore it, keeping
     * passwordLock matched to what is on disk. With no vault file yet, getKeyVault creates the key
     * entry and, because passwordLock is already set, stores it under the new password.
     */
    public void changePassword(String newPassword) {
        try {
            passwordStateLock.lock();
            if (KEY_VAULT_FILE.exists() && keyVault == null) {
                throw new MiviViaException("Cannot change password before the KeyVault is unlocked");
            }
            char[] previousPasswordLock
                    = passwordLock == null ? null : Arrays.copyOf(passwordLock, passwordLock.length);
            setExpectRecoveryPassword(false);//in case we are logged in with a recovery password
            // This check runs before the current password is retired or replaced, so a refused
            // password leaves everything as it was, apart from the recovery flag cleared just
            // above.
            if (newPassword.contains(" ")) {
                throw new MiviViaException("Passwords should not contain a space!");
            }
            if (passwordLock != null) {
                retirePassword(new String(passwordLock));//retire the current password
            }

            passwordLock = newPassword.toCharArray();
            try {
                if (keyVault != null) {
                    saveKeyVaultOrThrow();
                } else {
                    getKeyVault();//load keyVault
                }
                if (keyVault == null) {
                    throw new MiviViaException("Failed to initialize KeyVault");
                }
            } catch (Exception ex) {
                passwordLock = previousPasswordLock;
                throw new MiviViaException("Failed to change password", ex);
            }

            // The creation date resets to now in epoch seconds, so expiry restarts from the new
            // password's crack-time estimate.
            AccountStatistics stats = getAccountStatistics();
            stats.setPasswordCreationDate(TimeUnit.MILLISECONDS.toSeconds(MiviVia.getSystemCurrentTimeMillis()));
            saveAccountStatistics(stats);
            generatePasswordExpiration(newPassword, stats.getPasswordCreationDate());
            passwordEstimator = null;
            // The container's secret and its encrypted recovery password both come from the vault
            // file's bytes and the current password, so the container is regenerated here when
            // logged in.
            if (MiviVia.getInstance().isLoggedIn()) {
                refreshJumpgateContainer();
            }
        } finally {
            passwordStateLock.unlock();
        }
    }

    /**
     * Returns silently while no password is known, because encryptRecoveryPassword needs it.
     */
    public void refreshJumpgateContainer() {
        try {
            passwordStateLock.lock();
            if (passwordLock == null) {
                return;
            }
            Conversation conversation = ConversationFactory.getMyJumpgateConversation();//get our conversation holding our jumpgate container
            updateJumpgateContainer(conversation);//fixing our jumpgate container
        } finally {
            passwordStateLock.unlock();
        }
    }

    /**
     * Builds a fresh container from the current vault secret and password. It overwrites the first
     * message whose container names this endpoint; if no such message is found, it creates a new
     * message in the conversation.
     */
    private void updateJumpgateContainer(Conversation conversation) {
        EndpointID myEndpointID = EndpointFactory.getMyEndpointID();
        JumpgateContainer modifiedJumpgateContainer = new JumpgateContainer(myEndpointID,
                generateJumpgateSecret(KEY_VAULT_FILE), encryptRecoveryPassword());//create new recovery container
        HyperContent modifiedHyperContent = new HyperContent(new BodyPart(modifiedJumpgateContainer));
        for (MessageID messageID : conversation.getAllMessageReferences()) {//search for it and fix it
            Message message = MessageFactory.getMessage(messageID);
            if (message != null) {
                HyperContent hyperContent = message.getHyperContent();
                if (hyperContent != null) {
                    JumpgateContainer jumpgateContainer = hyperContent.getJumpgateContainer();
                    if (myEndpointID.equals(jumpgateContainer.endpointID)) {
                        MessageFactory.handlePutHyperContent(
                                messageID, modifiedHyperContent, MiviVia.getSystemCurrentTimeMillis(), true);
                        return;
                    }
                }
            }
        }
        MessageFactory.createMessage(conversation.getConversationID(),
                modifiedHyperContent, MessageType.normal,
                true, null);
    }

    /**
     * Returns this endpoint's existing container from its jumpgate conversation, fetching messages
     * until one matches. Otherwise it posts a new container and writes the recovery-enabled
     * marker.
     */
    public JumpgateContainer getMyJumpgateContainer() {
        Conversation conversation = ConversationFactory.getMyJumpgateConversation();
        EndpointID myEndpointID = EndpointFactory.getMyEndpointID();
        for (MessageID messageID : conversation.getAllMessageReferences()) {
            Message message = MessageFactory.getMessage(messageID);
            if (message != null) {
                HyperContent hyperContent = message.getHyperContent();
                if (hyperContent != null) {
                    JumpgateContainer jumpgateContainer = hyperContent.getJumpgateContainer();
                    if (Objects.equals(jumpgateContainer.endpointID, myEndpointID)) {
                        return jumpgateContainer;
                    }
                }
            }
        }
        JumpgateContainer jumpgateContainer = new JumpgateContainer(myEndpointID,
                generateJumpgateSecret(KEY_VAULT_FILE), encryptRecoveryPassword());//create new recovery container
        HyperContent hyperContent = new HyperContent(new BodyPart(jumpgateContainer));
        MessageFactory.createMessage(conversation.getConversationID(),
                hyperContent, MessageType.normal,
                true, null);
        File file = new File(RECOVERY_ENABLED_ABSOLUTE_PHYSICAL_PATH_NAME);
        if (!file.exists()) {//enabled our jumpgate
            try {
                file.createNewFile();
            } catch (Exception ex) {
            }
        }
        return jumpgateContainer;
    }

    /**
     * Estimated seconds to crack: the guesses needed divided by the configured ONLINE_UNTHROTTLED
     * rate. For example, 1,000,000 guesses at a rate of 10 give 100,000.
     */
    private double getTimeToHack(Result result) {
        return result.getGuesses()
                / result.getConfiguration().getGuessTypes().get("ONLINE_UNTHROTTLED");
    }

    /**
     * Combines the estimator's score, warning and suggestion with a formatted crack time and a
     * numeric one.
     */
    public PasswordAnalysis getPasswordAnalysis(String clearTextPassword, boolean includeCurrent) {
        Result result = getPasswordEstimator(includeCurrent).estimate(clearTextPassword);
        Feedback feedback = FeedbackUtil.getFeedback(result);
        return new PasswordAnalysis(feedback.getWarning(), feedback.getSuggestion(),
                result.getBasicScore(), TimeEstimate.getTimeToCrackFormatted(result, "ONLINE_UNTHROTTLED"),
                getTimeToHack(result), clearTextPassword);
    }

    /**
     * Produces 8 random characters from the alphanumeric-and-symbol set. They are analysed against
     * a dictionary that also holds the current password.
     */
    public PasswordAnalysis generatePassword() {
        String clearTextPassword = Generator.generateRandomPassword(
                Generator.CharacterTypes.ALPHANUMERIC_SYMBOL, 8);
        return getPasswordAnalysis(clearTextPassword, true);
    }

    /**
     * A null argument is only logged, and the stored file stays unchanged.
     */
    private void saveAccountStatistics(AccountStatistics accountStatistics) {
        try {
            accountStatisticsLock.lock();
            if (accountStatistics != null) {
                SecureFile secureFile = SecureFileSystem.getSecureFile("accountStatistics");
                secureFile.putJSON(accountStatistics.toJSON());
                secureFile.save();
            } else {
                LOG.log(Level.WARNING, "AccountStatistics was empty when attempting to save them");
            }
        } finally {
            accountStatisticsLock.unlock();
        }
    }

    /**
     * Loads the statistics or creates them. Corrupt JSON deletes the file; that case and an empty
     * file both lead to fresh defaults being saved and returned, so callers never receive null.
     */
    private AccountStatistics getAccountStatistics() {
        try {
            accountStatisticsLock.lock();
            AccountStatistics result = null;
            SecureFile secureFile = SecureFileSystem.getSecureFile("accountStatistics");
            if (!secureFile.isEmpty()) {
                try {
                    result = AccountStatistics.fromJSON(secureFile.getJSONObject());
                } catch (JSONException ex) {
                    LOG.log(Level.WARNING, "Account Statistics file is corrupt, resting");
                    secureFile.delete();
                }
            } else {
                LOG.log(Level.FINE, "Need to create account statistics file");
            }
            if (result == null) {
                result = new AccountStatistics();
                saveAccountStatistics(result);
            }
            return result;
        } finally {
            accountStatisticsLock.unlock();
        }
    }

    /**
     * Re-reads the alias from the vault on each call when a vault can be loaded. Otherwise it
     * returns the last known value, which may be null.
     */
    public Long getAlias() {
        try {
            keyVaultLock.lock();
            KeyVault activeKeyVault = getKeyVault();
            if (activeKeyVault != null) {
                alias = activeKeyVault.getCurrentAlias();
            }
            return alias;
        } finally {
            keyVaultLock.unlock();
        }
    }

    /**
     * Borrows a pooled generator and returns it in finally, even when borrowing or generation
     * fails; in that case null is passed to the release.
     */
    private KeyPair generateMLKEMKeyPair() throws GeneralSecurityException {
        KeyPairGenerator keyPairGenerator = null;
        try {
            keyPairGenerator = hybridProvider.getMLKEMKeyPairGenerator();
            initializeMLKEMKeyPairGenerator(keyPairGenerator);
            return keyPairGenerator.generateKeyPair();
        } finally {
            hybridProvider.releaseKeyPairGenerator(keyPairGenerator);
        }
    }

    private KeyPair generateMLDSAKeyPair() throws GeneralSecurityException {
        KeyPairGenerator keyPairGenerator = null;
        try {
            keyPairGenerator = hybridProvider.getMLDSAKeyPairGenerator();
            initializeMLDSAKeyPairGenerator(keyPairGenerator);
            return keyPairGenerator.generateKeyPair();
        } finally {
            hybridProvider.releaseKeyPairGenerator(keyPairGenerator);
        }
    }

    /**
     * Prefers the ML-KEM-1024 parameter set. A provider that rejects that spec is retried with a
     * key size of 1024, and a RuntimeException there is ignored, leaving the generator's own
     * default.
     */
    private static void initializeMLKEMKeyPairGenerator(KeyPairGenerator keyPairGenerator) {
        if (keyPairGenerator == null) {
            return;
        }
        try {
            keyPairGenerator.initialize(ML_KEM_1024, SECURE_RANDOM.get());
        } catch (InvalidAlgorithmParameterException ignored) {
            try {
                keyPairGenerator.initialize(1024, SECURE_RANDOM.get());
            } catch (RuntimeException ignoredAgain) {
            }
        }
    }

    /**
     * Requests ML-DSA-87. A provider that rejects the spec keeps its default parameters.
     */
    private static void initializeMLDSAKeyPairGenerator(KeyPairGenerator keyPairGenerator) {
        if (keyPairGenerator == null) {
            return;
        }
        try {
            keyPairGenerator.initialize(ML_DSA_87, SECURE_RANDOM.get());
        } catch (InvalidAlgorithmParameterException ignored) {
        }
    }

    /**
     * Generates one ML-KEM pair and one ML-DSA pair for a single vault entry. An
     * IllegalStateException from a generator is rethrown as a GeneralSecurityException.
     */
    private KeyPairs generateKeyPairs() throws GeneralSecurityException {
        try {
            return new KeyPairs(generateMLKEMKeyPair(), generateMLDSAKeyPair());
        } catch (IllegalStateException ex) {
            throw new GeneralSecurityException("Key generation unavailable", ex);
        }
    }

    /**
     * Maps the hybrid provider's choice for this payload size to a registered provider.
     * BouncyCastle comes from the field, the other two are looked up by their registered names,
     * and a null choice or an unregistered provider throws.
     */
    private Provider selectCryptoProvider(int payloadBytes) throws GeneralSecurityException {
        HybridProvider.ProviderChoice choice = hybridProvider.getPreferredPostQuantumProvider(payloadBytes);
        if (choice == null) {
            throw new GeneralSecurityException("No cryptography provider is available");
        }
        Provider provider = switch (choice) {
            case BOUNCY_CASTLE -> bouncyCastleProvider;
            case OPENSSL -> Security.getProvider("OpenSSL");
            case STANDARD -> Security.getProvider("StandardCombined");
        };
        if (provider == null) {
            throw new GeneralSecurityException("Cryptography provider " + choice + " is unavailable");
        }
        return provider;
    }

    /**
     * Called by checkKeyVault on a fresh home directory. Failures are only logged, which can leave
     * keyVault set but without a key entry.
     */
    private void initKeyVault() {
        try {
            keyVaultLock.lock();
            try {
                keyVault = KeyVault.getInstance();
                createLocalKeyEntry();
            } catch (Exception ex) {
                LOG.log(Level.WARNING, "Error in init KeyVault", ex);
            }
        } finally {
            keyVaultLock.unlock();
        }
    }

    /**
     * The alias is the current time in milliseconds, so entries are told apart by creation time.
     * The caller is responsible for saving the vault afterwards.
     */
    private KeyPairs createLocalKeyEntry() throws GeneralSecurityException {
        KeyPairs keyPairs = generateKeyPairs();
        long newAlias = MiviVia.getSystemCurrentTimeMillis();
        keyVault.setKeyEntry(newAlias, keyPairs.mlKemPrivateKey(), keyPairs.mlKemPublicKey(),
                keyPairs.mlDsaPrivateKey(), keyPairs.mlDsaPublicKey());
        alias = newAlias;
        return keyPairs;
    }

    /**
     * Central loader, guarded by keyVaultLock. With no vault file, it adopts the KeyVault
     * instance, creates a key entry and stores it if a password is known. With a file, it needs
     * the password to decrypt and returns null without one. Any exception clears keyVault and
     * returns null, so callers have to handle null.
     */
    private KeyVault getKeyVault() {
        try {
            keyVaultLock.lock();
            if (keyVault != null) {
                return keyVault;
            }
            try {
                KeyVault loadedKeyVault = KeyVault.getInstance();
                if (!KEY_VAULT_FILE.exists()) {
                    keyVault = loadedKeyVault;
                    LOG.log(Level.INFO, "Need to create KeyVault");
                    createLocalKeyEntry();
                    if (passwordLock != null) {
                        saveKeyVaultOrThrow();
                    }
                } else {
                    if (passwordLock == null) {
                        return null;
                    }
                    Provider cipherProvider = hybridProvider.selectKeyVaultCipherProvider(false);
                    Provider supportProvider = hybridProvider.getKeyVaultSupportProvider();
                    loadedKeyVault.load(cipherProvider, supportProvider, KEY_VAULT_FILE, passwordLock);
                    alias = loadedKeyVault.getCurrentAlias();
                    keyVault = loadedKeyVault;
                }
                return keyVault;
            } catch (Exception ex) {
                LOG.log(Level.WARNING, "Error in getting KeyVault", ex);
                keyVault = null;
                return keyVault;
            }
        } finally {
            keyVaultLock.unlock();
        }
    }

    /**
     * Logging wrapper for callers that carry on after a failed store.
     */
    private void saveKeyVault() {
        try {
            saveKeyVaultOrThrow();
        } catch (Exception ex) {
            LOG.log(Level.SEVERE, "Failed to save keyVault", ex);
            ex.printStackTrace();
        }
    }

    /**
     * Skips the store without error while no password is set. The alias is refreshed from the
     * vault before storing.
     */
    private void saveKeyVaultOrThrow() throws Exception {
        try {
            keyVaultLock.lock();
            if (passwordLock != null) {
                Provider cipherProvider = hybridProvider.selectKeyVaultCipherProvider(true);
                Provider supportProvider = hybridProvider.getKeyVaultSupportProvider();
                alias = keyVault.getCurrentAlias();
                keyVault.store(cipherProvider, supportProvider, KEY_VAULT_FILE, passwordLock);
            } else {
                LOG.log(Level.INFO, "Ignore saveKeyVault, password not set yet");
            }
        } finally {
            keyVaultLock.unlock();
        }
    }

    /**
     * Decodes a Base64, X.509-encoded RSA public key through the BouncyCastle provider. Malformed
     * or null input is logged and yields null.
     */
    public PublicKey extractGooglePublicKeyFromString(String publicKeyString) {
        try {
            KeyFactory keyFactory = KeyFactory.getInstance("RSA", bouncyCastleProvider);
            return keyFactory.generatePublic(new X509EncodedKeySpec(Base64.getDecoder().decode(publicKeyString)));
        } catch (IllegalArgumentException | NullPointerException | InvalidKeySpecException | NoSuchAlgorithmException ex) {
            LOG.log(Level.SEVERE, "Error extracting public key", ex);
            return null;
        }
    }

    /**
     * Picks one of six caches by provider name and algorithm name. Any other provider or algorithm
     * returns null, and callers then decode without caching.
     */
    private ConcurrentLRUCache<String, PublicKey> getEndpointPublicKeyCache(
            Provider provider, String algorithm) {
        if (provider == null) {
            return null;
        }
        boolean mlKem = ML_KEM_ALGORITHM.equals(algorithm);
        boolean mlDsa = ML_DSA_ALGORITHM.equals(algorithm);
        if (!mlKem && !mlDsa) {
            return null;
        }
        String providerName = provider.getName();
        if (Objects.equals(providerName, bouncyCastleProvider.getName())) {
            return mlKem
                    ? bouncyEndpointMLKEMPublicKeyCache
                    : bouncyEndpointMLDSAPublicKeyCache;
        }
        if (Objects.equals(providerName, "OpenSSL")) {
            return mlKem
                    ? openSSLEndpointMLKEMPublicKeyCache
                    : openSSLEndpointMLDSAPublicKeyCache;
        }
        if (Objects.equals(providerName, "StandardCombined")) {
            return mlKem
                    ? standardEndpointMLKEMPublicKeyCache
                    : standardEndpointMLDSAPublicKeyCache;
        }
        return null;
    }

    /**
     * Passed to each cache at construction and returns null for any key. A miss therefore shows up
     * as null, and extractPublicKeyFromByteArray decodes the key and puts it into the cache
     * itself.
     */
    private PublicKey computeMissingPublicKey(String ignored) {
        return null;
    }

    /**
     * The key combines the endpoint ID with the hash code of the encoded key bytes, so a rekeyed
     * endpoint gets a new entry instead of reusing the old key.
     */
    private static String publicKeyCacheKey(EndpointID endpointID, byte[] encodedPublicKey) {
        return endpointID + ":" + Arrays.hashCode(encodedPublicKey);
    }

    private PublicKey extractPublicKeyFromByteArray(
            String algorithm, byte[] publicKey, Provider selectedProvider) {
        return extractPublicKeyFromByteArray(algorithm, publicKey, selectedProvider, null);
    }

    /**
     * Without an endpoint ID or a matching cache, the key is decoded on every call. With both, a
     * cache hit skips the KeyFactory, and a successful decode is stored. Failed decodes are not
     * cached, so they are retried on the next call.
     */
    private PublicKey extractPublicKeyFromByteArray(
            String algorithm, byte[] publicKey, Provider selectedProvider, EndpointID endpointID) {
        if (publicKey == null || selectedProvider == null) {
            return null;
        }
        if (endpointID == null) {
            return decodePublicKey(algorithm, publicKey, selectedProvider);
        }
        ConcurrentLRUCache<String, PublicKey> cache
                = getEndpointPublicKeyCache(selectedProvider, algorithm);
        if (cache == null) {
            return decodePublicKey(algorithm, publicKey, selectedProvider);
        }
        String cacheKey = publicKeyCacheKey(endpointID, publicKey);
        PublicKey cachedPublicKey = cache.get(cacheKey);
        if (cachedPublicKey != null) {
            return cachedPublicKey;
        }
        PublicKey decodedPublicKey = decodePublicKey(algorithm, publicKey, selectedProvider);
        if (decodedPublicKey != null) {
            cache.put(cacheKey, decodedPublicKey);
        }
        return decodedPublicKey;
    }

    /**
     * Decodes with the same provider as the KEM or Signature that will consume the key. Errors are
     * logged and yield null.
     */
    private PublicKey decodePublicKey(String algorithm, byte[] publicKey, Provider selectedProvider) {
        try {
            KeyFactory keyFactory = KeyFactory.getInstance(algorithm, selectedProvider);
            return keyFactory.generatePublic(new X509EncodedKeySpec(publicKey));
        } catch (GeneralSecurityException | IllegalArgumentException | NullPointerException ex) {
            LOG.log(Level.SEVERE, "Error extracting " + algorithm + " public key", ex);
            return null;
        }
    }

    /**
     * Returns this endpoint's encoded ML-KEM key for the current alias, the same bytes reKey
     * publishes in the signet.
     */
    public byte[] getEncodedPQKEMPublicKey() {
        return getLocalEncodedMLKEMPublicKey(getAlias());
    }

    public byte[] getEncodedPQDSAPublicKey() {
        return getLocalEncodedMLDSAPublicKey(getAlias());
    }

    public void setMyEndpointID(EndpointID myEndpointID) {
        LOG.log(Level.INFO, "SetMyEndpointID in KeyVault");
        getKeyVault().setMyEndpointID(myEndpointID);
        saveKeyVault();
    }

    public long getPasswordExpirationDate() {
        return passwordExpirationDate;
    }

    public EndpointID getMyEndpointID() {
        KeyVault activeKeyVault = getKeyVault();
        return activeKeyVault == null ? null : activeKeyVault.getMyEndpointID();
    }

    /**
     * Holds keyVaultLock throughout, so other vault accessors wait until the new entry is saved
     * and published. A new key entry becomes current, the vault is saved, and a copy of this
     * endpoint's signet carrying the new alias and both new public keys is published. Any failure
     * is logged and the remaining steps are skipped.
     */
    public void reKey() {
        try {
            keyVaultLock.lock();
            try {
                LOG.log(Level.FINE, "ReKey");
                KeyPairs keyPairs = createLocalKeyEntry();

                Endpoint endpoint = EndpointFactory.getMyEndpoint();
                EndpointID myEndpointID = endpoint.getEndpointID();

                keyVault.setMyEndpointID(myEndpointID);
                saveKeyVault();
                Signet signet = endpoint.getSignet().createCopy();
                signet.setAlias(alias);
                signet.setEncodedPQKEMPublicKey(keyPairs.mlKemPublicKeyEncoded());
                signet.setEncodedPQDSAPublicKey(keyPairs.mlDsaPublicKeyEncoded());
                EndpointFactory.handlePutSignet(myEndpointID, signet);
            } catch (Exception ex) {
                LOG.log(Level.SEVERE, "Failed to reKey", ex);
            }
        } finally {
            keyVaultLock.unlock();
        }
    }

    /**
     * Borrows a pooled AES generator chosen for a 32-byte payload and sets it to 256-bit keys. On
     * failure the generator is released and null is returned.
     */
    private KeyGenerator getTemporalKeyGenerator() {
        KeyGenerator keyGenerator = null;
        try {
            keyGenerator = hybridProvider.getAESKeyGenerator(TEMPORAL_KEY_SELECTION_BYTES);
            keyGenerator.init(AES_KEY_SIZE);
            return keyGenerator;
        } catch (GeneralSecurityException e) {
            LOG.log(Level.SEVERE, "Failed to get key generator", e);
        }
        releaseKeyGenerator(keyGenerator);
        return null;
    }

    private void releaseKeyGenerator(KeyGenerator keyGenerator) {
        hybridProvider.releaseKeyGenerator(keyGenerator);
    }

    public SecretKey createTemporalKey() {
        return createTemporalKey(TEMPORAL_KEY_SELECTION_BYTES);
    }

    /**
     * Regenerates while the first key byte is zero, which has a 1 in 256 chance per try. The
     * returned key's encoding therefore never starts with 0.
     */
    public SecretKey createTemporalKey(int payloadBytes) {
        KeyGenerator keyGenerator = getTemporalKeyGenerator();
        try {
            SecretKey result;
            do {
                result = keyGenerator.generateKey();
            } while (result.getEncoded()[0] == 0);
            return result;
        } finally {
            releaseKeyGenerator(keyGenerator);
        }
    }

    /**
     * The overloads that take no payload size pass 0 to provider selection.
     */
    public SecretKey decryptTemporalKey(Long alias, byte[] encryptedTemporalKey) {
        return decryptTemporalKey(alias, encryptedTemporalKey, 0);
    }

    /**
     * Reverses encryptTemporalKey in three steps. It decodes the envelope, decapsulates with the
     * ML-KEM private key for the given alias in the provider chosen for payloadBytes, then
     * decrypts the wrapped key with the derived AES key. Any failure returns null, which the
     * decryptPayload methods report as a bad temporal key.
     */
    public SecretKey decryptTemporalKey(Long alias, byte[] encryptedTemporalKey, int payloadBytes) {
        try {
            TemporalKeyEnvelope envelope = TemporalKeyEnvelope.decode(encryptedTemporalKey);
            Provider provider = selectCryptoProvider(payloadBytes);
            KEM kem = KEM.getInstance(ML_KEM_ALGORITHM, provider);
            PrivateKey privateKey = getLocalMLKEMPrivateKey(alias, provider);
            if (privateKey == null) {
                throw new GeneralSecurityException("No ML-KEM private key for alias " + alias);
            }
            KEM.Decapsulator decapsulator = newMLKEMDecapsulator(kem, privateKey);
            SecretKey sharedSecret = decapsulator.decapsulate(envelope.encapsulation());
            // The wrapping key is derived from the decapsulated shared secret. payloadBytes only
            // chooses which pooled digest computes it.
            byte[] temporalKeyBytes = unwrapTemporalKey(
                    envelope.wrappedTemporalKey(), sharedSecret, payloadBytes);
            return new SecretKeySpec(temporalKeyBytes, CIPHER_ALGORITHM);
        } catch (GeneralSecurityException | RuntimeException ex) {
            LOG.log(Level.SEVERE, "Failed to decrypt temporal key", ex);
            return null;
        }
    }

    public byte[] encryptTemporalKey(byte[] publicKey, SecretKey temporalKey) {
        return encryptTemporalKey(publicKey, temporalKey, 0);
    }

    public byte[] encryptTemporalKey(byte[] publicKey, SecretKey temporalKey, int payloadBytes) {
        return encryptTemporalKey(publicKey, temporalKey, payloadBytes, null);
    }

    /**
     * Encapsulates to the destination's ML-KEM public key, wraps the temporal key with a key
     * derived from the fresh shared secret, and returns the versioned envelope. Passing endpointID
     * lets the decoded destination key be cached. Any failure returns null.
     */
    public byte[] encryptTemporalKey(byte[] publicKey, SecretKey temporalKey, int payloadBytes, EndpointID endpointID) {
        try {
            Provider provider = selectCryptoProvider(payloadBytes);
            KEM kem = KEM.getInstance(ML_KEM_ALGORITHM, provider);
            PublicKey destinationPublicKey
                    = extractPublicKeyFromByteArray(ML_KEM_ALGORITHM, publicKey, provider, endpointID);
            if (destinationPublicKey == null) {
                throw new GeneralSecurityException("No ML-KEM public key for endpoint " + endpointID);
            }
            KEM.Encapsulator encapsulator = newMLKEMEncapsulator(kem, destinationPublicKey);
            KEM.Encapsulated encapsulated = encapsulator.encapsulate();
            byte[] wrappedTemporalKey = wrapTemporalKey(
                    temporalKey.getEncoded(), encapsulated.key(), payloadBytes);
            return new TemporalKeyEnvelope(
                    encapsulated.encapsulation(), wrappedTemporalKey).encode();
        } catch (GeneralSecurityException | RuntimeException ex) {
            LOG.log(Level.SEVERE, "Unable to encrypt temporal key", ex);
            return null;
        }
    }

    public byte[] encryptTemporalKey(SecretKey temporalKey) {
        return encryptTemporalKey(temporalKey, 0);
    }

    public byte[] encryptTemporalKey(SecretKey temporalKey, int payloadBytes) {
        return encryptTemporalKey(getAlias(), temporalKey, payloadBytes);
    }

    /**
     * Encrypts to this endpoint's own ML-KEM key for the given alias, so decryptTemporalKey with
     * the same alias can recover the key later. A null alias, or no key for it, returns null.
     */
    public byte[] encryptTemporalKey(Long alias, SecretKey temporalKey, int payloadBytes) {
        try {
            if (alias == null) {
                throw new GeneralSecurityException("No alias supplied for temporal-key encryption");
            }
            byte[] encodedPublicKey = getLocalEncodedMLKEMPublicKey(alias);
            if (encodedPublicKey == null) {
                throw new GeneralSecurityException("No ML-KEM public key for alias " + alias);
            }
            return encryptTemporalKey(encodedPublicKey, temporalKey, payloadBytes);
        } catch (GeneralSecurityException | RuntimeException ex) {
            LOG.log(Level.SEVERE, "Unable to encrypt temporal key", ex);
            return null;
        }
    }

    /**
     * Each local key accessor takes keyVaultLock and may trigger a load through getKeyVault. A
     * vault that cannot be opened yields null.
     */
    private byte[] getLocalEncodedMLKEMPublicKey(Long alias) {
        try {
            keyVaultLock.lock();
            KeyVault activeKeyVault = getKeyVault();
            return activeKeyVault == null ? null : activeKeyVault.getEncodedMLKEMPublicKey(alias);
        } finally {
            keyVaultLock.unlock();
        }
    }

    private byte[] getLocalEncodedMLDSAPublicKey(Long alias) {
        try {
            keyVaultLock.lock();
            KeyVault activeKeyVault = getKeyVault();
            return activeKeyVault == null ? null : activeKeyVault.getEncodedMLDSAPublicKey(alias);
        } finally {
            keyVaultLock.unlock();
        }
    }

    private PrivateKey getLocalMLKEMPrivateKey(Long alias, Provider provider) {
        try {
            keyVaultLock.lock();
            KeyVault activeKeyVault = getKeyVault();
            return activeKeyVault == null ? null : activeKeyVault.getMLKEMPrivateKey(alias, provider);
        } finally {
            keyVaultLock.unlock();
        }
    }

    /**
     * Uses the alias field rather than a parameter, so signing follows the alias as it was last
     * refreshed.
     */
    private PrivateKey getLocalMLDSAPrivateKey(Provider provider) {
        try {
            keyVaultLock.lock();
            KeyVault activeKeyVault = getKeyVault();
            return activeKeyVault == null ? null : activeKeyVault.getMLDSAPrivateKey(alias, provider);
        } finally {
            keyVaultLock.unlock();
        }
    }

    /**
     * Tries the explicit ML-KEM-1024 parameter spec first and falls back to the provider's default
     * when the spec is not accepted.
     */
    private static KEM.Encapsulator newMLKEMEncapsulator(KEM kem, PublicKey publicKey)
            throws GeneralSecurityException {
        try {
            return kem.newEncapsulator(publicKey, ML_KEM_1024, SECURE_RANDOM.get());
        } catch (InvalidAlgorithmParameterException ignored) {
            return kem.newEncapsulator(publicKey, SECURE_RANDOM.get());
        }
    }

    /**
     * Decapsulation follows the same parameter fallback as the encapsulator.
     */
    private static KEM.Decapsulator newMLKEMDecapsulator(KEM kem, PrivateKey privateKey)
            throws GeneralSecurityException {
        try {
            return kem.newDecapsulator(privateKey, ML_KEM_1024);
        } catch (InvalidAlgorithmParameterException ignored) {
            return kem.newDecapsulator(privateKey);
        }
    }

    /**
     * Block-by-block AES without padding, so the input length must be a multiple of 16 bytes. A
     * 256-bit temporal key is 32 bytes and wraps to 32 bytes.
     */
    private byte[] wrapTemporalKey(byte[] temporalKeyBytes, SecretKey sharedSecret, int payloadBytes)
            throws GeneralSecurityException {
        Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, deriveWrappingKey(sharedSecret, payloadBytes));
        return cipher.doFinal(temporalKeyBytes);
    }

    /**
     * Inverse of wrapTemporalKey with the same derived key. With no padding to check, a wrong
     * shared secret yields wrong bytes rather than an exception.
     */
    private byte[] unwrapTemporalKey(byte[] wrappedTemporalKey, SecretKey sharedSecret, int payloadBytes)
            throws GeneralSecurityException {
        Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding");
        cipher.init(Cipher.DECRYPT_MODE, deriveWrappingKey(sharedSecret, payloadBytes));
        return cipher.doFinal(wrappedTemporalKey);
    }

    /**
     * The wrapping key is the first 32 bytes of SHA-512 over TEMPORAL_KEY_INFO followed by the
     * shared secret. The pooled digest is released in finally, even if it was never obtained.
     */
    private SecretKey deriveWrappingKey(SecretKey sharedSecret, int payloadBytes)
            throws GeneralSecurityException {
        byte[] sharedSecretBytes = sharedSecret.getEncoded();
        if (sharedSecretBytes == null || sharedSecretBytes.length == 0) {
            throw new GeneralSecurityException("ML-KEM shared secret is unavailable for temporal-key wrapping");
        }
        MessageDigest digest = null;
        try {
            digest = hybridProvider.getSHA512Digest(payloadBytes);
            digest.update(TEMPORAL_KEY_INFO);
            digest.update(sharedSecretBytes);
            return new SecretKeySpec(Arrays.copyOf(digest.digest(), AES_KEY_SIZE / 8), CIPHER_ALGORITHM);
        } finally {
            hybridProvider.releaseMessageDigest(digest);
        }
    }

    /**
     * A null signer from getSigner surfaces as a NullPointerException in update and is logged.
     * Null is returned on any failure.
     */
    public byte[] signDataWithMyKey(byte[] unSignedData) {
        Signature signer = getSigner(unSignedData.length);
        try {
            signer.update(unSignedData);
            return signer.sign();
        } catch (NullPointerException | SignatureException ex) {
            LOG.log(Level.SEVERE, "failed to sign validation request with ML-DSA", ex);
        } finally {
            releaseSigner(signer);
        }
        return null;
    }

    /**
     * Signs the endpoint ID string followed by the transaction ID string in the platform default
     * charset, the same bytes isRemoteCommandValid rebuilds.
     */
    public byte[] signDataWithMyKey(EndpointID endpointID, TransactionID transactionID) {
        return signDataWithMyKey((endpointID.toString() + transactionID.toString()).getBytes());
    }

    /**
     * A null key returns false without borrowing a verifier.
     */
    public boolean verifySignedData(
            byte[] encodedPQDSAPublicKey, byte[] unSignedData, byte[] signatureOfUnSignedData) {
        return encodedPQDSAPublicKey != null && verifySignatureData(
                unSignedData.length, encodedPQDSAPublicKey, unSignedData, signatureOfUnSignedData,
                "ValidationRequest ML-DSA signature failure");
    }

    public boolean verifySignedData(Signet signet, byte[] unSignedData, byte[] signatureOfUnSignedData) {
        if (signet == null) {
            return false;
        }
        return verifySignedData(
                signet.getEncodedPQDSAPublicKey(), unSignedData, signatureOfUnSignedData);
    }

    /**
     * Checks only the core signature: the core ML-DSA key must have signed the endpoint's
     * signature of the hashed address.
     */
    public boolean verifySignedEmail(SignedEmailAddress signedEmailAddress) {
        if (!signedEmailAddress.isValid()) {
            return false;
        }
        return verifySignedData(
                getCoreEncodedPQDSAPublicKey(),
                signedEmailAddress.signatureOfHashedEmailAddress,
                signedEmailAddress.signatureOfSignatureOfHashedEmailAddress);
    }

    public void setCoreEncodedPublicKeys(Signet coreSignet) {
        if (coreSignet == null) {
            return;
        }
        setCoreEncodedPublicKeys(coreSignet.getFederationID(),
                coreSignet.getEncodedPQKEMPublicKey(), coreSignet.getEncodedPQDSAPublicKey());
    }

    /**
     * Saves the vault only when the vault reports that the stored core keys changed.
     */
    public void setCoreEncodedPublicKeys(FederationID coreFederationID,
            byte[] encodedPQKEMPublicKey, byte[] encodedPQDSAPublicKey) {
        try {
            keyVaultLock.lock();
            if (getKeyVault().setCoreEncodedPublicKeys(coreFederationID,
                    encodedPQKEMPublicKey, encodedPQDSAPublicKey)) {
                saveKeyVault();
            }
        } finally {
            keyVaultLock.unlock();
        }
    }

    public boolean isCoreEncodedPublicKey() {
        try {
            keyVaultLock.lock();
            return getKeyVault().isCoreEncodedPublicKey();
        } finally {
            keyVaultLock.unlock();
        }
    }

    public byte[] getCoreEncodedPQKEMPublicKey() {
        try {
            keyVaultLock.lock();
            return getKeyVault().getCoreEncodedMLKEMPublicKey();
        } finally {
            keyVaultLock.unlock();
        }
    }

    public byte[] getCoreEncodedPQDSAPublicKey() {
        try {
            keyVaultLock.lock();
            return getKeyVault().getCoreEncodedMLDSAPublicKey();
        } finally {
            keyVaultLock.unlock();
        }
    }

    /**
     * Two-level check. First, the signet's key must have signed the hashed address as US-ASCII
     * bytes; then the core key must have signed that signature. A missing endpoint key or core key
     * fails before either verification runs.
     */
    public boolean verifySignedEmailAddress(Signet signet, SignedEmailAddress signedEmailAddress) {

        if (signet == null || signet.getEncodedPQDSAPublicKey() == null || !isCoreEncodedPublicKey()) {
            LOG.log(Level.SEVERE, "ValidateRequest Signature failure, keys missing");
            return false;
        }

        boolean endpointSignatureValid = verifySignedData(
                signet,
                signedEmailAddress.hashedEmailAddress.getBytes(StandardCharsets.US_ASCII),
                signedEmailAddress.signatureOfHashedEmailAddress);

        if (!endpointSignatureValid) {
            LOG.log(Level.WARNING, "Email address {0} owner signature failure");
            return false;
        }
        boolean coreSignatureValid = verifySignedData(
                getCoreEncodedPQDSAPublicKey(),
                signedEmailAddress.signatureOfHashedEmailAddress,
                signedEmailAddress.signatureOfSignatureOfHashedEmailAddress);

        if (!coreSignatureValid) {
            LOG.log(Level.WARNING, "Signed email address is invalid: bad core signature {0}",
                    signedEmailAddress.toString());
        }
        return coreSignatureValid;
    }

    public boolean verifySignedEmailAddress(SignedEmailAddress signedEmailAddress) {
        return verifySignedEmailAddress(getEncodedPQDSAPublicKey(), signedEmailAddress);
    }

    /**
     * Wraps a bare encoded key in a temporary signet with no IDs, so the signet-based check can
     * run on it.
     */
    public boolean verifySignedEmailAddress(
            byte[] encodedPQDSAPublicKey, SignedEmailAddress signedEmailAddress) {
        Signet signet = new Signet(null, null);
        signet.setEncodedPQDSAPublicKey(encodedPQDSAPublicKey);
        return verifySignedEmailAddress(signet, signedEmailAddress);
    }

    /**
     * Prefers the federation's core ML-DSA key held in the vault. Without one, it collects each
     * member endpoint's key, so a tag signed by any member is accepted.
     */
    private List<SigningPublicKeys> getAssociatedSigningPublicKeys(FederationID federationID) {
        List<SigningPublicKeys> result = new ArrayList<>();
        byte[] encodedPQDSAPublicKey = getKeyVault().getCoreEncodedMLDSAPublicKey(federationID);
        if (encodedPQDSAPublicKey != null) {
            result.add(new SigningPublicKeys(encodedPQDSAPublicKey));
        } else {
            EndpointFactory.getFederationMembers(federationID).forEach(endpoint -> {
                result.add(new SigningPublicKeys(endpoint.getEncodedPQDSAPublicKey()));
            });
        }
        return result;
    }

    public boolean isCoreFederationID(FederationID federationID) {
        return getKeyVault().isCoreFederationID(federationID);
    }

    /**
     * A tag is valid as soon as one associated key verifies its signature over the given data.
     */
    public boolean isStarTagValid(Tag tag, byte[] unSignedData) {
        for (SigningPublicKeys keys : getAssociatedSigningPublicKeys(tag.ownerID)) {
            if (verifySignedData(keys.pqDsaPublicKey(), unSignedData, tag.signature)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Only the core key is accepted for remote commands. The signed bytes are built exactly as
     * signDataWithMyKey(EndpointID, TransactionID) builds them.
     */
    public boolean isRemoteCommandValid(
            byte[] signature, EndpointID endpointID, TransactionID transactionID) {
        byte[] encodedPQDSAPublicKey = getKeyVault().getCoreEncodedMLDSAPublicKey();
        byte[] unSignedData = (endpointID.toString() + transactionID.toString()).getBytes();
        if (encodedPQDSAPublicKey != null) {
            return verifySignedData(encodedPQDSAPublicKey, unSignedData, signature);
        }
        return false;
    }

    /**
     * Derives the validation-request key from public signet data. The input is the 8-byte
     * big-endian alias followed by the encoded ML-KEM public key; HKDF-SHA256 runs over it with
     * MAGIC as salt and SPELL as info, producing 32 bytes. For example, a 1000-byte key makes a
     * 1008-byte input. Any two parties holding the same signet derive the same key.
     */
    private SecretKey deriveSecretKey(Signet signet) {
        byte[] publicKey = signet.getEncodedPQKEMPublicKey();
        // REPLAY_HASH_LENGTH is 8, exactly the size of the long alias written first.
        byte[] array = new byte[publicKey.length + REPLAY_HASH_LENGTH];
        ByteBuffer bb = ByteBuffer.wrap(array);
        bb.putLong(signet.getAlias());
        bb.put(publicKey);

        final HKDFBytesGenerator hkdfBytesGenerator = new HKDFBytesGenerator(new SHA256Digest());
        hkdfBytesGenerator.init(new HKDFParameters(array, MAGIC, SPELL));
        byte[] output = new byte[32]; // 32 bytes is 256 bits
        hkdfBytesGenerator.generateBytes(output, 0, output.length);
        return new SecretKeySpec(output, CIPHER_ALGORITHM);
    }

    /**
     * Encrypts the UTF-8 bytes with a pooled AES cipher chosen by the string's character count.
     * Returns null on failure.
     */
    public byte[] encryptValidationRequest(String jsonString, Signet signet) {
        SecretKey secretKey = deriveSecretKey(signet);
        Cipher cipher = getPayloadEncrypter(secretKey, jsonString.length());
        try {
            return cipher.doFinal(jsonString.getBytes(StandardCharsets.UTF_8));
        } catch (IllegalBlockSizeException | BadPaddingException e) {
            LOG.log(Level.WARNING, "Failed to encrypt validation request", e);
        } finally {
            releasePayloadEncrypter(cipher);
        }
        return null;
    }

    /**
     * The decrypted bytes are turned into a String with the platform default charset.
     */
    public String decryptValidationRequest(byte[] cipherText, Signet signet) {
        SecretKey secretKey = deriveSecretKey(signet);
        Cipher cipher = getPayloadDecrypter(secretKey, cipherText.length);
        try {
            byte[] clearText = cipher.doFinal(cipherText);
            return new String(clearText);
        } catch (IllegalBlockSizeException | BadPaddingException e) {
            LOG.log(Level.WARNING, "Failed to decrypt validation request", e);
        } finally {
            releasePayloadDecrypter(cipher);
        }
        return null;
    }

    /**
     * Borrows a pooled AES encrypt cipher sized for payloadBytes and initializes it with the key.
     * On failure the cipher, possibly null, goes back to the pool and null is returned.
     */
    private Cipher getPayloadEncrypter(SecretKey temporalKey, int payloadBytes) {
        Cipher cipher = null;
        try {
            cipher = hybridProvider.getAESEncryptCipher(payloadBytes);
            cipher.init(Cipher.ENCRYPT_MODE, temporalKey);
            return cipher;
        } catch (GeneralSecurityException | NullPointerException ex) {
            LOG.log(Level.SEVERE, "Failed to get payload encrypter", ex);
        }
        releasePayloadEncrypter(cipher);
        return null;
    }

    private void releasePayloadEncrypter(Cipher cipher) {
        hybridProvider.releaseCipher(cipher);
    }

    public Cipher getPayloadDecrypter(SecretKey temporalKey) {
        return getPayloadDecrypter(temporalKey, 0);
    }

    /**
     * Public so that callers can decrypt themselves; they hand the cipher back with
     * releasePayloadDecrypter.
     */
    public Cipher getPayloadDecrypter(SecretKey temporalKey, int payloadBytes) {
        Cipher cipher = null;
        try {
            cipher = hybridProvider.getAESDecryptCipher(payloadBytes);
            cipher.init(Cipher.DECRYPT_MODE, temporalKey);
            return cipher;
        } catch (GeneralSecurityException | NullPointerException ex) {
            LOG.log(Level.SEVERE, "Failed to get payload decrypter", ex);
        }
        releasePayloadDecrypter(cipher);
        return null;
    }

    public void releasePayloadDecrypter(Cipher cipher) {
        hybridProvider.releaseCipher(cipher);
    }

    /**
     * On failure this returns a one-byte array holding 0, not null, so a null check does not
     * detect the failure.
     */
    public byte[] encryptPayload(SecretKey temporalKey, String plainText) {
        Cipher cipher = getPayloadEncrypter(temporalKey, plainText.length());
        try {
            return cipher.doFinal(plainText.getBytes());
        } catch (NullPointerException | IllegalBlockSizeException | BadPaddingException ex) {
            LOG.log(Level.SEVERE, "Unable to encrypt payload", ex);
        } finally {
            releasePayloadEncrypter(cipher);
        }
        return new byte[]{0};
    }

    public byte[] encryptPayload(SecretKey temporalKey, byte[] compressedPlainText) {
        Cipher cipher = getPayloadEncrypter(temporalKey, compressedPlainText.length);
        try {
            return cipher.doFinal(compressedPlainText);
        } catch (NullPointerException | IllegalBlockSizeException | BadPaddingException ex) {
            LOG.log(Level.SEVERE, "Unable to encrypt payload", ex);
        } finally {
            releasePayloadEncrypter(cipher);
        }
        return new byte[]{0};
    }

    /**
     * The encrypted payload's length chooses providers for both the temporal-key unwrap and the
     * payload cipher. Compressed payloads are decrypted first and then decompressed to the
     * recorded uncompressed length.
     */
    public String decryptPayload(Packet packet) {
        int payloadBytes = packet.getEncryptedPayload() == null
                ? 0 : packet.getEncryptedPayload().length;
        SecretKey secretKey = decryptTemporalKey(
                packet.getAlias(), packet.getEncryptedTemporalKey(), payloadBytes);
        if (secretKey != null) {
            Cipher cipher = getPayloadDecrypter(secretKey, payloadBytes);
            try {
                if (packet.isPayloadCompressed()) {
                    return Utils.decompressString(cipher.doFinal(packet.getEncryptedPayload()), packet.getUncompressedLength());
                }
                return new String(cipher.doFinal(packet.getEncryptedPayload()));
            } catch (NullPointerException | IllegalBlockSizeException | BadPaddingException | IllegalStateException ex) {
                LOG.log(Level.SEVERE, "Unable to decrypt payload", ex);
            } finally {
                releasePayloadDecrypter(cipher);
            }
        } else {
            LOG.log(Level.SEVERE, "Unable to decrypt payload due to bad temporal key");
        }
        return null;
    }

    /**
     * Same flow as decryptPayload(Packet), applied to data held in a PayloadVault.
     */
    public String decryptPayload(PayloadVault vault) {
        int payloadBytes = vault.getEncryptedPayload() == null
                ? 0 : vault.getEncryptedPayload().length;
        SecretKey temporalKey = decryptTemporalKey(
                vault.getAlias(), vault.getEncryptedTemporalKey(), payloadBytes);
        if (temporalKey == null) {
            LOG.log(Level.SEVERE, "Unable to decrypt file payload due to bad temporal key");
            return null;
        }
        Cipher cipher = getPayloadDecrypter(temporalKey, payloadBytes);
        try {
            if (vault.isPayloadCompressed()) {
                return Utils.decompressString(cipher.doFinal(vault.getEncryptedPayload()), vault.getUncompressedLength());
            }
            return new String(cipher.doFinal(vault.getEncryptedPayload()));
        } catch (NullPointerException | IllegalBlockSizeException | BadPaddingException | IllegalStateException ex) {
            LOG.log(Level.SEVERE, "Unable to decrypt file payload", ex);
        } finally {
            releasePayloadDecrypter(cipher);
        }
        return null;
    }

    /**
     * Borrows an ML-DSA signer sized for payloadBytes and loads the private key built for that
     * signer's own provider, so key and engine match. Any failure releases the signer and returns
     * null.
     */
    private Signature getSigner(int payloadBytes) {
        Signature signer = null;
        try {
            signer = hybridProvider.getMLDSASigner(payloadBytes);
            PrivateKey privateKey = getLocalMLDSAPrivateKey(signer.getProvider());
            if (privateKey == null) {
                throw new InvalidKeyException("No ML-DSA private key for alias " + alias);
            }
            signer.initSign(privateKey);
            return signer;
        } catch (Exception ex) {
            LOG.log(Level.SEVERE, "Failed to get ML-DSA signer", ex);
        }
        releaseSigner(signer);
        return null;
    }

    private void releaseSigner(Signature signer) {
        hybridProvider.releaseSignature(signer);
    }

    /**
     * The verifier is not initialized here, because the public key arrives with each call.
     */
    private Signature getVerifier(int payloadBytes) {
        try {
            return hybridProvider.getMLDSAVerifier(payloadBytes);
        } catch (NullPointerException | GeneralSecurityException ex) {
            LOG.log(Level.SEVERE, "Failed to get ML-DSA verifier", ex);
        }
        return null;
    }

    /**
     * Decodes the public key with the verifier's provider, using the endpoint key cache when an ID
     * is given. A missing verifier, key or signature returns false.
     */
    private boolean verifyWithVerifier(Signature verifier, byte[] encodedPublicKey,
            byte[] unSignedData, byte[] signatureOfUnSignedData, EndpointID endpointID)
            throws GeneralSecurityException {
        if (verifier != null && encodedPublicKey != null && signatureOfUnSignedData != null) {
            PublicKey publicKey = extractPublicKeyFromByteArray(ML_DSA_ALGORITHM,
                    encodedPublicKey, verifier.getProvider(), endpointID);
            if (publicKey == null) {
                return false;
            }
            verifier.initVerify(publicKey);
            verifier.update(unSignedData);
            return verifier.verify(signatureOfUnSignedData);
        }
        return false;
    }

    private boolean verifySignatureData(int payloadBytes, byte[] encodedPublicKey,
            byte[] unSignedData, byte[] signatureOfUnSignedData, String failureLogContext) {
        return verifySignatureData(payloadBytes, encodedPublicKey, unSignedData,
                signatureOfUnSignedData, failureLogContext, null);
    }

    /**
     * The verifier is released in finally, even when null. Exceptions are logged with the caller's
     * context and become false.
     */
    private boolean verifySignatureData(int payloadBytes, byte[] encodedPublicKey,
            byte[] unSignedData, byte[] signatureOfUnSignedData, String failureLogContext,
            EndpointID endpointID) {
        Signature verifier = getVerifier(payloadBytes);
        try {
            return verifyWithVerifier(verifier, encodedPublicKey,
                    unSignedData, signatureOfUnSignedData, endpointID);
        } catch (GeneralSecurityException | NullPointerException | IllegalStateException ex) {
            LOG.log(Level.SEVERE, failureLogContext, ex);
            return false;
        } finally {
            releaseVerifier(verifier);
        }
    }

    private static boolean isSameProvider(Provider first, Provider second) {
        if (first == null || second == null) {
            return first == second;
        }
        return first == second
                || Objects.equals(first.getName(), second.getName());
    }

    /**
     * Verifiers and signers come from the same Signature pool, so both are released the same way.
     */
    private void releaseVerifier(Signature verifier) {
        releaseSigner(verifier);
    }

    /**
     * Signs the packet's source signing data and stores the signature on the packet. On failure
     * the packet stays unsigned, and only a log entry records it.
     */
    public void signPacket(Packet packet) {
        byte[] signingData = packet.getSourceSigningData();
        Signature signer = getSigner(signingData.length);
        try {
            signer.update(signingData);
            packet.setSourceSignature(signer.sign());
        } catch (NullPointerException | SignatureException ex) {
            LOG.log(Level.SEVERE, "failed to sign packet with ML-DSA", ex);
        } finally {
            releaseSigner(signer);
        }
    }

    /**
     * Reads the 8 bytes at offsets 5 to 12 as a big-endian long. Any array shorter than 13 bytes
     * maps to 0, so only the first such array passes checkTemporalKey while 0 stays in the window.
     */
    private static long extractReplayKey(byte[] encryptedTemporalKey) {
        if (encryptedTemporalKey == null
                || encryptedTemporalKey.length < REPLAY_HASH_OFFSET + REPLAY_HASH_LENGTH) {
            return 0L;
        }
        return ByteBuffer.wrap(
                encryptedTemporalKey, REPLAY_HASH_OFFSET, REPLAY_HASH_LENGTH)
                .getLong();
    }

    /**
     * Returns true the first time a fingerprint is seen and false for a repeat still inside the
     * window; a null key is rejected. Synchronized because LinkedHashMap has no internal
     * synchronization.
     */
    synchronized private boolean checkTemporalKey(byte[] temporalKey) {
        if (temporalKey != null) {
            long value = extractReplayKey(temporalKey);
            if (TEMPORAL_KEY_HASH.containsKey(value)) {
                return false;
            }
            TEMPORAL_KEY_HASH.put(value, true);
            return true;
        }
        LOG.log(Level.WARNING, "Null temporal key detected");
        return false;
    }

    /**
     * Verifies a Base64 SHA1withRSA signature over the content bytes, taken in the platform
     * default charset, using the supplied RSA key.
     */
    public boolean verifyGooglePlaySignature(
            String publicKeyString, String signature, String signedContent) {
        try {
            LOG.log(Level.FINE, "Verifying google play signature");
            Signature sign = Signature.getInstance("SHA1withRSA", bouncyCastleProvider);
            sign.initVerify(extractGooglePublicKeyFromString(publicKeyString));
            sign.update(signedContent.getBytes());
            if (sign.verify(Base64.getDecoder().decode(signature))) {
                return true;
            } else {
                LOG.log(Level.WARNING, "Google play signature failed {0} -> {1}",
                        new Object[]{signedContent, signature});
            }
        } catch (InvalidKeyException | NoSuchAlgorithmException | SignatureException ex) {
            LOG.log(Level.WARNING, "Signature is invalid");
        }
        return false;
    }

    public Signet getSignet(Packet packet) {
        return getSignet(packet.getSourceID());
    }

    /**
     * A known endpoint supplies its own signet. Otherwise the salutation cache is consulted, which
     * may return null.
     */
    public Signet getSignet(EndpointID endpointID) {
        final Endpoint endpoint = EndpointFactory.getEndpoint(endpointID);
        if (endpoint == null) {
            return SalutationManager.getInstance().getSignetFromCache(endpointID);
        } else {
            return endpoint.getSignet();
        }
    }

    /**
     * The replay check runs first, so a duplicate is rejected before verification. A packet whose
     * signature then fails has still used up its fingerprint.
     */
    public boolean validatePacket(Packet packet) {
        if (!checkTemporalKey(packet.getEncryptedTemporalKey())) {
            LOG.log(Level.WARNING, "Duplicate temporal key detected");
            return false;
        }
        Signet sourceSignet = getSignet(packet);
        return verifySignature(sourceSignet, packet);
    }

    /**
     * Signs this hop's intermediate signing data with this endpoint's key. Returns null on
     * failure.
     */
    public byte[] getIntermediateSignature(Packet packet) {
        Signature signer = getSigner(packet.getIntermediateSigningData().length);
        try {
            signer.update(packet.getIntermediateSigningData());
            return signer.sign();
        } catch (NullPointerException | SignatureException ex) {
            LOG.log(Level.SEVERE, "failed to sign packet with ML-DSA", ex);
        } finally {
            releaseSigner(signer);
        }
        return null;
    }

    /**
     * Passes the intermediate's endpoint ID so that its decoded key can be cached.
     */
    public boolean validateIntermediateSignature(EndpointID intermediateEndpointID, Packet packet) {
        Signet signet = getSignet(intermediateEndpointID);
        if (signet != null) {
            return verifySignatureData(packet.getIntermediateSigningData().length,
                    signet.getEncodedPQDSAPublicKey(), packet.getIntermediateSigningData(),
                    packet.getIntermediateSignature(),
                    "Intermediate ML-DSA signature failure -> " + intermediateEndpointID,
                    intermediateEndpointID);
        } else {
            LOG.log(Level.SEVERE, "Packet received from unknown intermediate {0}", intermediateEndpointID);
        }
        return false;
    }

    /**
     *
     * @param signet signet of the packet source
     * @param packet packet to check
     * @return True indicates a valid signature
     */
    public boolean verifySignature(Signet signet, Packet packet) {
        if (signet != null) {
            // When the signet carries no endpoint ID, the packet's source ID is used as the cache
            // key.
            EndpointID endpointID = signet.getEndpointID() == null
                    ? packet.getSourceID() : signet.getEndpointID();
            byte[] signingData = packet.getSourceSigningData();
            return verifySignatureData(signingData.length, signet.getEncodedPQDSAPublicKey(),
                    signingData, packet.getSourceSignature(),
                    "ML-DSA signature failure -> " + packet.getSourceID(), endpointID);
        } else {
            LOG.log(Level.SEVERE, "Packet received from unknown source {0}", packet.getSourceID());
        }
        return false;
    }

    /**
     * Reuses the thread's CRC32C after a reset. The 32-bit checksum is cast to int, so values
     * above 0x7FFFFFFF come out negative. For example, the CRC32C of the ASCII text 123456789 is
     * 0xE3069283, which returns as -486108541.
     */
    public int generateCRC32C(byte[] byteArray) {
        if (byteArray == null) {
            return 0;
        }
        CRC32C crc32CGenerator = SHARED_CRC32C_GENERATORS.get();
        crc32CGenerator.reset();
        crc32CGenerator.update(byteArray, 0, byteArray.length);
        return (int) crc32CGenerator.getValue();
    }

    /**
     * The stored form is Base64(salt), then '$', then Base64(hash). A fresh 32-byte salt is drawn
     * on each call, so hashing the same password twice gives different strings.
     */
    public String createHashedPassword(String password) {
        try {
            byte[] salt = new SecureRandom().generateSeed(HASH_SALT_LENGTH);
            return Base64.getEncoder().encodeToString(salt) + "$" + hash(password, salt);
        } catch (NoSuchAlgorithmException | InvalidKeySpecException ex) {
        }
        return password;
    }

    /**
     * Lowercases the address, then hashes it with the instance's fixed EMAIL_SALT. The same
     * address in any letter case therefore produces the same Base64 string, which can be compared
     * without the address itself.
     */
    public String hashEmailAddress(String emailAddress) {
        try {
            return hash(emailAddress.toLowerCase(), EMAIL_SALT);
        } catch (NoSuchAlgorithmException | InvalidKeySpecException ex) {
        }
        return emailAddress;
    }

    /**
     * Splits on '$', which the Base64 alphabet does not contain, so a well-formed value has
     * exactly two parts. The salt is decoded and the clear text re-hashed for comparison. An empty
     * clear text throws IllegalArgumentException from hash, which is not caught here.
     */
    public boolean validateHashedPassword(String clearText, String hashedText) {
        if (hashedText != null) {
            try {
                String s[];
                s = hashedText.split("\\$");
                if (s.length != 2) {
                    return false;
                }
                String hashOfInput = hash(clearText, Base64.getDecoder().decode(s[0]));
                return hashOfInput.equals(s[1]);
            } catch (NoSuchAlgorithmException | InvalidKeySpecException e) {
                return false;
            }
        }
        return false;
    }

    /**
     * HKDF-SHA256 takes the password's default-charset bytes as input key material, along with the
     * given salt and the fixed HKDF_INFO. It expands to 32 bytes, returned as 44 Base64
     * characters.
     */
    String hash(String password, byte[] salt) throws NoSuchAlgorithmException, InvalidKeySpecException {
        if (password == null || password.isEmpty()) {
            throw new IllegalArgumentException("Empty passwords are not supported.");
        }

        final HKDFBytesGenerator hkdfBytesGenerator = new HKDFBytesGenerator(new SHA256Digest());
        hkdfBytesGenerator.init(new HKDFParameters(password.getBytes(), salt, HKDF_INFO));
        byte[] output = new byte[32]; // 32 bytes is 256 bits
        hkdfBytesGenerator.generateBytes(output, 0, output.length);
        return Base64.getEncoder().encodeToString(output);
    }

    /**
     * Completion flags polled by doZeroization. They are volatile so the worker threads' writes
     * become visible to the polling thread.
     */
    private volatile boolean conversationDone = false;
    private volatile boolean messageDone = false;
    private final CopyOnWriteArrayList<ZeroizationListener> zeroizationListeners = new CopyOnWriteArrayList<>();

    public void addZeroizationListener(ZeroizationListener listener) {
        zeroizationListeners.addIfAbsent(listener);
    }

    public void removeZeroizationListener(ZeroizationListener listener) {
        zeroizationListeners.remove(listener);
    }

    /**
     * Sends this endpoint a fraud notification carrying the reason, gives it 5 seconds, then
     * zeroizes without involving the federation. It runs on a virtual thread, so the caller
     * returns at once.
     */
    public void handleFraud(Reason reason) {
        Thread.ofVirtual().start(() -> {
            MiviVia.getInstance().sendSystemNotification(EndpointFactory.getMyEndpointID(),
                    Notification.fraud(reason));
            try {
                TimeUnit.SECONDS.sleep(5);
            } catch (InterruptedException ex) {
            }
            doZeroization(false);
        });
    }

    /**
     * Order matters here. Requests go out through the replicator before any local data is
     * destroyed, endpoints are wiped before conversations and messages, and the secure file system
     * and home directory go last before exit. Listeners receive a hint after each stage.
     */
    public void doZeroization(boolean zeroizeFederation) {
        SignalBarrier signalBarrier = new SignalBarrier();
        Transporter transporter = Transporter.getInstance();
        zeroizationListeners.forEach(listener -> {
            listener.zeroizationUpdate(ZeroizationHint.started);
        });
        // Each federation member is asked through the replicator to assist before this endpoint's
        // own zeroize request is queued.
        if (zeroizeFederation) {
            EndpointFactory.getFederationMemberIDs(EndpointFactory.getMyFederationID())
                    .forEach(destinationID -> {
                        Payload payload = Payload.zeroizationAssistRequest(destinationID);
                        transporter.sendToReplicator(payload);
                    });
            zeroizationListeners.forEach(listener -> {
                listener.zeroizationUpdate(ZeroizationHint.zeroizationSentToFederation);
            });
        }
        // This endpoint's own zeroize request is queued whether or not the federation was asked.
        Payload payload = Payload.zeroize(EndpointFactory.getMyEndpointID());
        transporter.sendToReplicator(payload);
        zeroizationListeners.forEach(listener -> {
            listener.zeroizationUpdate(ZeroizationHint.zeroizationSentToCore);
        });

        // Gives the replicator queue up to 20 checks, 100 ms apart, which is about 2 seconds, to
        // drain before anything local is deleted.
        try {
            int count = 0;
            while (!Transporter.getInstance().isReplicatorQueueEmpty() && count++ < 20) {
                TimeUnit.MILLISECONDS.sleep(100);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        Thread.ofPlatform().name("Zeroize Endpoints").start(() -> {
            try {
                EndpointFactory.zeroize();
                signalBarrier.signal();
                LOG.log(Level.FINE, "Endpoints Zeroized");
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        });
        // Waits up to 20 seconds for the endpoint wipe to signal. On timeout the sequence
        // continues anyway.
        try {
            signalBarrier.awaitNanos(TimeUnit.SECONDS.toNanos(20));
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        zeroizationListeners.forEach(listener -> {
            listener.zeroizationUpdate(ZeroizationHint.endpointsZeroized);
        });
        // Conversations and messages are wiped in parallel. Each worker sets its flag even after
        // an exception, so the polling loop below ends once both have finished.
        Thread.ofPlatform().name("Zeroize Conversations").start(() -> {
            try {
                ConversationFactory.zeroize();
                conversationDone = true;
                LOG.log(Level.FINE, "Conversations Zeroized");
                zeroizationListeners.forEach(listener -> {
                    listener.zeroizationUpdate(ZeroizationHint.conversationsZeroized);
                });
            } catch (Exception ex) {
                conversationDone = true;
                ex.printStackTrace();
            }
        });
        Thread.ofPlatform().name("Zeroize Messages").start(() -> {
            try {
                MessageFactory.zeroize();
                messageDone = true;
                LOG.log(Level.FINE, "Messages Zeroized");
                zeroizationListeners.forEach(listener -> {
                    listener.zeroizationUpdate(ZeroizationHint.messagesZeroized);
                });
            } catch (Exception ex) {
                messageDone = true;
                ex.printStackTrace();
            }
        });
        // Polls once a second with no timeout, so it waits for as long as either worker runs.
        while (!conversationDone || !messageDone) {
            try {
                TimeUnit.SECONDS.sleep(1);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        Thread.ofPlatform().name("Zeroize Secure File System").start(() -> {
            try {
                SecureFileSystem.zeroize();
                signalBarrier.signal();
                LOG.log(Level.FINE, "Secure File System Zeroized");
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        });
        try {
            // Only 3 seconds are allowed for the secure file system, after which the home
            // directory is deleted regardless.
            signalBarrier.awaitNanos(TimeUnit.SECONDS.toNanos(3));
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        zeroizationListeners.forEach(listener -> {
            listener.zeroizationUpdate(ZeroizationHint.secureFileSystemZeroized);
        });
        try {
            // The user home holds the vault file and the marker files, so this removes them before
            // MiviVia.exit ends the process.
            Utils.deleteDirectory(MiviVia.getUserHome());
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        zeroizationListeners.forEach(listener -> {
            listener.zeroizationUpdate(ZeroizationHint.vaultDeleted);
        });
        System.out.println("System wiped");
        MiviVia.exit();
    }

    /**
     * Serialized by zeroizationLock. A wrong password is only logged, and
     * validateZeroizationPassword throws when the trigger password is disabled.
     */
    public void zeroize(String clearTextPassword, boolean zeroizeFederation) {
        try {
            zeroizationLock.lock();
            if (validateZeroizationPassword(clearTextPassword)) {
                LOG.log(Level.FINE, "Starting zeroization");
                doZeroization(zeroizeFederation);
            } else {
                LOG.log(Level.WARNING, "Zeroization password failed");
            }
        } finally {
            zeroizationLock.unlock();
        }
    }

    public void shakeDetected() {
        LOG.log(Level.WARNING, "SHAKE DETECTED");
    }

    /**
     * Compares the input against the stored salted hash. When the trigger password is disabled,
     * this throws MiviViaException instead of returning false. An enabled but empty trigger
     * password splits into one part and so fails.
     */
    public boolean validateZeroizationPassword(String password) {
        ZeroizerTriggerModel model = getZeroizerTriggerModel();
        if (model.getPasswordEnabled()) {
            return validateHashedPassword(password, model.getTriggerPassword());
        } else {
            throw new MiviViaException("Cannot zeroize! Password is not enabled!");
        }
    }

    /**
     * Loads the trigger model, or creates and saves defaults when the file is empty or corrupt, so
     * callers never receive null.
     */
    private ZeroizerTriggerModel getZeroizerTriggerModel() {
        try {
            zeroizerTriggerModelLock.lock();
            ZeroizerTriggerModel result = null;
            SecureFile secureFile = SecureFileSystem.getSecureFile("zeroizerTriggerModel");
            if (!secureFile.isEmpty()) {
                try {
                    result = ZeroizerTriggerModel.fromJSON(secureFile.getJSONObject());
                } catch (JSONException ex) {
                    LOG.log(Level.WARNING, "ZeroizerTriggerModel is corrupt, resetting");
                    secureFile.delete();
                }
            } else {
                LOG.log(Level.FINE, "Need to create zeroization trigger model");
            }
            if (result == null) {
                result = new ZeroizerTriggerModel();
                saveZeroizerTriggerModel(result);
            }
            return result;
        } finally {
            zeroizerTriggerModelLock.unlock();
        }
    }

    /**
     * Saves only when the model reports that the password changed.
     */
    public void setZeroizerPassword(String clearTextPassword) {
        try {
            zeroizerTriggerModelLock.lock();
            ZeroizerTriggerModel model = getZeroizerTriggerModel();
            if (model.setTriggerPassword(clearTextPassword)) {
                saveZeroizerTriggerModel(model);
            }
        } finally {
            zeroizerTriggerModelLock.unlock();
        }
    }

    public void setZeroizerPasswordEnabled(boolean state) {
        try {
            zeroizerTriggerModelLock.lock();
            ZeroizerTriggerModel model = getZeroizerTriggerModel();
            if (model.setPasswordEnabled(state)) {
                saveZeroizerTriggerModel(model);
            }
        } finally {
            zeroizerTriggerModelLock.unlock();
        }
    }

    /**
     * An empty stored trigger password means none has been set.
     */
    public boolean isZeroizerPasswordSet() {
        return !getZeroizerTriggerModel().getTriggerPassword().isEmpty();
    }

    public boolean isZeroizerPasswordEnabled() {
        return getZeroizerTriggerModel().getPasswordEnabled();
    }

    /**
     * The lock is reentrant, so callers that already hold it, such as setZeroizerPassword, can
     * save.
     */
    private void saveZeroizerTriggerModel(ZeroizerTriggerModel model) {
        if (model != null) {
            try {
                zeroizerTriggerModelLock.lock();
                SecureFile secureFile = SecureFileSystem.createSecureFile("zeroizerTriggerModel");
                secureFile.putJSON(model.toJSON());
                secureFile.save();
            } finally {
                zeroizerTriggerModelLock.unlock();
            }
        }
    }

    /**
     * Invites the federation into this endpoint's jumpgate conversation and marks recovery as
     * enabled. It then makes sure the conversation holds a container for this endpoint, returning
     * early if one is already there.
     */
    public void putMyPasswordRecoveryProvider(FederationID federationID) {
        Conversation conversation = ConversationFactory.getMyJumpgateConversation();
        ConversationFactory.inviteSubscribersToConversation(conversation.getConversationID(),
                Collections.singletonList(federationID), MiviVia.getSystemCurrentTimeMillis());

        File file = new File(RECOVERY_ENABLED_ABSOLUTE_PHYSICAL_PATH_NAME);
        if (!file.exists()) {
            try {
                file.createNewFile();
            } catch (Exception ex) {
            }
        }

        EndpointID myEndpointID = EndpointFactory.getMyEndpointID();
        for (MessageID messageID : conversation.getAllMessageReferences()) {//search for our container in case it was us
            Message message = MessageFactory.getMessage(messageID);
            if (message != null) {
                HyperContent hyperContent = message.getHyperContent();
                if (hyperContent != null) {
                    JumpgateContainer jumpgateContainer = hyperContent.getJumpgateContainer();
                    if (myEndpointID.equals(jumpgateContainer.endpointID)) {
                        return;
                    }
                }
            }
        }
        JumpgateContainer modifiedJumpgateContainer = new JumpgateContainer(EndpointFactory.getMyEndpointID(),
                generateJumpgateSecret(KEY_VAULT_FILE), encryptRecoveryPassword());//create new recovery
        HyperContent modifiedHyperContent = new HyperContent(new BodyPart(modifiedJumpgateContainer));
        MessageFactory.createMessage(conversation.getConversationID(),
                modifiedHyperContent, MessageType.normal,
                true, null);
    }

    /**
     * Encrypts the current password for the jumpgate container. The base-32 SHA-1 of the vault
     * file is taken as ASCII bytes to form a 256-bit AES key, and the ciphertext is returned in
     * base 32. If the vault file cannot be read, the secret is empty and the result is an empty
     * string.
     */
    public String encryptRecoveryPassword() {
        String x = generateJumpgateSecret(KEY_VAULT_FILE);
        if (!x.isEmpty()) {
            // AES_KEY_SIZE / 8 is 32, and the base-32 form of a 20-byte SHA-1 digest is exactly 32
            // characters, so the whole secret becomes the key.
            byte[] encoded = x.substring(0, AES_KEY_SIZE / 8).getBytes();
            SecretKey secretKey = new SecretKeySpec(encoded, CIPHER_ALGORITHM);
            byte[] encryptedRecoveryPassword = encryptPayload(secretKey, new String(passwordLock));
            return toBase32(encryptedRecoveryPassword);
        }
        return "";
    }

    /**
     * Rebuilds the same key from the current vault file and decrypts with BouncyCastle's AES
     * cipher. Bad ciphertext is logged and returns null. An unreadable vault file gives an empty
     * secret, so substring throws, and an invalid character makes fromBase32 throw;
     * validatePassword catches both.
     */
    public String decryptRecoveryPassword(String base32String) {
        byte[] encryptedRecoveryPassword = fromBase32(base32String);
        byte[] encoded = generateJumpgateSecret(KEY_VAULT_FILE).substring(0, AES_KEY_SIZE / 8).getBytes();
        SecretKey secretKey = new SecretKeySpec(encoded, CIPHER_ALGORITHM);

        try {
            Cipher cipher = Cipher.getInstance(CIPHER_ALGORITHM, bouncyCastleProvider);
            cipher.init(Cipher.DECRYPT_MODE, secretKey);
            return new String(cipher.doFinal(encryptedRecoveryPassword));
        } catch (NoSuchAlgorithmException | NoSuchPaddingException | InvalidKeyException
                | IllegalBlockSizeException | BadPaddingException ex) {
            LOG.log(Level.SEVERE, "Unable to decrypt recovery password", ex);
        }
        return null;
    }

    /**
     * Removing the last provider also clears the recovery-enabled marker.
     */
    public void removeMyPasswordRecoveryProvider(FederationID federationID) {
        ConversationFactory.handleDeleteSubscribersFromConversation(
                ConversationFactory.getMyJumpgateConversationID(),
                Collections.singletonList(federationID), MiviVia.getSystemCurrentTimeMillis(), true);
        if (getMyPasswordRecoveryProviders().isEmpty()) {
            purgeRecoveryFile();
        }
    }

    public void purgeRecoveryFile() {
        File file = new File(RECOVERY_ENABLED_ABSOLUTE_PHYSICAL_PATH_NAME);
        if (file.exists()) {
            file.delete();
        }
    }

    public ConversationID getMyPasswordRecoveryConversationID() {
        return ConversationFactory.getMyJumpgateConversation().getConversationID();
    }

    public List<FederationID> getMyPasswordRecoveryProviders() {
        return ConversationFactory.getMyJumpgateConversation().getOtherSubscriberReferences();
    }

    public List<FederationID> getMyPendingPasswordRecoveryProviders() {
        return ConversationFactory.getMyJumpgateConversation().getInvitedFederationIDs();
    }

    public boolean isPasswordRecoveryEnabled() {
        return new File(RECOVERY_ENABLED_ABSOLUTE_PHYSICAL_PATH_NAME).exists();
    }

    public boolean isMyPasswordRecoveryProvider(FederationID federationID) {
        return getMyPasswordRecoveryProviders().contains(federationID);
    }

    public boolean isMyPendingPasswordRecoveryProvider(FederationID federationID) {
        return getMyPendingPasswordRecoveryProviders().contains(federationID);
    }

    /**
     * Finds the container that the endpoint posted in a jumpgate conversation owned by its
     * federation, as held locally by a recovery provider. Returns null if the federation is
     * unknown or no container names the endpoint.
     */
    private JumpgateContainer getJumpgateContainerFor(EndpointID endpointID) {
        FederationID federationID = EndpointFactory.getFederationID(endpointID);
        if (federationID != null) {
            List<ConversationID> conversationIDs = ConversationFactory.getAllConversationIDsByType(ConversationType.jumpGate);
            for (ConversationID conversationID : conversationIDs) {
                if (conversationID.isOwner(federationID)) {
                    Conversation conversation = ConversationFactory.getConversation(conversationID);
                    if (conversation != null) {
                        for (MessageID messageID : conversation.getAllMessageReferences()) {
                            Message message = MessageFactory.getMessage(messageID);
                            if (message != null) {
                                HyperContent hyperContent = message.getHyperContent();
                                if (hyperContent != null) {
                                    JumpgateContainer jumpgateContainer = hyperContent.getJumpgateContainer();
                                    if (jumpgateContainer.endpointID.equals(endpointID)) {
                                        return jumpgateContainer;
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        return null;
    }

    public boolean amIAPasswordRecoveryProviderFor(EndpointID endpointID) {
        try {
            recoveryLock.lock();
            return getJumpgateContainerFor(endpointID) != null;
        } finally {
            recoveryLock.unlock();
        }
    }

    /**
     * True when any locally known jumpgate conversation is owned by that federation.
     */
    public boolean amIAPasswordRecoveryProviderFor(FederationID federationID) {
        try {
            recoveryLock.lock();
            List<ConversationID> conversationIDs
                    = ConversationFactory.getAllConversationIDsByType(ConversationType.jumpGate);
            for (ConversationID conversationID : conversationIDs) {
                if (conversationID.isOwner(federationID)) {
                    return true;
                }
            }
            return false;
        } finally {
            recoveryLock.unlock();
        }
    }

    private boolean isExpectRecoveryPassword() {
        return new File(FORCE_CHANGE_PASSWORD_ABSOLUTE_PHYSICAL_PATH_NAME).exists();
    }

    public void setExpectRecoveryPassword(boolean state) {
        File file = new File(FORCE_CHANGE_PASSWORD_ABSOLUTE_PHYSICAL_PATH_NAME);
        if (state) {
            if (!file.exists()) {
                try {
                    file.createNewFile();
                } catch (Exception ex) {
                }
            }
        } else {
            if (file.exists()) {
                file.delete();
            }
        }
    }

    /**
     * Sets the expect-recovery flag before computing the code, so the next login tries decryption
     * first. The code is six digits derived from the vault secret for the current 30-second step;
     * on failure, an empty string is returned and the flag stays set.
     */
    public String generateRecoveryPassword() {
        try {
            setExpectRecoveryPassword(true);
            return generateJumpgatePassword(generateJumpgateSecret(KEY_VAULT_FILE), MiviVia.getSystemCurrentTimeMillis());
        } catch (GeneralSecurityException ex) {
            LOG.log(Level.WARNING, "Fault in generating a recovery password", ex);
        }
        return "";
    }

    /**
     * Runs on a recovery provider. A six-digit code that matches the endpoint's container secret
     * within 60 seconds either side releases the container's encrypted password. In every other
     * case, including a non-numeric code, the endpoint is sent a password-recovery-fraud
     * notification and a fixed error string comes back, so callers compare the result rather than
     * test for null.
     */
    public String validateRecoveryPassword(EndpointID endpointID, String recoveryPassword) {
        recoveryLock.lock();
        try {
            JumpgateContainer jumpgateContainer = getJumpgateContainerFor(endpointID);
            if (jumpgateContainer != null) {
                try {
                    // Integer.parseInt drops leading zeros, so 004271 becomes 4271, matching the
                    // unpadded number that generateJumpgateNumber returns.
                    if (validateJumpgatePassword(jumpgateContainer.sharedSecret, Integer.parseInt(recoveryPassword),
                            TimeUnit.SECONDS.toMillis(60), MiviVia.getSystemCurrentTimeMillis())) {
                        return jumpgateContainer.password;
                    }
                } catch (Exception ex) {
                    LOG.log(Level.WARNING, "Fault in validating recovery password", ex);
                }
            }
            Endpoint endpoint = EndpointFactory.getEndpoint(endpointID);
            if (endpoint != null) {//notify endpoint (might be a fraud attempt)
                LOG.log(Level.FINE, "Informing {0} of invalid attempt to recover password", endpointID);
                Transporter.getInstance().send(endpointID, Payload.putNotification(EndpointFactory.getMyEndpointID(),
                        endpointID, Notification.passwordRecoveryFraud(endpointID)));
            }
            return "Invalid recover password supplied";
        } finally {
            recoveryLock.unlock();
        }
    }

    /**
     * The secret is the SHA-1 of the file's full contents in base 32: 20 digest bytes become 32
     * characters. Any read failure is logged and returns an empty string.
     */
    private String generateJumpgateSecret(File file) {
        try {
            byte[] data = new byte[(int) file.length()];
            try (DataInputStream in = new DataInputStream(new FileInputStream(file))) {
                in.readFully(data);
            }
            MessageDigest md = MessageDigest.getInstance("SHA1");
            byte[] hash = md.digest(data);
            return toBase32(hash);
        } catch (IOException | NoSuchAlgorithmException ex) {
            LOG.log(Level.SEVERE, null, ex);
        }
        return "";
    }

    /**
     * Checks each 30-second step from window before currentTime to window after it. A 60-second
     * window tests 5 times, at offsets of -60, -30, 0, +30 and +60 seconds; a window of zero or
     * less tests only the current time.
     */
    private boolean validateJumpgatePassword(String sharedSecret, int password, long window, long currentTime)
            throws GeneralSecurityException {
        long startTime = currentTime;
        long endTime = currentTime;
        if (window > 0) {
            startTime -= window;
            endTime += window;
        }
        long timeStep = TimeUnit.SECONDS.toMillis(TIME_STEP_SIZE);
        for (long time = startTime; time <= endTime; time += timeStep) {
            int generatedNumber = generateJumpgateNumber(sharedSecret, time);
            if (generatedNumber == password) {
                return true;
            }
        }
        return false;
    }

    private String generateJumpgatePassword(String sharedSecret, long time) throws GeneralSecurityException {
        int number = generateJumpgateNumber(sharedSecret, time);
        return String.format("%06d", number);
    }

    /**
     * The counter is epoch seconds divided by 30, written big-endian into 8 bytes; for example,
     * 90000 ms gives step 3, so the last byte is 3. SHA-256 runs over the key bytes followed by
     * the counter. The low 4 bits of the last hash byte pick an offset from 0 to 15, four bytes
     * from there form an int, the sign bit is cleared, and the value is reduced modulo 1000000.
     */
    private int generateJumpgateNumber(String sharedSecret, long time) throws GeneralSecurityException {
        byte[] key = fromBase32(sharedSecret);
        byte[] salt = new byte[8];

        long value = TimeUnit.MILLISECONDS.toSeconds(time) / TIME_STEP_SIZE;
        // The loop stops once the remaining value is zero, leaving the higher bytes at their
        // default of zero.
        for (int i = 7; value > 0; i--) {
            salt[i] = (byte) (value & 0XFF);
            value >>= 8;
        }

        byte[] combined = new byte[key.length + salt.length];
        System.arraycopy(key, 0, combined, 0, key.length);
        System.arraycopy(salt, 0, combined, key.length, salt.length);

        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        byte[] hash = digest.digest(combined);

        int offset = hash[hash.length - 1] & 0XF;
        long truncatedHash = 0;
        for (int i = offset; i < offset + 4; i++) {
            truncatedHash = (truncatedHash << 8) | (hash[i] & 0XFF);
        }

        truncatedHash &= 0X7FFFFFFF;
        truncatedHash %= 1000000;

        return (int) truncatedHash;
    }

    /**
     * Encodes each 5 input bytes as 8 characters of 5 bits each, most significant bits first, with
     * no padding; a trailing partial group emits its leftover bits shifted left. For the single
     * byte 0xFF, 255 >> 3 = 31 gives 7 and (255 & 7) << 2 = 28 gives 4, so the output is 74.
     */
    public String toBase32(byte[] bytes) {
        int i = 0, digit;
        int length = bytes.length;
        StringBuilder sb = new StringBuilder((length * 8 + 4) / 5);
        while (i < length) {
            int currentByte = (bytes[i++] & 0XFF);
            sb.append(BASE_32_DIGITS.charAt((currentByte) >> 3));

            digit = (currentByte & 7) << 2;
            if (i >= length) {
                sb.append(BASE_32_DIGITS.charAt(digit));
                break;
            }
            currentByte = (bytes[i++] & 0XFF);
            sb.append(BASE_32_DIGITS.charAt(digit | (currentByte) >> 6));
            sb.append(BASE_32_DIGITS.charAt(0X1F & (currentByte >> 1)));
            digit = (currentByte & 1) << 4;
            if (i >= length) {
                sb.append(BASE_32_DIGITS.charAt(digit));
                break;
            }

            currentByte = (bytes[i++] & 0XFF);
            sb.append(BASE_32_DIGITS.charAt(digit | (currentByte >> 4)));
            digit = (currentByte & 0XF) << 1;
            if (i >= length) {
                sb.append(BASE_32_DIGITS.charAt(digit));
                break;
            }

            currentByte = (bytes[i++] & 0XFF);
            sb.append(BASE_32_DIGITS.charAt(digit | (currentByte >> 7)));
            sb.append(BASE_32_DIGITS.charAt(0X1F & (currentByte >> 2)));
            digit = (currentByte & 3) << 3;
            if (i >= length) {
                sb.append(BASE_32_DIGITS.charAt(digit));
                break;
            }

            currentByte = (bytes[i++] & 0XFF);
            sb.append(BASE_32_DIGITS.charAt(digit | (currentByte >> 5)));
            sb.append(BASE_32_DIGITS.charAt(currentByte & 0X1F));
        }
        return sb.toString();
    }

    /**
     * Decodes 5-bit values into bytes and accepts either letter case. span counts the characters
     * within the current 8-character group, and working holds the byte being assembled. numBytes
     * over-allocates at 7 bits per character, and the flip below trims the buffer to what was
     * written. Decoding 74: 7 = 31 puts 248 into working, then 4 = 28 adds 28 >> 2 = 7, completing
     * 255.
     */
    public byte[] fromBase32(String base32) {
        int numBytes = ((base32.length() * 7) + 4) / 8;
        ByteBuffer bb = ByteBuffer.allocate(numBytes);

        int span = 0;
        int working = 0;
        for (int i = 0; i < base32.length(); i++) {
            int value;
            char character = base32.charAt(i);
            if (character >= 'a' && character <= 'z') {
                value = character - 'a';
            } else if (character >= 'A' && character <= 'Z') {
                value = character - 'A';
            } else if (character >= '2' && character <= '7') {
                value = 26 + (character - '2');
            } else if (character == '=') {
                span = 0;
                break;
            } else {
                // Any other character, such as 0, 1, 8 or a space, throws MiviViaException.
                throw new MiviViaException("Invalid base-32 character: " + character);
            }

            switch (span) {
                case 0:
                    working = (value & 31) << 3;
                    span = 1;
                    break;
                case 1:
                    working |= (value & 28) >> 2;
                    bb.put((byte) working);
                    working = (value & 3) << 6;
                    span = 2;
                    break;
                case 2:
                    working |= (value & 31) << 1;
                    span = 3;
                    break;
                case 3:
                    working |= (value & 16) >> 4;
                    bb.put((byte) working);
                    working = (value & 15) << 4;
                    span = 4;
                    break;
                case 4:
                    working |= (value & 30) >> 1;
                    bb.put((byte) working);
                    working = (value & 1) << 7;
                    span = 5;
                    break;
                case 5:
                    working |= (value & 31) << 2;
                    span = 6;
                    break;
                case 6:
                    working |= (value & 24) >> 3;
                    bb.put((byte) working);
                    working = (value & 7) << 5;
                    span = 7;
                    break;
                case 7:
                    working |= (value & 31);
                    bb.put((byte) working);
                    span = 0;
                    break;
            }

        }

        // A leftover partial byte is kept only when it has nonzero bits, so the zero fill bits
        // from encoding do not become an extra byte.
        if (span != 0 && working > 0) {
            bb.put((byte) working);
        }
        bb.flip();

        byte[] data = new byte[bb.remaining()];
        bb.get(data);
        return data;
    }

    /**
     * Holds one ML-KEM pair and one ML-DSA pair for a vault entry. The accessors return null when
     * a pair is missing.
     */
    private record KeyPairs(KeyPair mlKemKeyPair, KeyPair mlDsaKeyPair) {

        PrivateKey mlKemPrivateKey() {
            return mlKemKeyPair == null ? null : mlKemKeyPair.getPrivate();
        }

        PublicKey mlKemPublicKey() {
            return mlKemKeyPair == null ? null : mlKemKeyPair.getPublic();
        }

        byte[] mlKemPublicKeyEncoded() {
            PublicKey publicKey = mlKemPublicKey();
            return publicKey == null ? null : publicKey.getEncoded();
        }

        PrivateKey mlDsaPrivateKey() {
            return mlDsaKeyPair == null ? null : mlDsaKeyPair.getPrivate();
        }

        PublicKey mlDsaPublicKey() {
            return mlDsaKeyPair == null ? null : mlDsaKeyPair.getPublic();
        }

        byte[] mlDsaPublicKeyEncoded() {
            PublicKey publicKey = mlDsaPublicKey();
            return publicKey == null ? null : publicKey.getEncoded();
        }
    }

    private record SigningPublicKeys(byte[] pqDsaPublicKey) {
    }

    /**
     * Wire form of an encrypted temporal key: 1 version byte, a big-endian int followed by the
     * ML-KEM encapsulation, then a big-endian int followed by the AES-wrapped key.
     */
    private record TemporalKeyEnvelope(byte[] encapsulation, byte[] wrappedTemporalKey) {

        /**
         * With a 1568-byte encapsulation and a 32-byte wrapped key, the array is 1 + 4 + 1568 + 4
         * + 32 = 1609 bytes.
         */
        byte[] encode() {
            ByteBuffer buffer = ByteBuffer.allocate(
                    1 + Integer.BYTES + encapsulation.length
                    + Integer.BYTES + wrappedTemporalKey.length);
            buffer.put(TEMPORAL_KEY_ENVELOPE_VERSION);
            buffer.putInt(encapsulation.length);
            buffer.put(encapsulation);
            buffer.putInt(wrappedTemporalKey.length);
            buffer.put(wrappedTemporalKey);
            return buffer.array();
        }

        /**
         * Validates while reading. The input must have at least 25 bytes (version, two lengths and
         * one AES block) and a known version. The encapsulation length must be positive and still
         * leave room for the second length field. The wrapped length must equal the remaining
         * bytes and be a multiple of 16. Violations throw IllegalStateException, which
         * decryptTemporalKey turns into null.
         */
        static TemporalKeyEnvelope decode(byte[] encodedEnvelope) {
            if (encodedEnvelope == null || encodedEnvelope.length
                    < 1 + Integer.BYTES + Integer.BYTES + 16) {
                throw new IllegalStateException("Invalid temporal-key envelope");
            }
            ByteBuffer buffer = ByteBuffer.wrap(encodedEnvelope);
            byte version = buffer.get();
            if (version != TEMPORAL_KEY_ENVELOPE_VERSION) {
                throw new IllegalStateException("Unsupported temporal-key envelope version " + version);
            }
            int encapsulationLength = buffer.getInt();
            if (encapsulationLength <= 0 || encapsulationLength > buffer.remaining() - Integer.BYTES) {
                throw new IllegalStateException("Invalid ML-KEM encapsulation length");
            }
            byte[] encapsulation = new byte[encapsulationLength];
            buffer.get(encapsulation);
            int wrappedTemporalKeyLength = buffer.getInt();
            if (wrappedTemporalKeyLength <= 0 || wrappedTemporalKeyLength != buffer.remaining()
                    || wrappedTemporalKeyLength % 16 != 0) {
                throw new IllegalStateException("Invalid wrapped temporal-key length");
            }
            byte[] wrappedTemporalKey = new byte[wrappedTemporalKeyLength];
            buffer.get(wrappedTemporalKey);
            return new TemporalKeyEnvelope(encapsulation, wrappedTemporalKey);
        }
    }

}
