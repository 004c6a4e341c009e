package io.miviVia.endpoint;

import io.miviVia.MiviVia;
import io.miviVia.MiviViaException;
import io.miviVia.cli.Field;
import io.miviVia.content.HyperContent;
import io.miviVia.json.JSONArray;
import io.miviVia.json.JSONObject;
import io.miviVia.policy.DistributionPolicy;
import io.miviVia.policy.LifeCyclePolicy;
import io.miviVia.security.SecurityManager;
import io.miviVia.subscription.CurrencyType;
import io.miviVia.tag.DotTagFactory;
import io.miviVia.tag.Tag;
import io.miviVia.tag.TagJournal;
import io.miviVia.thing.ActuatorCommandSpec;
import io.miviVia.thing.ActuatorType;
import io.miviVia.thing.SensorSpec;
import io.miviVia.thing.SensorType;
import io.miviVia.utils.Utils;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

/**I handle the endpoint class
 * Note, endpoints may have multiple signed email addresses.  I use the very first one as the main one.
 * 
 */
public final class Endpoint
{

  private final static Logger LOG = Logger.getLogger(Endpoint.class.getSimpleName());

  // Common
  private final static String CREATED = "a";
  private final static String LAST_CHANGED = "b";
  private final static String ENDPOINT_FEATURES = "c";
  // not used d
  private final static String HYPER_CONTENT = "e";
  private final static String RECOVERY_PASSWORD = "g";
  // ... part of signet h
  private final static String SIGNET = "h";
  private final static String ENDPOINT_NAME = "i";
  private final static String IMAGE = "j";
  private final static String ENDPOINT_TYPE = "k";
  private final static String ACTUATOR_COMMANDS_CONSUMED = "l";
  private final static String LOCALE = "m";
  // not used n
  // not used o
  private final static String ENDPOINT_STATE = "p";
  // not used q
  private final static String LIFE_CYCLE_POLICY = "r";
  private final static String DISTRIBUTION_POLICY = "s";
  private final static String TAG_JOURNAL = "u";
  private final static String API_VERSION = "w";
  private final static String CURRENCY_MAP = "x";
  // Things
  private final static String DESCRIPTION = "y";
  private final static String PUBLIC_NAME = "z";
  private final static String PUBLIC_ICON = "A";
  private final static String DEVICE_TYPE = "B";
  private final static String OLD_EMAIL_ADDRESSES = "C";
  // Things in progress
  private final static String CONTROLLED_BY = "D";
  private final static String COMMANDED_VALUES = "E";
  private final static String SENSORS_PRODUCED = "F";
  private final static String SENSORS_CONSUMED = "G";
  // signet federation features
  private final static String FEDERATION_FEATURES = "H";
  private final static String CORE_SENSORS = "I";
  private final static String SIGNED_EMAIL_ADDRESSES = "J";



  /**
   * Both values are in minutes: 15 here and 1440 for the MCP value below.
   */
  private final static long DEFAULT_POLICY_RESOLUTION = TimeUnit.MINUTES.toMinutes(15);
  private final static long MCP_DEFAULT_POLICY_RESOLUTION = TimeUnit.DAYS.toMinutes(1);

  // Common...............................................................

  @Field(key = CREATED, description = "Created")
  private long created;
  @Field(key = LAST_CHANGED, description = "Last changed")
  private long lastChanged;
  @Field(key = HYPER_CONTENT, description = "Hyper content")
  private HyperContent hyperContent;
  @Field(key = RECOVERY_PASSWORD, description = "Hashed recovery password")
  private String hashedRecoveryPassword;
  protected Signet signet;
  @Field(key = ENDPOINT_NAME, description = "Endpoint name")
  private String endpointName;
  @Field(key = ENDPOINT_TYPE, description = "Endpoint type", example = "unknown")
  private EndpointType endpointType;
  @Field(key = IMAGE, description = "Image")
  private HyperContent image;
  @Field(key = LOCALE, description = "Locale")
  private Locale locale = Locale.getDefault();
  @Field(key = TAG_JOURNAL, description = "Public tag journal")
  TagJournal publicTagJournal = new TagJournal();
  @Field(key = ENDPOINT_STATE, description = "Endpoint state", example = "normal")
  private EndpointState endpointState = EndpointState.normal;
  @Field(key = LIFE_CYCLE_POLICY, description = "Life cycle policy")
  private LifeCyclePolicy lifeCyclePolicy;
  @Field(key = DISTRIBUTION_POLICY, description = "Distribution policy")
  private DistributionPolicy distributionPolicy;
  @Field(key = SIGNED_EMAIL_ADDRESSES, description = "Signed email addresses")
  private final CopyOnWriteArrayList<SignedEmailAddress> signedEmailAddresses = new CopyOnWriteArrayList<>();
  @Field(key = OLD_EMAIL_ADDRESSES, description = "Old email addresses")
  private final CopyOnWriteArrayList<String> oldEmailAddresses = new CopyOnWriteArrayList<>();
  @Field(key = ENDPOINT_FEATURES, description = "Endpoint features")
  private final CopyOnWriteArrayList<EndpointFeature> endpointFeatures = new CopyOnWriteArrayList<>();

  @Field(key = FEDERATION_FEATURES, description = "Federation features")
  private final CopyOnWriteArrayList<FederationFeature> federationFeatures = new CopyOnWriteArrayList<>(FederationFeature.defaultFederationFeatures);
  @Field(key = API_VERSION, description = "Api version")
  private long apiVersion;
  @Field(key = CURRENCY_MAP, description = "Currency type to address map")
  public ConcurrentMap<CurrencyType, String> currencyTypeToAddressMap = new ConcurrentHashMap<>();

  // Things...............................................................
  @Field(key = PUBLIC_NAME, description = "Public name")
  public String publicName;
  @Field(key = PUBLIC_ICON, description = "Public icon")
  public long publicIcon = -1;
  @Field(key = DESCRIPTION, description = "Device description")
  public String deviceDescription;
  @Field(key = DEVICE_TYPE, description = "Device type", example = "unknown")
  public DeviceType deviceType = DeviceType.unknown;
  @Field(key = CONTROLLED_BY, description = "Controlled by")
  public FederationID controlledBy = null;

  // Things in progress...................................................
  @Field(key = ACTUATOR_COMMANDS_CONSUMED, description = "Actuator commands consumed")
  private CopyOnWriteArrayList<ActuatorCommandSpec> actuatorCommandsConsumed = new CopyOnWriteArrayList<>();
  @Field(key = COMMANDED_VALUES, description = "Commanded values")
  public ConcurrentMap<ActuatorType, ConcurrentMap<Integer, String>> commandedValues = new ConcurrentHashMap<>();
  @Field(key = SENSORS_CONSUMED, description = "Sensors consumed")
  private CopyOnWriteArrayList<SensorSpec> sensorsConsumed = new CopyOnWriteArrayList<>();
  @Field(key = SENSORS_PRODUCED, description = "Sensors produced")
  private CopyOnWriteArrayList<SensorSpec> sensorsProduced = new CopyOnWriteArrayList<>();
  @Field(key = CORE_SENSORS, description = "Core sensors")
  private CopyOnWriteArrayList<SensorSpec> coreSensors = new CopyOnWriteArrayList<>();

  /**
   * With doStrip false this same instance is returned. With doStrip true a new endpoint gets only
   * the fields below; hyperContent, image, endpointName, the recovery hash, the policies,
   * endpointState and the old email addresses keep their constructor defaults.
   */
  public Endpoint strip(boolean doStrip)
  {
    if (doStrip)
    {
      Endpoint result = new Endpoint();
      // Each signed email address is copied through its own strip(), so the copy holds stripped
      // versions, in the same order, and the first one stays the primary.
      signedEmailAddresses.forEach(validatedEmailAddress -> result.signedEmailAddresses.add(validatedEmailAddress.strip()));
      result.signet = signet.createCopy();
      result.created = created;
      result.lastChanged = lastChanged;
      result.apiVersion = apiVersion;
      result.locale = locale;
      // From here down to the tag journal the copy is handed this endpoint's own map, lists and
      // journal, not copies. A change made through either endpoint shows up in both.
      result.currencyTypeToAddressMap = currencyTypeToAddressMap;
      result.deviceDescription = deviceDescription;
      result.publicName = publicName;
      result.publicIcon = publicIcon;
      result.deviceType = deviceType;
      result.endpointType = endpointType;
      result.controlledBy = controlledBy;
      result.actuatorCommandsConsumed = actuatorCommandsConsumed;
      result.commandedValues = commandedValues;
      result.sensorsProduced = sensorsProduced;
      result.sensorsConsumed = sensorsConsumed;
      result.coreSensors = coreSensors;
      result.publicTagJournal = publicTagJournal;
      // The feature lists are copied into the result's own lists, so features changed later on
      // either endpoint stay separate.
      result.endpointFeatures.addAll(endpointFeatures);
      // The new endpoint's constructor already seeded federationFeatures with the defaults, so
      // they are cleared first and the copy holds exactly this endpoint's features.
      result.federationFeatures.clear();
      result.federationFeatures.addAll(federationFeatures);
      return result;
    } else
    {
      return this;
    }
  }

  /**
   * Create a new endpoint most often used by humans
   */
  public Endpoint()
  {
    this(EndpointType.human);
  }

  /**
   * Create a new endpoint of the given type
   *
   * @param type the endpoint type
   */
  public Endpoint(EndpointType type)
  {
    // Each new endpoint gets a fresh federation ID and a fresh endpoint ID.
    signet = new Signet(new FederationID(), new EndpointID());
    created = MiviVia.getSystemCurrentTimeMillis();
    lastChanged = created;
    endpointType = type;
    apiVersion = MiviVia.getAPIVersion();
  }

