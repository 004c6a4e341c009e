/*
 * Builds a process-wide word list and a per-user vocabulary for autocorrect, both held in static
 * tries and maps. The singleton loads word and name lists from assets on first use and registers
 * for message changes. Each new message's words raise usage counts, and a word joins
 * userVocabulary once its count reaches 3. Counts are saved to the secure file "wordUsage" by a
 * delayed write on the instance's scheduler. loadUserVocabulary reads them back after login, or
 * rebuilds them from existing messaging conversations when the file is empty.
 */
package io.miviVia.vortex.autoCorrect;

import io.miviVia.MiviVia;
import io.miviVia.common.ChangeTarget;
import io.miviVia.common.ChangeType;
import io.miviVia.common.SelectorScheduler;
import io.miviVia.common.Trie;
import io.miviVia.conversation.Conversation;
import io.miviVia.conversation.ConversationFactory;
import io.miviVia.conversation.ConversationID;
import io.miviVia.conversation.ConversationType;
import io.miviVia.fileSystem.SecureFile;
import io.miviVia.fileSystem.SecureFileSystem;
import io.miviVia.json.JSONObject;
import io.miviVia.message.Message;
import io.miviVia.message.MessageChangeListener;
import io.miviVia.message.MessageFactory;
import io.miviVia.message.MessageID;

import java.io.BufferedInputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Scanner;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Level;
import java.util.logging.Logger;