  ///////////////////////////////////////////////////////////////////
  // JSON manipulation
  ///////////////////////////////////////////////////////////////////

  /**
   * Factory method for an outcast endpoint
   *
   * @param federationID the federationID for the outcast
   * @return an outcast endpoint
   */
  public static Endpoint Outcast(FederationID federationID)
  {
    // Replacing the federation ID also sets lastChanged to the current time.
    Endpoint endpoint = new Endpoint(EndpointType.outcast);
    endpoint.setFederationID(federationID);
    return endpoint;
  }

  /**
   * Factory method for an anonymous endpoint
   *
   * @param federationID the federationID for the anonymous endpoint
   * @return an anonymous endpoint
   */
  public static Endpoint Anonymous(FederationID federationID)
  {
    Endpoint endpoint = new Endpoint(EndpointType.anonymous);
    endpoint.setFederationID(federationID);
    return endpoint;
  }

  /**
   * Render me as a JSON object
   *
   * @return me as a JSON object
   */
  public JSONObject toJSON()
  {
    JSONObject result = new JSONObject();
    // The signet is written only when present, but most accessors below dereference it without a
    // null check.
    if (signet != null)
    {
      result.put(SIGNET, signet.toJSON());
    }
    result.put(CREATED, created);
    result.put(LAST_CHANGED, lastChanged);
    if (hyperContent != null)
    {
      result.put(HYPER_CONTENT, hyperContent.toJSON());
    }
    result.put(RECOVERY_PASSWORD, hashedRecoveryPassword);
    result.put(TAG_JOURNAL, publicTagJournal.toJSON());
    result.put(ENDPOINT_NAME, endpointName);
    if (image != null)
    {
      result.put(IMAGE, image.toJSON());
    }
    // The human type is never written, and fromJSON gets it back from the default constructor, so
    // leaving the key out means human.
    if (endpointType != null && !EndpointType.human.equals(endpointType))
    {
      result.put(ENDPOINT_TYPE, endpointType.name());
    }
    result.put(LOCALE, locale.toString());
    if (!actuatorCommandsConsumed.isEmpty())
    {
      JSONArray array = new JSONArray();
      actuatorCommandsConsumed.forEach(definition -> array.put(definition.toJSON()));
      result.put(ACTUATOR_COMMANDS_CONSUMED, array);
    }
    if (!sensorsProduced.isEmpty())
    {
      JSONArray array = new JSONArray();
      sensorsProduced.forEach(sensorSpec -> array.put(sensorSpec.toJSON()));
      result.put(SENSORS_PRODUCED, array);
    }
    if (!sensorsConsumed.isEmpty())
    {
      JSONArray array = new JSONArray();
      sensorsConsumed.forEach(sensorSpec -> array.put(sensorSpec.toJSON()));
      result.put(SENSORS_CONSUMED, array);
    }
    if (!coreSensors.isEmpty())
    {
      JSONArray array = new JSONArray();
      coreSensors.forEach(sensorSpec -> array.put(sensorSpec.toJSON()));
      result.put(CORE_SENSORS, array);
    }

    // The email array is always written, even when empty, so readers always find the key.
    JSONArray emailArray = new JSONArray();
    signedEmailAddresses.forEach(signedEmailAddress -> emailArray.put(signedEmailAddress.toJSON()));
    result.put(SIGNED_EMAIL_ADDRESSES, emailArray);
    // Normal is not written, and a missing key reads back as normal through the field initializer.
    if (!EndpointState.normal.equals(endpointState))
    {
      result.put(ENDPOINT_STATE, endpointState.name());
    }
    if (lifeCyclePolicy != null)
    {
      result.put(LIFE_CYCLE_POLICY, lifeCyclePolicy.toJSON());
    }
    if (distributionPolicy != null)
    {
      result.put(DISTRIBUTION_POLICY, distributionPolicy.toJSON());
    }
    if (!endpointFeatures.isEmpty())
    {
      JSONArray array = new JSONArray();
      endpointFeatures.forEach(feature -> array.put(feature.name()));
      result.put(ENDPOINT_FEATURES, array);
    }
    if (!federationFeatures.isEmpty())
    {
      JSONArray array = new JSONArray();
      federationFeatures.forEach(feature -> array.put(feature.name()));
      result.put(FEDERATION_FEATURES, array);
    }
    result.put(API_VERSION, apiVersion);
    if (!currencyTypeToAddressMap.isEmpty())
    {
      JSONObject json = new JSONObject();
      currencyTypeToAddressMap.forEach((currencyType, s) -> json.put(currencyType.name(), s));
      result.put(CURRENCY_MAP, json);
    }
    if (publicName != null && !publicName.isEmpty())
    {
      result.put(PUBLIC_NAME, publicName);
    }
    // -1 is the field's "no icon" value. Only values of 0 and up are written.
    if (publicIcon > -1)
    {
      result.put(PUBLIC_ICON, publicIcon);
    }
    if (deviceDescription != null && !deviceDescription.isEmpty())
    {
      result.put(DESCRIPTION, deviceDescription);
    }
    // Unknown is the field default and is not written. On read, an unrecognized name also becomes
    // unknown.
    if (deviceType != DeviceType.unknown)
    {
      result.put(DEVICE_TYPE, deviceType.name());
    }
    if (controlledBy != null)
    {
      result.put(CONTROLLED_BY, controlledBy.toString());
    }
    if (!commandedValues.isEmpty())
    {
      JSONObject map = new JSONObject();
      commandedValues.forEach((actuatorType, priorityMap) ->
      {
        JSONObject innerMap = new JSONObject();
        // JSON object keys are strings, so each integer priority is written in decimal; fromJSON
        // parses it back with Integer.parseInt.
        priorityMap.forEach((priority, value) -> innerMap.put(String.valueOf(priority), value));
        map.put(actuatorType.name(), innerMap);
      });
      result.put(COMMANDED_VALUES, map);
    }
    if (!oldEmailAddresses.isEmpty())
    {
      JSONArray array = new JSONArray();
      oldEmailAddresses.forEach(array::put);
      result.put(OLD_EMAIL_ADDRESSES, array);
    }
    return result;
  }

  /**
   * Initialize me from a JSON object
   *
   * @param json the JSON object to instantiate Endpoint from
   * @return the parsed Endpoint object
   */
  @SuppressWarnings("rawtypes")
  public static Endpoint fromJSON(JSONObject json)
  {
    // Parsing starts from a default endpoint. Any key missing from the JSON keeps the constructor
    // value: a fresh signet, the current time, type human, state normal and the running API
    // version.
    Endpoint result = new Endpoint();
    // The constructor seeds the default federation features. They are cleared so the parsed list
    // is exactly what the JSON holds, and a JSON without the key gives an empty list rather than
    // the defaults.
    result.federationFeatures.clear();
    json.keySet().forEach(key ->
    {
      switch (key)
      {
        case SIGNET:
          result.signet = Signet.fromJSON(json.getJSONObject(key));
          break;
        case CREATED:
          result.created = json.getLong(key);
          break;
        case LAST_CHANGED:
          result.lastChanged = json.getLong(key);
          break;
        case HYPER_CONTENT:
          // A value that is not a parsable array, including a JSON null, leaves hyperContent null.
          try
          {
            result.hyperContent = HyperContent.fromJSON(json.getJSONArray(key));
          } catch (Exception ex)
          {
            // May be null, so ignore
          }
          break;
        case RECOVERY_PASSWORD:
          result.hashedRecoveryPassword = json.getString(key);
          break;
        case TAG_JOURNAL:
          result.publicTagJournal = TagJournal.fromJSON(json.getJSONObject(key));
          break;
        case ENDPOINT_NAME:
          result.endpointName = json.getString(key);
          break;
        // An unknown type name falls back to unknown, not to the human default. A missing key
        // still means human.
        case ENDPOINT_TYPE:
          try
          {
            result.endpointType = EndpointType.valueOf(json.getString(key));
          } catch (Exception ex)
          {
            result.endpointType = EndpointType.unknown;
          }
          break;
        case IMAGE:
          try
          {
            result.image = HyperContent.fromJSON(json.getJSONArray(key));
          } catch (Exception ex)
          {
            // May be null, so ignore
          }
          break;
        case LOCALE:
          // The locale string is written with Locale.toString() and read back through the utility
          // parser.
          result.locale = Utils.extractLocalFromString(json.getString(key));
          break;
        case ACTUATOR_COMMANDS_CONSUMED:
        {
          JSONArray array = json.getJSONArray(key);
          List<ActuatorCommandSpec> list = new ArrayList<>();
          array.forEach(object -> list.add(ActuatorCommandSpec.fromJSON((JSONObject) object)));
          result.actuatorCommandsConsumed.addAll(list);
        }
        break;
        case SENSORS_PRODUCED:
        {
          JSONArray array = json.getJSONArray(key);
          List<SensorSpec> list = new ArrayList<>();
          array.forEach(object -> list.add(SensorSpec.fromJSON((JSONObject) object)));
          result.sensorsProduced.addAll(list);
        }
        break;
        case SENSORS_CONSUMED:
        {
          JSONArray array = json.getJSONArray(key);
          List<SensorSpec> list = new ArrayList<>();
          array.forEach(object -> list.add(SensorSpec.fromJSON((JSONObject) object)));
          result.sensorsConsumed.addAll(list);
        }
        break;
        case CORE_SENSORS:
        {
          JSONArray array = json.getJSONArray(key);
          List<SensorSpec> list = new ArrayList<>();
          array.forEach(object -> list.add(SensorSpec.fromJSON((JSONObject) object)));
          result.coreSensors.addAll(list);
        }
        break;
        case SIGNED_EMAIL_ADDRESSES:
        {
          JSONArray array = json.getJSONArray(key);
          for (int i = 0; i < array.length(); i++)
          {
            // addIfAbsent drops duplicate entries and keeps the first one seen. JSON order is
            // kept, so the first element stays the primary address.
            result.signedEmailAddresses.addIfAbsent(SignedEmailAddress.fromJSON(array.getJSONObject(i)));
          }
        }
        break;
        case OLD_EMAIL_ADDRESSES:
        {
          JSONArray array = json.getJSONArray(key);
          for (int i = 0; i < array.length(); i++)
          {
            // Duplicates in the old email list are dropped.
            result.oldEmailAddresses.addIfAbsent(array.getString(i));
          }
        }
        break;
        // An unrecognized state name is ignored, so the endpoint stays normal.
        case ENDPOINT_STATE:
          try
          {
            result.endpointState = EndpointState.valueOf(json.getString(key));
          } catch (Exception ex)
          {
            // So sad! But keep going... no need to stop the presses
          }
          break;
        case LIFE_CYCLE_POLICY:
          result.lifeCyclePolicy = LifeCyclePolicy.fromJSON(json.getJSONObject(key));
          break;
        case DISTRIBUTION_POLICY:
          result.distributionPolicy = DistributionPolicy.fromJSON(json.getJSONObject(key));
          break;
        case ENDPOINT_FEATURES:
          // Feature names this build does not know are skipped one by one, and the rest are kept.
          JSONArray array = json.getJSONArray(key);
          List<EndpointFeature> list = new ArrayList<>();
          for (int i = 0; i < array.length(); i++)
          {
            try
            {
              list.add(EndpointFeature.valueOf(array.getString(i)));
            } catch (Exception ex)
            {
              // Eat it
            }
          }
          result.endpointFeatures.addAll(list);
          break;
        case FEDERATION_FEATURES:
        {
          JSONArray fArray = json.getJSONArray(key);
          for (int i = 0; i < fArray.length(); i++)
          {
            try
            {
              // Plain add, so a duplicate name in the JSON gives a duplicate entry.
              result.federationFeatures.add(FederationFeature.valueOf(fArray.getString(i)));
            } catch (Exception ex)
            {
              // Eat it
            }
          }
        }
        break;
        case API_VERSION:
          result.apiVersion = json.getLong(key);
          break;
        case CURRENCY_MAP:
          JSONObject map = json.getJSONObject(key);
          map.keySet().forEach(currencyType ->
          {
            try
            {
              // A currency entry with an unknown type or a non-string value is skipped, and the
              // other entries are still loaded.
              result.currencyTypeToAddressMap.put(CurrencyType.valueOf(currencyType), map.getString(currencyType));
            } catch (Exception ex)
            {
              // so sad!
            }
          });
          break;
        case PUBLIC_ICON:
          result.publicIcon = json.getLong(key);
          break;
        case PUBLIC_NAME:
          result.publicName = json.getString(key);
          break;
        case DESCRIPTION:
          result.deviceDescription = json.getString(key);
          break;
        case DEVICE_TYPE:
          try
          {
            result.deviceType = DeviceType.valueOf(json.getString(key));
          } catch (Exception ex)
          {
            result.deviceType = DeviceType.unknown;
          }
          break;
        case CONTROLLED_BY:
          result.controlledBy = FederationID.fromString(json.getString(key));
          break;
        case COMMANDED_VALUES:
          JSONObject map2 = json.getJSONObject(key);
          map2.keySet().forEach(actuatorTypeName ->
          {
            JSONObject priorityMap = map2.getJSONObject(actuatorTypeName);
            ConcurrentMap<Integer, String> innerMap = new ConcurrentHashMap<>();
            // A priority key that is not a valid int throws NumberFormatException here. It is
            // outside the try, so the whole fromJSON call fails.
            priorityMap.keySet().forEach(priorityKey -> innerMap.put(Integer.parseInt(priorityKey), priorityMap.getString(priorityKey)));
            // An unknown actuator type name drops that actuator's whole priority map without an
            // error.
            try
            {
              result.commandedValues.put(ActuatorType.valueOf(actuatorTypeName), innerMap);
            } catch (Exception ex)
            {
              // so sad!
            }
          });
          break;
        default:
          // ignore
          break;
      }
    });

    return result;
  }


  ///////////////////////////////////////////////////////////////////
  // Things!
  ///////////////////////////////////////////////////////////////////

  /**
   * Return a map of the complete set of commanded values by priority for an actuator type
   *
   * @param actuatorType the type of interested in
   * @return a map that may be empty.  Per priority the values and their values
   */
  public HashMap<Integer, String> getCommandedValuesByActuatorType(ActuatorType actuatorType)
  {
    if (commandedValues.containsKey(actuatorType))
    {
      // The caller gets a copy. Changing it does not affect the stored values or lastChanged.
      return new HashMap<>(commandedValues.get(actuatorType));
    }
    return new HashMap<>();
  }

  /**
   * Set a commanded value for an actuator, returning true if an update was made
   *
   * @param actuatorType the actuator type
   * @param priority     The priority to set the value for
   * @param value        the new value
   * @param when         the last changed value to set  if a change occurs
   * @return true if an update occurred
   */
  boolean setCommandedValue(ActuatorType actuatorType, int priority, String value, long when)
  {
    // The per-actuator map is created on first use. put returns the previous value, which decides
    // whether anything changed.
    ConcurrentMap<Integer, String> map = commandedValues.computeIfAbsent(actuatorType, k -> new ConcurrentHashMap<>());
    String oldValue = map.put(priority, value);
    if (!Objects.equals(value, oldValue))
    {
      // lastChanged only moves forward. An older `when` still reports a change but keeps the newer
      // timestamp.
      if (when > lastChanged)
      {
        lastChanged = when;
      }
      return true;
    }
    return false;
  }

  /**
   * Remove a commanded value for a given actuator
   *
   * @param actuatorType the actuator type to remove
   * @param priority     the priority for the actuator
   * @param when         the last changed value to set if the value was there
   * @return true if a value was removed from the map of commanded values
   */
  boolean removeCommandedValue(ActuatorType actuatorType, int priority, long when)
  {
    ConcurrentMap<Integer, String> map = commandedValues.get(actuatorType);
    if (map != null)
    {
      // remove returns null when there was no entry, and values are never null in a
      // ConcurrentHashMap, so a non-null return means something was removed.
      if (map.remove(priority) != null)
      {
        if (when > lastChanged)
        {
          lastChanged = when;
        }
        return true;
      }
    }
    // The value wasn't set
    return false;
  }

  /**
   * Find the commanded value at the highest priority
   *
   * @param actuatorType the actuator type to find
   * @param defaultValue the default value
   * @return the value at the highest priority
   */
  private String getValueAtHighestPriority(ActuatorType actuatorType, String defaultValue)
  {
    ConcurrentMap<Integer, String> map = commandedValues.get(actuatorType);
    if (map != null)
    {
      // The search starts at -1, so an entry wins only with a priority of 0 or more. If every
      // stored priority is negative, the default is returned. Example: {2:"on", 5:"off"} gives
      // "off".
      int priority = -1;
      String result = defaultValue;
      for (Map.Entry<Integer, String> entry : map.entrySet())
      {
        if (entry.getKey() > priority)
        {
          priority = entry.getKey();
          result = entry.getValue();
        }
      }
      // A map that exists but is empty also gives the default.
      return result;
    }
    return defaultValue;
  }

  /**
   * See if a commanded value is set for the specified priority
   *
   * @param actuatorType the actuator type to check
   * @param priority     the priority to check
   * @return true if the value is set, false if not
   */
  public boolean isCommandedValue(ActuatorType actuatorType, int priority)
  {
    ConcurrentMap<Integer, String> map = commandedValues.get(actuatorType);
    if (map != null)
    {
      return map.containsKey(priority);
    }
    return false;
  }

  /**
   * Return the highest priority value for the actuator as a long
   *
   * @param actuatorType the actuator type for the command
   * @param defaultValue the default value to be converted to a long if the commanded value for the actuator is not set
   * @return a long
   * @throws NumberFormatException if value is not a parsable double or long
   */
  public long getCommandedValueAsLong(ActuatorType actuatorType, String defaultValue) throws NumberFormatException
  {
    String value = getValueAtHighestPriority(actuatorType, defaultValue);
    try
    {
      // Long is tried first so large integers keep full precision. A decimal string falls through
      // to the double parse below.
      return Long.parseLong(value);
    } catch (Exception ex)
    {
      // If the long parse doesn't work, try a double...
    }
    // The cast truncates toward zero: "3.7" gives 3 and "-3.7" gives -3. A value that is neither
    // form throws NumberFormatException.
    return (long) Double.parseDouble(value);
  }

  /**
   * Return the priority value for the actuator as a long
   *
   * @param actuatorType the actuator type for the command
   * @param priority     the priority value
   * @param defaultValue the default value to be converted to a long if the commanded value for the actuator is not set
   * @return a long
   * @throws NumberFormatException if value is not a parsable double or long
   */
  public long getCommandedValueAsLong(ActuatorType actuatorType, int priority, String defaultValue) throws NumberFormatException
  {
    ConcurrentMap<Integer, String> values = commandedValues.get(actuatorType);
    if (values != null)
    {
      String value = values.get(priority);
      if (value != null)
      {
        try
        {
          return Long.parseLong(value);
        } catch (Exception ex)
        {
          // It may be a valid doubl
          return (long) Double.parseDouble(value);
        }
      }
    }
    // Couldn't find the value...
    return Long.parseLong(defaultValue);
  }