public final class Dictionaries
        implements MessageChangeListener
{
    private static final Logger LOG = Logger.getLogger(Dictionaries.class.getSimpleName());
    
    /**
     * Runs both the vocabulary migration and the delayed write-backs for this singleton.
     */
    private final ScheduledExecutorService executorService = new SelectorScheduler("Dictionaries", true);
    private static ScheduledFuture writeBackFuture;
    /**
     * After this many reschedules, further updates no longer push the pending write back.
     */
    private static final long MAX_WRITE_BACK_POSTPONEMENTS = 12;
    private static long writeBackPostponedCount = 0;
    private static final long WRITE_BACK_DELAY_TIME = TimeUnit.SECONDS.toMillis(10);
    private static final Object WRITE_BACK_LOCK = new Object();
    /**
     * Set to false by shutdown; loading and writing stop once it is false.
     */
    private boolean keepRunning = true;
    
    private final AtomicBoolean userVocabularyLoaded = new AtomicBoolean(false);
    // User vocabulary hierarchy
    // key: word, value usage count
    public static final Trie userVocabulary = new Trie();
    /**
     * Every word seen, with its usage count. Words counted 3 or more are also in userVocabulary.
     */
    public static final Map<String, Integer> userVocabularyToUsageCount = new ConcurrentHashMap<>();
    
    // Dictionaries
    public static final Map<String, List<String>> lemmatizedWords = new ConcurrentHashMap<>(); // Lemmatized words
    
    // All words
    public static final Trie allWords = new Trie();
    
    /**
     * Returns without effect until the user is logged in and the syntactic agent is enabled. The
     * compareAndSet then lets only the first qualifying call load, so a call made before login can
     * be repeated later.
     */
    public void loadUserVocabulary()
    {
        if (!keepRunning)
        {
            return;
        }
        if (!MiviVia.getInstance().isLoggedIn())
        {
            return;
        }
        if (!MiviVia.enableSyntacticAgent())
        {
            return;
        }
        
        if (userVocabularyLoaded.compareAndSet(false, true))
        {
            SecureFile secureFile = SecureFileSystem.getSecureFile("wordUsage");
            if (!secureFile.isEmpty())
            {
                JSONObject map = secureFile.getJSONObject();
                map.keySet().forEach(word ->
                {
                    int count = map.getInt(word);
                    userVocabularyToUsageCount.put(word, count);
                    // Matches the threshold in updateVocabulary: a count of 3 or more places the
                    // word in the vocabulary trie.
                    if (count > 2)
                    {
                        userVocabulary.add(word);
                    }
                });
            }
            else
            {
                // Without saved counts, existing messaging conversations are replayed in the
                // background through updateVocabulary, which also schedules a save of the rebuilt
                // counts.
                executorService.submit(() ->
                {
                    List<ConversationID> list = ConversationFactory.getAllConversationIDsByType(ConversationType.messaging);
                    if (!list.isEmpty())
                    {
                        LOG.log(Level.INFO, "I have no word usage recorded, attempting to migrate information");
                        // Update the vocabulary
                        list.forEach(conversationID ->
                        {
                            Conversation conversation = ConversationFactory.getConversation(conversationID);
                            if (conversation != null)
                            {
                                conversation.getAllMessageReferences().forEach(messageID -> updateVocabulary(MessageFactory.getMessage(messageID, false)));
                            }
                        });
                    }
                });
            }
        }
    }
    
    /**
     * Each asset line holds space-separated words. Every word goes into allWords, and the first
     * word maps to the rest. For example, "run runs ran" maps run to [runs, ran].
     */
    private void loadLemmatizedWords()
    {
        try (Scanner scanner = new Scanner(new BufferedInputStream(MiviVia.getAsset("dictionaries/lemmatized.txt"))))
        {
            while (scanner.hasNextLine())
            {
                String line = scanner.nextLine();
                String[] words = line.split(" ");
                allWords.add(words[0]);
                if (words.length > 1)
                {
                    ArrayList<String> list = new ArrayList<>(Arrays.asList(words).subList(1, words.length));
                    lemmatizedWords.put(words[0], list);
                    list.forEach(allWords::add);
                }
            }
        }
    }
    
    /**
     * Names are read as whitespace-separated tokens and added only to allWords.
     */
    private void loadCommonNames()
    {
        try (Scanner scanner = new Scanner(new BufferedInputStream(MiviVia.getAsset("dictionaries/female-names.txt"))))
        {
            while (scanner.hasNext())
            {
                String name = scanner.next();
                allWords.add(name);
            }
        }
        try (Scanner scanner = new Scanner(new BufferedInputStream(MiviVia.getAsset("dictionaries/male-names.txt"))))
        {
            while (scanner.hasNext())
            {
                String name = scanner.next();
                allWords.add(name);
            }
        }
    }
    
    private Dictionaries()
    {
        init();
    }
    
    /**
     * The holder class is initialized on the first getInstance call, which builds the singleton,
     * and init runs only then.
     */
    private static class SingletonHelper
    {
        private static final Dictionaries INSTANCE = new Dictionaries();
    }
    
    public static Dictionaries getInstance()
    {
        return SingletonHelper.INSTANCE;
    }
    
    private void init()
    {
        long startTime = System.currentTimeMillis();
        if (MiviVia.enableSyntacticAgent())
        {
            // Word usage, user vocabulary, must be loaded after login
            loadUserVocabulary();
            // Registers for message changes so that new messages feed updateVocabulary.
            MessageFactory.addChangeListener(this, null);
            
            loadLemmatizedWords();
            loadCommonNames();
            LOG.log(Level.INFO, "Loaded dictionaries in {0} ms", System.currentTimeMillis() - startTime);
        }
    }
    
    /**
     * A pending write is cancelled and run at once before keepRunning is cleared, because
     * doWriteBackWordUsage does nothing once keepRunning is false.
     */
    public synchronized void shutdown()
    {
        if (keepRunning)
        {
            ScheduledFuture<?> future = writeBackFuture;
            if (future != null && !future.isDone())
            {
                future.cancel(true);
                doWriteBackWordUsage();
            }
            keepRunning = false;
            
            executorService.shutdownNow();
        }
    }
    
    /**
     * Starts or reschedules a write 10 s ahead. Each call while a write is pending cancels it and
     * schedules a new one, up to 12 times. With steady updates, the first counts are therefore
     * saved at the latest about 13 × 10 s = 130 s after the first change.
     */
    private void writeBackWordUsage()
    {
        if (keepRunning)
        {
            synchronized (WRITE_BACK_LOCK)
            {
                if (writeBackFuture != null)
                {
                    if (writeBackPostponedCount < MAX_WRITE_BACK_POSTPONEMENTS)
                    {
                        writeBackPostponedCount++;
                        writeBackFuture.cancel(false);
                        scheduleWriteBackVersions();
                    }
                }
                else
                {
                    scheduleWriteBackVersions();
                }
            }
        }
    }
    
    private void scheduleWriteBackVersions()
    {
        writeBackFuture = executorService.schedule(this::doWriteBackWordUsage, WRITE_BACK_DELAY_TIME, TimeUnit.MILLISECONDS);
    }
    
    /**
     * Replaces the file's contents with the full count map, then clears the postponement count and
     * the future so the next update schedules a fresh write.
     */
    private void doWriteBackWordUsage()
    {
        if (keepRunning)
        {
            synchronized (WRITE_BACK_LOCK)
            {
                long startTime = MiviVia.getSystemCurrentTimeMillis();
                SecureFile secureFile = SecureFileSystem.getSecureFile("wordUsage");
                
                JSONObject map = new JSONObject();
                userVocabularyToUsageCount.forEach(map::put);
                secureFile.putJSON(map);
                
                secureFile.save();
                LOG.log(Level.FINER, "WriteBack versions in {0} ms, postponed {1} times", new Object[]{MiviVia.getSystemCurrentTimeMillis() - startTime, writeBackPostponedCount});
                writeBackPostponedCount = 0;
                writeBackFuture = null;
            }
        }
    }
    
    @Override
    public void messageChanged(Message message, ChangeType changeType, ChangeTarget changeTarget)
    {
        // Only a new message is counted; later updates of the same message would count its words again
        if (ChangeType.add.equals(changeType))
        {
            updateVocabulary(message);
        }
    }
    
    @Override
    public void messageDeleted(Message message, MessageID messageID, ChangeTarget changeTarget)
    {
    }
    
    /**
     * Text is lower-cased and split on whitespace, so attached punctuation stays part of a word:
     * "hello," and "hello" are counted apart. An unknown word enters at 0 and reaches 3 on its
     * fourth use, when it joins userVocabulary. A dictionary word enters at 3 and joins at once.
     */
    private void updateVocabulary(Message message)
    {
        if (message != null)
        {
            String text = message.extractTextFromMessage();
            if (text != null)
            {
                Scanner scanner = new Scanner(text.toLowerCase());
                int totalWordsFound = 0;
                int totalNewWords = 0;
                while (scanner.hasNext())
                {
                    String word = scanner.next();
                    // Known dictionary words start at the vocabulary threshold
                    int initialCount = allWords.contains(word) ? 3 : 0;
                    totalWordsFound++;
                    if (!userVocabularyToUsageCount.containsKey(word))
                    {
                        userVocabularyToUsageCount.put(word, initialCount);
                        if (initialCount == 3)
                        {
                            userVocabulary.add(word);
                        }
                        totalNewWords++;
                        LOG.log(Level.INFO, "Adding word [{0}] to user vocabulary", word);
                    }
                    else
                    {
                        Integer count = userVocabularyToUsageCount.get(word);
                        count++;
                        userVocabularyToUsageCount.put(word, count);
                        if (count == 3)
                        {
                            userVocabulary.add(word);
                        }
                        LOG.log(Level.INFO, "Usage count for word [{0}] is now {1}", new Object[]{word, count});
                    }
                }
                // A message with no words leaves the counts untouched and schedules no write.
                if (totalWordsFound > 0)
                {
                    writeBackWordUsage();
                    LOG.log(Level.INFO, "Found {0} words in message {1}, {2} of them were new words", new Object[]{totalWordsFound, message.getMessageID(), totalNewWords});
                }
            }
        }
    }
}