  /**
   * Return the highest priority value for the actuator as an int
   *
   * @param actuatorType the actuator type for the command
   * @param defaultValue the default value to be converted to an int if the commanded value for the actuator is not set
   * @return an int
   * @throws NumberFormatException if value is not a parsable double or long
   */
  public int getCommandedValueAsInt(ActuatorType actuatorType, String defaultValue) throws NumberFormatException
  {
    try
    {
      // If int parsing fails, the long path is used and the result is cast to int. The cast wraps
      // out-of-range values: "3000000000" gives -1294967296.
      return Integer.parseInt(getValueAtHighestPriority(actuatorType, defaultValue));
    } catch (Exception ex)
    {
      // If the long parse doesn't work, try a double...
      return (int) getCommandedValueAsLong(actuatorType, defaultValue);
    }
  }

  /**
   * Return the priority value for the actuator as a int
   *
   * @param actuatorType the actuator type for the command
   * @param priority     the priority to return as an int
   * @param defaultValue the default value to be converted to a long if the commanded value for the actuator is not set
   * @return an int
   * @throws NumberFormatException if value is not a parsable double or long
   */
  public int getCommandedValueAsInt(ActuatorType actuatorType, int priority, String defaultValue) throws NumberFormatException
  {
    ConcurrentMap<Integer, String> values = commandedValues.get(actuatorType);
    if (values != null)
    {
      String value = values.get(priority);
      if (value != null)
      {
        try
        {
          return Integer.parseInt(value);
        } catch (Exception ex)
        {
          // It may be a valid long or double...
          return (int) getCommandedValueAsLong(actuatorType, priority, defaultValue);
        }
      }
    }
    // Couldn't find the value...
    return Integer.parseInt(defaultValue);
  }

  /**
   * Return the highest priority value for the actuator as a double
   *
   * @param actuatorType the actuator type for the command
   * @param defaultValue the default value to be converted to a double if the commanded value for the actuator is not set
   * @return a double
   * @throws NumberFormatException if value is not a parsable double or long
   */
  public double getCommandedValueAsDouble(ActuatorType actuatorType, String defaultValue) throws NumberFormatException
  {
    return Double.parseDouble(getValueAtHighestPriority(actuatorType, defaultValue));
  }

  /**
   * Return the priority value for the actuator as a double
   *
   * @param actuatorType the actuator type for the command
   * @param defaultValue the default value to be converted to a double if the commanded value for the actuator is not set
   * @param priority     the priority to return the double at
   * @return a double
   * @throws NumberFormatException if value is not a parsable double or long
   */
  public double getCommandedValueAsDouble(ActuatorType actuatorType, int priority, String defaultValue) throws NumberFormatException
  {
    ConcurrentMap<Integer, String> values = commandedValues.get(actuatorType);
    if (values != null)
    {
      String value = values.get(priority);
      if (value != null)
      {
        // The default is parsed only when nothing is stored at this priority.
        return Double.parseDouble(value);
      }
    }
    // Couldn't find the value...
    return Double.parseDouble(defaultValue);
  }

  /**
   * Return the highest priority value for the actuator as a boolean
   *
   * @param actuatorType the actuator type
   * @param defaultValue the default value
   * @return true if boolean string is "true", otherwise false
   */
  public boolean getCommandedValueAsBoolean(ActuatorType actuatorType, String defaultValue) throws NumberFormatException
  {
    // Boolean.parseBoolean is true only for "true" in any letter case. Anything else, including
    // null, gives false and never throws.
    return Boolean.parseBoolean(getValueAtHighestPriority(actuatorType, defaultValue));
  }

  /**
   * Return the priority value for the actuator as a boolean
   *
   * @param actuatorType the actuator type
   * @param priority     the priority to return the boolean at
   * @param defaultValue the default value
   * @return true if boolean string is "true", otherwise false
   */
  public boolean getCommandedValueAsBoolean(ActuatorType actuatorType, int priority, String defaultValue) throws NumberFormatException
  {
    ConcurrentMap<Integer, String> values = commandedValues.get(actuatorType);
    if (values != null)
    {
      String value = values.get(priority);
      if (value != null)
      {
        return Boolean.parseBoolean(value);
      }
    }
    // Couldn't find the value...
    return Boolean.parseBoolean(defaultValue);
  }

  /**
   * Return true if the endpoint is controlled by a federationID
   *
   * @param federationID the federationID to check
   * @return true if controlled by federationID
   */
  public boolean isControlledBy(FederationID federationID)
  {
    return Objects.equals(federationID, controlledBy);
  }

  public boolean isOwner(FederationID federationID) {
    if (signet != null)
      return signet.isOwner(federationID);
    return false;
  }

  /**
   * Set a federationID for the endpoint, return true if changed
   *
   * @param federationID the federationID to manage
   * @return true if controlled by was set to the value
   */
  boolean setControlledBy(FederationID federationID)
  {
    if (!Objects.equals(controlledBy, federationID))
    {
      lastChanged = MiviVia.getSystemCurrentTimeMillis();
      controlledBy = federationID;
      return true;
    }
    return false;
  }

  /**
   * Return the controlled by
   *
   * @return a federation ID
   */
  public FederationID getControlledBy()
  {
    return controlledBy;
  }

  ///////////////////////////////////////////////////////////////////
  // Crypocurrencies
  ///////////////////////////////////////////////////////////////////

  /**
   * Does this endpoint support payments?
   *
   * @return true is supported
   */
  public boolean isSupportsPayments()
  {
    return !currencyTypeToAddressMap.isEmpty();
  }

  /**
   * Add a currency type
   *
   * @param currencyType the currency type
   * @param address      the address
   * @return true if changed
   */
  public synchronized boolean addCurrencyType(CurrencyType currencyType, String address)
  {
    // put returns the previous address. If it equals the new one, the map is unchanged and
    // lastChanged stays the same.
    if (!Objects.equals(currencyTypeToAddressMap.put(currencyType, address), address))
    {
      lastChanged = MiviVia.getSystemCurrentTimeMillis();
      return true;
    }
    return false;
  }

  /**
   * Set the currency type to address map
   *
   * @param map a map
   * @return true if updated
   */
  public synchronized boolean setCurrencyTypeToAddressMap(ConcurrentMap<CurrencyType, String> map)
  {
    // Map equality compares all keys and addresses. The map is replaced in full only when they
    // differ.
    if (!currencyTypeToAddressMap.equals(map))
    {
      currencyTypeToAddressMap.clear();
      currencyTypeToAddressMap.putAll(map);
      lastChanged = MiviVia.getSystemCurrentTimeMillis();
      return true;
    }
    return false;
  }

  /**
   * Remove a currency Type
   *
   * @param currencyType the type to remove
   * @return true if it was removed
   */
  public synchronized boolean removeCurrencyType(CurrencyType currencyType)
  {
    if (currencyTypeToAddressMap.remove(currencyType) != null)
    {
      lastChanged = MiviVia.getSystemCurrentTimeMillis();
      return true;
    }
    return false;
  }

  /**
   * Return the curreny address if supported
   *
   * @param currencyType the curreny type of interest
   * @return the address or null if it isn't supported
   */
  public String getCurrencyAddress(CurrencyType currencyType)
  {
    return currencyTypeToAddressMap.get(currencyType);
  }

  /**
   * Return the map of supported currencies
   *
   * @return the currency map
   */
  public HashMap<CurrencyType, String> getCurrencyTypeToAddressMap()
  {
    // A copy; changes to it do not reach the endpoint.
    return new HashMap<>(currencyTypeToAddressMap);
  }

  /**
   * Return a list of common currencies
   *
   * @param counterParty the other endpoint
   * @return a set of currencies the endpoints have in common
   */
  public Set<CurrencyType> getCommonCurrenciesWith(Endpoint counterParty)
  {
    // The intersection of both endpoints' currency types. The result is empty if either side
    // supports none.
    Set<CurrencyType> result = new HashSet<>(currencyTypeToAddressMap.keySet());
    result.retainAll(counterParty.currencyTypeToAddressMap.keySet());
    return result;
  }

  ///////////////////////////////////////////////////////////////////
  // Meta data
  ///////////////////////////////////////////////////////////////////

  /**
   * Return me as an EndpointMetaData object
   *
   * @return me as an endpoint metadata object
   */
  public EndpointMetaData getMetaData()
  {
    return EndpointFactory.getMetaData(signet.endpointID);
  }

  /**
   * Return the date this endpointID was first associated with a federation
   *
   * @return when the date the endpointID was first associated with a federation
   */
  public long getWhenFirstAssociated()
  {
    return EndpointFactory.getMetaData(signet.endpointID).whenFirstAssociated;
  }

  ///////////////////////////////////////////////////////////////////
  // EndpointFeatures
  ///////////////////////////////////////////////////////////////////

  /**
   * Can I become a password recovery provider?
   *
   * @return true if I support endpoint feature passwordRecoveryProvider
   */
  public boolean isPasswordRecoveryProvider()
  {
    return endpointFeatures.contains(EndpointFeature.passwordRecoveryProvider);
  }

  /**
   * Is compression supported
   *
   * @return true if compression is supported
   */
  public boolean isCompressionSupported()
  {
    return !endpointFeatures.contains(EndpointFeature.noCompression);
  }

  /**
   * Is single threaded compression supported
   *
   * @return true if single threaded compression is supported
   */
  public boolean isSingleThreadedCompressionSupported()
  {
    return endpointFeatures.contains(EndpointFeature.singleThreadedCompression);
  }

  /**
   * Does the endpoint prevent screen capture
   *
   * @return true if screen capture prevention is supported
   */
  public boolean isPreventScreenCaptureSupported()
  {
    return endpointFeatures.contains(EndpointFeature.preventsScreenCapture);
  }

  /**
   * Can the endpoint be saved to backups and recovered from backups
   *
   * @return true if backups are supported
   */
  public boolean isBackupProvider()
  {
    return endpointFeatures.contains(EndpointFeature.backupProvider);
  }

  /**
   * Does this endpoint support communities?
   *
   * @return true if it supports communities
   */
  public boolean supportsCommunities()
  {
    return endpointFeatures.contains(EndpointFeature.communities);
  }

  /**
   * Check if sentinel GTS is enabled
   *
   * @return true is sentinel GTS is enabled
   */
  public boolean isSentinelGTSEnabled()
  {
    return endpointFeatures.contains(EndpointFeature.sentinelGTSEnabled);
  }

  /**
   * Is this endpoint a privateReplicator
   *
   * @return true if private
   */
  public boolean isPrivateReplicator()
  {
    return endpointFeatures.contains(EndpointFeature.privateReplicator);
  }

  /**
   * See if provisioned
   *
   * @return true if provisioned
   */
  public boolean isProvisioned()
  {
    return endpointFeatures.contains(EndpointFeature.provisioned);
  }

  /**
   * Return the features the endpoint supports
   *
   * @return a list
   */
  public List<EndpointFeature> getEndpointFeatures()
  {
    // This returns the backing list itself, not a copy. Changes made through it skip lastChanged.
    return endpointFeatures;
  }

  /**
   * Set the endpoint features
   *
   * @param features a list
   * @return true if the list changed
   */
  boolean setEndpointFeatures(List<EndpointFeature> features)
  {
    // The current list is kept only when it holds exactly the given features, in any order.
    // Example: current [a, b] with given [a] replaces the list and gives true.
    boolean same = new HashSet<>(features).equals(new HashSet<>(endpointFeatures));
    if (!same)
    {
      endpointFeatures.clear();
      endpointFeatures.addAll(features);
      lastChanged = MiviVia.getSystemCurrentTimeMillis();
      return true;
    }
    return false;
  }

  /**
   * Add a feature, return true if added
   *
   * @param feature the feature to add
   * @return true if changed
   */
  boolean addEndpointFeature(EndpointFeature feature)
  {
    // noCompression and singleThreadedCompression exclude each other, so adding one removes the
    // other first. That removal updates lastChanged even when the add below finds the feature
    // already present.
    switch (feature)
    {
      case noCompression:
      {
        removeEndpointFeature(EndpointFeature.singleThreadedCompression);
      }
      break;
      case singleThreadedCompression:
      {
        removeEndpointFeature(EndpointFeature.noCompression);
      }
      break;
    }
    if (endpointFeatures.addIfAbsent(feature))
    {
      lastChanged = MiviVia.getSystemCurrentTimeMillis();
      return true;
    }
    return false;
  }

  /**
   * Remove an endpoint feature
   *
   * @param feature the feature to remove
   * @return true if changed
   */
  boolean removeEndpointFeature(EndpointFeature feature)
  {
    if (endpointFeatures.remove(feature))
    {
      lastChanged = MiviVia.getSystemCurrentTimeMillis();
      return true;
    }
    return false;
  }

  /**
   * See if a feature is supported
   *
   * @param feature the feature of interest
   * @return true if the feature is supported
   */
  boolean isFeatureSupported(EndpointFeature feature)
  {
    return endpointFeatures.contains(feature);
  }

  ///////////////////////////////////////////////////////////////////
  // Federation Features
  ///////////////////////////////////////////////////////////////////

  /**
   * Return the endpoint federationFeatures
   *
   * @return the endpoint feature list
   */
  List<FederationFeature> getFederationFeatures()
  {
    // A copy, so callers cannot change the federation features without going through the setters.
    return new ArrayList<>(federationFeatures);
  }

  /**
   * Set the endpoint federationFeatures
   *
   * @param features the federation features to set
   * @return return true if set FederationFeatures changed the list
   */
  boolean setFederationFeatures(List<FederationFeature> features)
  {
    // Same check as setEndpointFeatures: a list holding exactly the current features does not
    // replace the current list.
    boolean same = new HashSet<>(features).equals(new HashSet<>(federationFeatures));
    if (!same)
    {
      federationFeatures.clear();
      federationFeatures.addAll(features);
      lastChanged = MiviVia.getSystemCurrentTimeMillis();
      return true;
    }
    return false;
  }

  /**
   * Add a feature, return true if added
   *
   * @param feature the feature to add
   * @return true if changed
   */
  public boolean addFederationFeature(FederationFeature feature)
  {
    // The three electronic countermeasure levels exclude each other, so adding one removes the
    // other two first.
    switch (feature)
    {
      case lowElectronicCounterMeasures:
      {
        removeFederationFeature(FederationFeature.normalElectronicCounterMeasures);
        removeFederationFeature(FederationFeature.elevatedElectronicCounterMeasures);
      }
      break;
      case normalElectronicCounterMeasures:
      {
        removeFederationFeature(FederationFeature.lowElectronicCounterMeasures);
        removeFederationFeature(FederationFeature.elevatedElectronicCounterMeasures);
      }
      break;
      case elevatedElectronicCounterMeasures:
      {
        removeFederationFeature(FederationFeature.lowElectronicCounterMeasures);
        removeFederationFeature(FederationFeature.normalElectronicCounterMeasures);
      }
      break;
    }
    if (federationFeatures.addIfAbsent(feature))
    {
      lastChanged = MiviVia.getSystemCurrentTimeMillis();
      return true;
    }
    return false;
  }

  /**
   * Remove a federation feature
   *
   * @param feature the feature to remove
   * @return true if changed
   */
  boolean removeFederationFeature(FederationFeature feature)
  {
    if (federationFeatures.remove(feature))
    {
      lastChanged = MiviVia.getSystemCurrentTimeMillis();
      return true;
    }
    return false;
  }

  /**
   * See if a feature is supported
   *
   * @param feature the feature of interest
   * @return true if the feature is supported
   */
  boolean isFeatureSupported(FederationFeature feature)
  {
    return federationFeatures.contains(feature);
  }

  /**
   * Return the API version the endpoint supports
   *
   * @return the API version
   */
  public long getApiVersion()
  {
    return apiVersion;
  }

  /**
   * Return the endpoint state
   *
   * @return the endpoint state
   */
  public EndpointState getEndpointState()
  {
    return endpointState;
  }

  /**
   * See if the endpoint state is deleting
   *
   * @return true if the endpoint state is deleting
   */
  public boolean isDeleting()
  {
    return EndpointState.deleting.equals(endpointState);
  }

  /**
   * See if the endpoint state is adding
   *
   * @return true if the endpoint state is adding
   */
  public boolean isAdding()
  {
    return EndpointState.adding.equals(endpointState);
  }

  /**
   * See if the endpoint state is normal
   *
   * @return true if the endpoint state is normal
   */
  public boolean isNormal()
  {
    return EndpointState.normal.equals(endpointState);
  }

  /**
   * See if it is normal or adding
   *
   * @return return true of the state is normal or adding
   */
  public boolean isNormalOrAdding()
  {
    return isNormal() || isAdding();
  }

  /**
   * See if the state is normal, adding or quarantined
   *
   * @return the state is normal, adding or quarantined
   */
  public boolean isNormalOrAddingOrQuarantined()
  {
    return isNormal() || isAdding() || isQuarantined();
  }

  /**
   * See if zeroizing or deleting
   *
   * @return true if zeroing or deleting
   */
  public boolean isZeroizingOrDeleting()
  {
    return isZeroizing() || isDeleting();
  }

  /**
   * See if the endpoint state is zeroizing
   *
   * @return true if the endpoint state is zeroizing
   */
  public boolean isZeroizing()
  {
    return EndpointState.zeroizing.equals(endpointState);
  }

  /**
   * See if the endpoint state is quarantined
   *
   * @return the endpoint state is quarantined
   */
  public boolean isQuarantined()
  {
    return EndpointState.quarantine.equals(endpointState);
  }

  /**
   * Internal call to update theh API version
   *
   * @param apiVersion yje api version to set
   * @return true if it was updated
   */
  boolean setAPIVersion(long apiVersion)
  {
    if (this.apiVersion != apiVersion)
    {
      this.apiVersion = apiVersion;
      lastChanged = MiviVia.getSystemCurrentTimeMillis();
      return true;
    }
    return false;
  }

  /**
   * Set the endpoint state
   *
   * @param endpointState set the endpoint state
   */
  public boolean setEndpointState(EndpointState endpointState)
  {
    // Changing the state does not update lastChanged.
    if (!this.endpointState.equals(endpointState))
    {
      this.endpointState = endpointState;
      return true;
    }
    return false;
  }

  /**
   * Get the lead email address
   *
   * @return the first signed email address in the list
   */
  public SignedEmailAddress getSignedEmailAddress()
  {
    if (!signedEmailAddresses.isEmpty())
    {
      // getFirst is the Java 21 SequencedCollection method, and the first entry is the primary
      // address.
      return signedEmailAddresses.getFirst();
    }
    // A fresh empty address is returned instead of null when none is stored.
    return new SignedEmailAddress();
  }

  /**
   * Return a list of the endpoints old email addresses
   *
   * @return a list of the old email addresses
   */
  public ArrayList<String> getOldEmailAddresses()
  {
    return new ArrayList<>(oldEmailAddresses);
  }

  /**
   * Return the list of signedEmailAddresses, the first one in the list is the primary
   *
   * @return a list
   */
  public ArrayList<SignedEmailAddress> getSignedEmailAddresses()
  {
    return new ArrayList<>(signedEmailAddresses);
  }

  /**
   * Check the email address's signature to ensure the email address is right.  But...
   * For some reason the society endpoints still have email addresses
   * TODO remove email addreses fromn society endpoints so no need for this check
   *
   * @return true if the email address is valid
   */
  public boolean isEmailValid()
  {
    // Only human endpoints need verified addresses; every other type passes.
    if (!EndpointType.human.equals(endpointType))
    {
      return true;
    }
    String applicationType = getApplicationType();
    // These two application types pass without any address check.
    if ("SOCIETY".equals(applicationType) || "MiviViaChat".equals(applicationType))
    {
      return true;
    }

    if (signedEmailAddresses.isEmpty())
    {
      LOG.log(Level.WARNING, "No signed email address detected for {0}", getEndpointID());
      return false;
    }
    // Every address must verify against this signet. One failure makes the whole endpoint invalid.
    for (SignedEmailAddress signedEmailAddress : signedEmailAddresses)
    {
      if (!SecurityManager.getInstance().verifySignedEmailAddress(signet, signedEmailAddress))
      {
        LOG.log(Level.WARNING, "Email address {0} is not valid", signedEmailAddress);
        return false;
      }
    }
    return true;
  }

  /**
   * Add a signed email address, return true if it was added
   *
   * @param signedEmailAddress the signed email address to add
   * @return true if it was added
   */
  boolean addSignedEmailAddress(SignedEmailAddress signedEmailAddress)
  {
    // The old email list is cleared only when a new address is actually added.
    if (signedEmailAddresses.addIfAbsent(signedEmailAddress))
    {
      lastChanged = MiviVia.getSystemCurrentTimeMillis();
      // Clear old emaill list
      oldEmailAddresses.clear();
      return true;
    }
    return false;
  }

  /**
   * Set the signed email addresses
   *
   * @param signedEmailAddresses a collection of the first email address at the beginning of this list
   * @return true if updated
   */
  boolean setSignedEmailAddresses(Collection<SignedEmailAddress> signedEmailAddresses)
  {
    // Only replace when none of the given addresses are already present
    if (Collections.disjoint(this.signedEmailAddresses, signedEmailAddresses))
    {
      this.signedEmailAddresses.clear();
      oldEmailAddresses.clear();
      // Collection order is kept, so the collection's first element becomes the primary address.
      this.signedEmailAddresses.addAll(signedEmailAddresses);
      lastChanged = MiviVia.getSystemCurrentTimeMillis();
      return true;
    }
    return false;
  }

  /**
   * Remove an email address
   *
   * @param signedEmailAddress the email address to remove
   * @return true if it existed and was removed
   */
  boolean removeSignedEmailAddress(SignedEmailAddress signedEmailAddress)
  {
    // Don't let someone remove all their signed email addresses
    if (signedEmailAddresses.size() > 1)
    {
      if (signedEmailAddresses.remove(signedEmailAddress))
      {
        lastChanged = MiviVia.getSystemCurrentTimeMillis();
        return true;
      }
    }
    return false;
  }

  /**
   * Return a list of the actuator commands consumed
   *
   * @return a list of the actuator commands consumed
   */
  public List<ActuatorCommandSpec> getActuatorCommandsConsumed()
  {
    return new ArrayList<>(actuatorCommandsConsumed);
  }

  /**
   * Set the actuator commands consumer
   *
   * @param specs the new set of actuators consumed
   * @return true if change
   */
  boolean setActuatorCommandsConsumed(List<ActuatorCommandSpec> specs)
  {
    // List equality is order-sensitive, so the same specs in a different order count as a change.
    // The same holds for the three sensor setters below.
    if (!Objects.equals(actuatorCommandsConsumed, specs))
    {
      actuatorCommandsConsumed.clear();
      actuatorCommandsConsumed.addAll(specs);
      lastChanged = MiviVia.getSystemCurrentTimeMillis();
      return true;
    }
    return false;
  }

  /**
   * Return the sensors produced
   *
   * @return the sensors produced
   */
  public List<SensorSpec> getSensorsProduced()
  {
    return new ArrayList<>(sensorsProduced);
  }

  /**
   * Update the sensors produced
   *
   * @param specs the new set of sensors produced
   * @return true if changed
   */
  boolean setSensorsProduced(List<SensorSpec> specs)
  {
    if (!Objects.equals(sensorsProduced, specs))
    {
      sensorsProduced.clear();
      sensorsProduced.addAll(specs);
      lastChanged = MiviVia.getSystemCurrentTimeMillis();
      return true;
    }
    return false;
  }

  /**
   * Return the sensors consumed by this endpoint
   *
   * @return the sensors consumed by the endpoint
   */
  public List<SensorSpec> getSensorsConsumed()
  {
    return new ArrayList<>(sensorsConsumed);
  }

  /**
   * Set the sensors consumed
   *
   * @param specs the new set of sensors consumed
   * @return true if the sensor list changed
   */
  boolean setSensorsConsumed(List<SensorSpec> specs)
  {
    if (!Objects.equals(sensorsConsumed, specs))
    {
      sensorsConsumed.clear();
      sensorsConsumed.addAll(specs);
      lastChanged = MiviVia.getSystemCurrentTimeMillis();
      return true;
    }
    return false;
  }

  /**
   * Return a list of the core sensors available on the endpoint
   *
   * @return the sensors offered
   */
  public List<SensorSpec> getCoreSensors()
  {
    return new ArrayList<>(coreSensors);
  }

  /**
   * Update the sensors offered
   *
   * @param specs the list of sensors this has
   * @return true if they changed
   */
  boolean setCoreSensors(List<SensorSpec> specs)
  {
    if (!Objects.equals(coreSensors, specs))
    {
      coreSensors.clear();
      coreSensors.addAll(specs);
      lastChanged = MiviVia.getSystemCurrentTimeMillis();
      return true;
    }
    return false;
  }

  /**
   * Add a sensor to the endpoint.  Ensure there is only only one sensorSpec for a sensor at a time
   *
   * @param sensorSpec a sensor
   * @return true if the sensorSpec was added
   */
  public boolean addCoreSensor(SensorSpec sensorSpec)
  {
    // The existing spec of the same type is found before the add. It is removed only after the new
    // one is in, so the type never goes missing from the list in between.
    SensorSpec oldSensorSpec = getCoreSensor(sensorSpec.sensorType);
    // addIfAbsent compares with equals, so adding a spec equal to the stored one returns false and
    // changes nothing.
    if (coreSensors.addIfAbsent(sensorSpec))
    {
      if (oldSensorSpec != null)
      {
        coreSensors.remove(oldSensorSpec);
      }
      lastChanged = MiviVia.getSystemCurrentTimeMillis();
      return true;
    }
    return false;
  }

  /**
   * Remove a sensor
   *
   * @param sensorSpec the sensor spec to remove
   * @return true if it was removed
   */
  public boolean removeCoreSensor(SensorSpec sensorSpec)
  {
    if (coreSensors.remove(sensorSpec))
    {
      lastChanged = MiviVia.getSystemCurrentTimeMillis();
      return true;
    }
    return false;
  }

  /**
   * Does this endpoint have core sensors?
   *
   * @return true if there are core sensors
   */
  public boolean isCoreSensors()
  {
    return !coreSensors.isEmpty();
  }

  /**
   * Does this endpoint produce a specific type of sensor
   *
   * @param sensorType the type of sensor to look for
   * @return true if this endpoint produces a sensor of this type
   */
  public boolean isCoreSensor(SensorType sensorType)
  {
    for (SensorSpec sensorSpec : coreSensors)
    {
      if (sensorType.equals(sensorSpec.sensorType))
      {
        return true;
      }
    }
    return false;
  }

  /**
   * Does this endpoint produce log sensor events
   *
   * @return true if it does
   */
  public boolean isLogSensor()
  {
    return isCoreSensor(SensorType.log);
  }

  /**
   * Return the spec of a core sensor type
   *
   * @param sensorType the sensor type to lookup
   * @return the matching sensor spec, or null if it's not produced
   */
  public SensorSpec getCoreSensor(SensorType sensorType)
  {
    // Returns the first spec found for the type. addCoreSensor keeps at most one spec per type.
    for (SensorSpec sensorSpec : coreSensors)
    {
      if (sensorType.equals(sensorSpec.sensorType))
      {
        return sensorSpec;
      }
    }
    return null;
  }

  /**
   * Return the spec of the log sensor
   *
   * @return the log sensor spec
   */
  public SensorSpec getLogSensor()
  {
    return getCoreSensor(SensorType.log);
  }

  /**
   * See if this endpoint has a cohort sensor or not
   *
   * @return true if there is a cohort sensor
   */
  public boolean isCohortSensor()
  {
    return isCoreSensor(SensorType.cohort);
  }

  /**
   * Get the cohort sensor
   *
   * @return the cohort sensor if it exists or else null
   */
  public SensorSpec getCohortSensor()
  {
    return getCoreSensor(SensorType.cohort);
  }

  /**
   * See if this endpoint has a content sensor or not
   *
   * @return true if there is a content sensor
   */
  public boolean isContentSensor()
  {
    return isCoreSensor(SensorType.content);
  }

  /**
   * Get the content sensor
   *
   * @return the content sensor if it exists or else null
   */
  public SensorSpec getContentSensor()
  {
    return getCoreSensor(SensorType.content);
  }

  /**
   * See if out endpointID
   *
   * @param endpointID the endpointID to check
   * @return the endpointID matches me
   */
  public boolean isMyEndpoint(EndpointID endpointID)
  {
    return signet.endpointID.equals(endpointID);
  }

  /**
   * Is this endpoint a member of the federation
   *
   * @param federationID the federationID to check
   * @return true if this federationID is a member of this federation
   */
  public boolean isMemberOfFederation(FederationID federationID)
  {
    return signet.federationID.equals(federationID);
  }

  /**
   * Set the endpoint name
   *
   * @param endpointName the new endpoint name
   * @return true if updated
   */
  boolean setEndpointName(String endpointName)
  {
    if (!Objects.equals(this.endpointName, endpointName))
    {
      this.endpointName = endpointName;
      lastChanged = MiviVia.getSystemCurrentTimeMillis();
      return true;
    }
    return false;
  }

  /**
   * Return the endpoint type
   *
   * @return the endpoint type
   */
  public EndpointType getEndpointType()
  {
    return endpointType;
  }

  /**
   * See if this is a human or thing
   *
   * @return true if this is a human or thing
   */
  public boolean isHumanOrThing()
  {
    return isThing() || isHuman();
  }

  /**
   * See if this is a human
   *
   * @return true if this is a human
   */
  public boolean isHuman()
  {
    return EndpointType.human.equals(endpointType);
  }

  /**
   * See if this endpoint is a thing
   *
   * @return ture if this is thing
   */
  public boolean isThing()
  {
    return EndpointType.thing.equals(endpointType);
  }

  /**
   * Is this endpoint a replicator
   *
   * @return true if tgis is a replicator
   */
  public boolean isReplicator()
  {
    return EndpointType.replicator.equals(endpointType);
  }

  /**
   * See if you are an MCP
   *
   * @return true if you are an MCP
   */
  public boolean isMCP()
  {
    return EndpointType.mcp.equals(endpointType);
  }

  /**
   * See if directory
   *
   * @return true if directory
   */
  public boolean isDirectory()
  {
    return EndpointType.directory.equals(endpointType);
  }

  /**
   * Set the endpoint type
   *
   * @param type the new endpoint type
   * @return true if updated
   */
  boolean setType(EndpointType type)
  {
    if (!endpointType.equals(type))
    {
      this.endpointType = type;
      lastChanged = MiviVia.getSystemCurrentTimeMillis();
      return true;
    }
    return false;
  }

  /**
   * Return the endpoint name, or the endpoint type's name if no name is set
   *
   * @return the endpoint name
   */
  public String getEndpointName()
  {
    // With no name set, the type's enum name is returned, such as "human".
    return Objects.requireNonNullElseGet(endpointName, () -> endpointType.name());
  }

  /**
   * Get the family name
   *
   * @return the family name
   */
  public String getFamilyName()
  {
    if (endpointName != null && !endpointName.isEmpty())
    {
      // The family name is the last space-separated word: "Ada King" gives "King". A name made
      // only of spaces splits to an empty array, and the name itself is returned.
      String[] parts = endpointName.split(" ");

      if (parts.length > 0)
      {
        return parts[parts.length - 1];
      } else
      {
        return endpointName;
      }
    }
    // An empty string, not null, when there is no name.
    return "";
  }

  /**
   * Does this endpoint have an image?
   *
   * @return true if this endpoint is associated with an image
   */
  public boolean isImage()
  {
    return image != null;
  }

  /**
   * Update the image
   *
   * @param image set the image
   * @return true if the image was changed
   */
  public boolean setImage(HyperContent image)
  {
    if (!Objects.equals(this.image, image))
    {
      this.image = image;
      lastChanged = MiviVia.getSystemCurrentTimeMillis();
      return true;
    }
    return false;
  }

  /**
   * Get the image
   *
   * @return return the image for this endpoint
   */
  public HyperContent getImage()
  {
    return image;
  }

  public Locale getLocale()
  {
    return locale;
  }

  /**
   * Set the endpoint's locale
   *
   * @param locale the locale to set
   * @return true if it changed
   */
  boolean setLocale(Locale locale)
  {
    if (!Objects.equals(this.locale, locale))
    {
      this.locale = locale;
      lastChanged = MiviVia.getSystemCurrentTimeMillis();
      return true;
    }
    return false;
  }

  /**
   * Get the signet
   *
   * @return the endpoint's signet
   */
  public Signet getSignet()
  {
    return signet;
  }

  /**
   * The equivalent of a copy and set...
   *
   * @param signet the new signet to set
   * @return true if the endpoint changed
   */
  public boolean setSignet(Signet signet)
  {
    // The replacement must be non-null, and this endpoint must already have a signet with the same
    // endpointID.
    if (signet == null)
    {
      throw new MiviViaException("Not allowed to null out signet");
    }
    if (this.signet != null)
    {
      if (!this.signet.getEndpointID().equals(signet.getEndpointID()))
      {
        throw new MiviViaException("Not allowed to set a signet from a different endpointID");
      }
    } else
    {
      throw new MiviViaException("Calling setSignet when my signet is null is not allowed");
    }
    // Only the alias, network addresses and two public keys are copied; IDs and other signet
    // fields are left as they are. `|=` does not short-circuit, so every setter runs even after
    // one has reported a change.
    boolean changed = this.signet.setAlias(signet.getAlias());
    changed |= this.signet.setNetworkAddresses(signet.getNetworkAddresses());
    changed |= this.signet.setEncodedPQKEMPublicKey(signet.getEncodedPQKEMPublicKey());
    changed |= this.signet.setEncodedPQDSAPublicKey(signet.getEncodedPQDSAPublicKey());
    return changed;
  }

  /**
   * Return the base port
   *
   * @return the basePort
   */
  public int getBasePort()
  {
    return signet.getBasePort();
  }

  /**
   * Set the base port to a value
   *
   * @param basePort the new value for the endpoint
   * @return true if base port was changed
   */
  boolean setBasePort(int basePort)
  {
    return signet.setBasePort(basePort);
  }

  /**
   * Return the ID alias
   *
   * @return the IDAlias
   */
  public Long getAlias()
  {
    return signet.getAlias();
  }

  /**
   * Set the ID alias
   *
   * @param alias the new alias
   * @return true if it changed
   */
  boolean setAlias(Long alias)
  {
    return signet.setAlias(alias);
  }

  /**
   * Get the encoded PQ-KEM public key
   *
   * @return the encoded public key
   */
  public byte[] getEncodedPQKEMPublicKey()
  {
    return signet.getEncodedPQKEMPublicKey();
  }

  /**
   * Set the endpoint's PQ-KEMpublic key
   *
   * @param publicKey the public key to set
   * @return true if it was updated
   */
  boolean setEncodedPQKEMPublicKey(byte[] publicKey)
  {
    return signet.setEncodedPQKEMPublicKey(publicKey);
  }

  /**
   * Return the encoded PQ-DSA public key
   *
   * @return the encoded public key
   */
  public byte[] getEncodedPQDSAPublicKey()
  {
    return signet.getEncodedPQDSAPublicKey();
  }

  boolean setEncodedPQDSAPublicKey(byte[] publicKey)
  {
    return signet.setEncodedPQDSAPublicKey(publicKey);
  }

  /**
   * Set the network addresses
   *
   * @param addresses the network addresses to set
   * @return true if they changed
   */
  boolean setNetworkAddresses(LinkedList<InetAddress> addresses)
  {
    // Null is rejected here so the signet never holds null addresses.
    if (addresses == null)
    {
      throw new MiviViaException("Not allowed to null out network addresses");
    }
    return signet.setNetworkAddresses(addresses);
  }

  /**
   * Return the number of public tags
   *
   * @return the number of public tags
   */
  public long getNumberOfPublicTags()
  {
    return getPublicTags().size();
  }

  /**
   * Return the public tags
   *
   * @return the active public tags
   */
  public List<Tag> getPublicTags()
  {
    return publicTagJournal.getActiveTags();
  }

  /**
   * Get the dot tags
   *
   * @return return me as a dot tag
   */
  public List<Tag> getDotTags()
  {
    return DotTagFactory.getDotTags(signet.federationID);
  }

  /**
   * Add the list of tags
   *
   * @param tags the tags to add
   * @param when the last changed time to record if tags were added
   * @return true if tags were added
   */
  boolean addPublicTags(List<Tag> tags, long when)
  {
    if (publicTagJournal.addTags(tags, when))
    {
      // Math.max keeps lastChanged from going backwards when an older timestamp is replayed.
      lastChanged = Math.max(lastChanged, when);
      return true;
    }
    return false;
  }

  /**
   * Add a public tag to the endpoint
   *
   * @param tag  the tag to add
   * @param when the last changed date
   * @return true if was added
   */
  public boolean addPublicTag(Tag tag, long when)
  {
    if (publicTagJournal.addTag(tag, when))
    {
      lastChanged = Math.max(lastChanged, when);
      return true;
    }
    return false;
  }

  /**
   * Delete a public tag from the endpoint
   *
   * @param tag  the tag to delete
   * @param when the last changed date
   * @return true if it was deleted, else false
   */
  public boolean deletePublicTag(Tag tag, long when)
  {
    if (publicTagJournal.deleteTag(tag, when))
    {
      lastChanged = Math.max(lastChanged, when);
      return true;
    }
    return false;
  }

  /**
   * Clear the public tag journal
   */
  public void clearPublicTagJournal()
  {
    // The journal is replaced without updating lastChanged.
    publicTagJournal = new TagJournal();
  }

  /**
   * See if the public table contains a tag
   *
   * @param tag the tag to check
   * @return true if this endpoint has the public tag
   */
  public boolean containsPublicTag(Tag tag)
  {
    return publicTagJournal.containsTag(tag);
  }

  /**
   * See if the dot table contains a tag
   *
   * @param tag the tag to check
   * @return true if this endpoint has the dot tag
   */
  public boolean containsDotTag(Tag tag)
  {
    return DotTagFactory.containsDotTag(signet.federationID, tag);
  }

  /**
   * Get the endpointID
   *
   * @return the endpointID
   */
  public EndpointID getEndpointID()
  {
    return signet.endpointID;
  }

  /**
   * Get the created date
   *
   * @return the created date
   */
  public long getCreated()
  {
    return created;
  }

  /**
   * Get the last changed date
   *
   * @return the last changed date
   */
  public long getLastChanged()
  {
    return lastChanged;
  }

  /**
   * Return the hyper content
   *
   * @return the hyper content
   */
  public HyperContent getHyperContent()
  {
    return hyperContent;
  }

  /**
   * Set the hyperContent for the endpoint
   *
   * @param hyperContent the hyperContent to set
   * @param time         the last changed time to set if it changed
   * @return true if the endpoint changed
   */
  boolean setHyperContent(HyperContent hyperContent, long time)
  {
    if (!Objects.equals(this.hyperContent, hyperContent))
    {
      this.hyperContent = hyperContent;
      // Unlike the tag methods, this sets lastChanged straight to `time`, even when `time` is
      // older.
      this.lastChanged = time;
      return true;
    }
    return false;
  }

  /**
   * Return the hashed recovery password
   *
   * @return the hashed recovery password
   */
  public String getRecoveryHashedPassword()
  {
    return hashedRecoveryPassword;
  }

  /**
   * Set the hashed recovery password
   *
   * @param recoveryPassword the recovery password
   * @return true if it changed
   */
  boolean setHashedRecoveryPassword(String recoveryPassword)
  {
    SecurityManager sm = SecurityManager.getInstance();
    // If the new password already matches the stored hash, no new hash is made and false is
    // returned.
    if (!sm.validateHashedPassword(recoveryPassword, hashedRecoveryPassword))
    {
      hashedRecoveryPassword = sm.createHashedPassword(recoveryPassword);
      return true;
    }
    return false;
  }

  /**
   * Validate the recovery password
   *
   * @param recoveryPassword the recovery password
   * @return true if they match
   */
  public boolean validateRecoveryPassword(String recoveryPassword)
  {
    SecurityManager sm = SecurityManager.getInstance();
    return sm.validateHashedPassword(recoveryPassword, hashedRecoveryPassword);
  }

  /**
   * Set the life cycle policy for the endpoint
   *
   * @param policy the life cycle policy to set
   * @return true if the endpoint changed
   */
  boolean setLifeCyclePolicy(LifeCyclePolicy policy)
  {
    // The comparison is against the effective policy. Setting the default while none is stored
    // returns false and leaves the field null.
    if (!getLifeCyclePolicy().equals(policy))
    {
      this.lifeCyclePolicy = policy;
      lastChanged = MiviVia.getSystemCurrentTimeMillis();
      return true;
    }
    return false;
  }

  /**
   * Return the life cycle policy
   *
   * @return the life cycle policy
   */
  public LifeCyclePolicy getLifeCyclePolicy()
  {
    if (lifeCyclePolicy != null)
    {
      return lifeCyclePolicy;
    }
    return LifeCyclePolicy.DEFAULT_LIFE_CYCLE_POLICY;
  }

  /**
   * Set the distribution policy
   *
   * @param policy the distribution policy
   * @return true if it changed
   */
  boolean setDistributionPolicy(DistributionPolicy policy)
  {
    // Same as the life cycle policy: setting the default while none is stored leaves the field
    // null.
    if (!getDistributionPolicy().equals(policy))
    {
      this.distributionPolicy = policy;
      lastChanged = MiviVia.getSystemCurrentTimeMillis();
      return true;
    }
    return false;
  }

  /**
   * Return the distribution policy
   *
   * @return the distribution policy
   */
  public DistributionPolicy getDistributionPolicy()
  {
    return Objects.requireNonNullElse(distributionPolicy, DistributionPolicy.DEFAULT_DISTRIBUTION_POLICY);
  }

  /**
   * Should this endpoint be persisted locally?
   *
   * @return true if potentially persistent
   */
  public boolean isPersistent()
  {
    // An endpoint without its own life cycle policy counts as persistent.
    if (lifeCyclePolicy != null)
    {
      return lifeCyclePolicy.isPersistent();
    }
    return true;
  }

  /**
   * Return the federation ID
   *
   * @return the federation ID
   */
  public FederationID getFederationID()
  {
    return signet.federationID;
  }

  /**
   * Set the federation ID to somethinge
   *
   * @param federationID the federation ID
   * @return true if the federation ID changed
   */
  public boolean setFederationID(FederationID federationID)
  {
    // The field is assigned directly, and then the signet's own setter is called so its internal
    // state follows.
    if (!signet.federationID.equals(federationID))
    {
      signet.federationID = federationID;
      lastChanged = MiviVia.getSystemCurrentTimeMillis();
      // Now update the signet
      signet.setFederationID(federationID);
      return true;
    }
    return false;
  }

  ///////////////////////////////////////////////////////////////////
  // Things
  ///////////////////////////////////////////////////////////////////

  /**
   * Set the public name
   *
   * @param publicName the new public name
   * @return true if it changed
   */
  boolean setPublicName(String publicName)
  {
    if (!Objects.equals(this.publicName, publicName))
    {
      this.publicName = publicName;
      lastChanged = MiviVia.getSystemCurrentTimeMillis();
      return true;
    }
    return false;
  }

  /**
   * Return the publicNam
   *
   * @return the public name
   */
  public String getPublicName()
  {
    return publicName;
  }

  /**
   * Set the public picon
   *
   * @param publicIcon the new publicIcon
   * @return true if it changed
   */
  boolean setPublicIcon(long publicIcon)
  {
    if (this.publicIcon != publicIcon)
    {
      this.publicIcon = publicIcon;
      lastChanged = MiviVia.getSystemCurrentTimeMillis();
      return true;
    }
    return false;
  }

  /**
   * Return the publicICon
   *
   * @return the public icon
   */
  public long getPublicIcon()
  {
    return publicIcon;
  }

  /**
   * Set the device description
   *
   * @param deviceDescription the new device description
   * @return true if it changed
   */
  boolean setDeviceDescription(String deviceDescription)
  {
    if (!Objects.equals(this.deviceDescription, deviceDescription))
    {
      this.deviceDescription = deviceDescription;
      lastChanged = MiviVia.getSystemCurrentTimeMillis();
      return true;
    }
    return false;
  }

  /**
   * Return the deviceDescription
   *
   * @return the device description
   */
  public String getDeviceDescription()
  {
    return deviceDescription;
  }

  /**
   * Return the application type
   *
   * @return the application type
   */
  public String getApplicationType()
  {
    return signet.getApplicationType();
  }

  /**
   * Set the application type
   *
   * @param applicationType the application type
   * @return return true if changed
   */
  boolean setApplicationType(String applicationType)
  {
    return signet.setApplicationType(applicationType);
  }

  /**
   * Return the device type
   *
   * @return the deviceType
   */
  public DeviceType getDeviceType()
  {
    return deviceType;
  }

  /**
   * Set the devicee type
   *
   * @param deviceType the new device type
   * @return true if it changed
   */
  public boolean setDeviceType(DeviceType deviceType)
  {
    if (!Objects.equals(this.deviceType, deviceType))
    {
      this.deviceType = deviceType;
      lastChanged = MiviVia.getSystemCurrentTimeMillis();
      return true;
    }
    return false;
  }

  ///////////////////////////////////////////////////////////////////
  // Common
  ///////////////////////////////////////////////////////////////////

  /**
   * The equivalent of who are you!
   *
   * @return a string with the essential details of WHO the endpoint is
   */
  public String whoAreYou()
  {
    StringBuilder sb = new StringBuilder();
    sb.append("Federation [").append(signet.federationID.toString())
        .append("] member [").append(signet.endpointID.toString())
        .append("] email ");
    boolean first = true;
    for (SignedEmailAddress signedEmailAddress : signedEmailAddresses)
    {
      if (!first)
      {
        sb.append(", ");
      }
      sb.append(signedEmailAddress.emailAddress);
      first = false;
    }
    return sb.toString();
  }

  /**
   * Render who are you as a JSON object; entries are federation ID, endpoint ID, and emailAddresses
   *
   * @return return who are you as a JSON object
   */
  public JSONObject whoAreYouAsJSON()
  {
    JSONObject result = new JSONObject();
    result.put("federationID", signet.federationID.toString());
    result.put("endpointID", signet.endpointID.toString());

    JSONArray array = new JSONArray();
    for (SignedEmailAddress signedEmailAddress : signedEmailAddresses)
    {
      array.put(signedEmailAddress.emailAddress);
    }
    result.put("signedEmailAddresses", array);
    return result;
  }

  /**
   * Render me to a string
   *
   * @return me as a formatted JSON string
   */
  @Override
  public String toString()
  {
    // The JSON is indented by 4 spaces.
    return toJSON().toString(4);
  }

  /**
   * Return a hash code based on the endpointID
   *
   * @return a hash code based on the endpointID
   */
  @Override
  public int hashCode()
  {
    // The hash uses only the endpointID, which matches equals. Two endpoints with the same ID but
    // different contents hash the same.
    int hash = 7;
    hash = 83 * hash + Objects.hashCode(signet.endpointID);
    return hash;
  }

  /**
   * See if equal based on endpointID
   *
   * @param obj the endpoint to compare to
   * @return true if the same endpointID
   */
  @Override
  public boolean equals(Object obj)
  {
    if (this == obj)
    {
      return true;
    }
    if (obj == null)
    {
      return false;
    }
    if (getClass() != obj.getClass())
    {
      return false;
    }
    final Endpoint other = (Endpoint) obj;
    // Equality is by endpointID alone. Every other field, including lastChanged, is ignored.
    return Objects.equals(signet.endpointID, other.signet.endpointID);
  }
}
