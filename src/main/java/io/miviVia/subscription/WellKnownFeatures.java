/*
 * Builds a fixed two-way mapping between subscription features and tag identifiers parsed from
 * string literals, so a feature can be turned into its tag and a tag back into its feature. The
 * static block fills both maps together when the class loads. toJSON renders the feature-to-tag
 * direction as an object of names to ID strings, and toString prints that same object.
 */
package io.miviVia.subscription;

import io.miviVia.json.JSONObject;
import io.miviVia.tag.TagID;

import java.util.HashMap;
import java.util.Map;

public final class WellKnownFeatures {

  /**
   * Holds the inverse of tagIDToFeature; both are filled only in the static block below.
   */
  public static final Map<SubscriptionFeature, TagID> featureToTagID = new HashMap<>();
  public static final Map<TagID, SubscriptionFeature> tagIDToFeature = new HashMap<>();

  static {
    // Each ID is put into both maps in the same step so the two maps stay exact inverses; a new
    // feature needs both puts.
    TagID tagID = TagID.fromString("fddfcfd2-01df-4345-abb5-4dbc423bc22f");
    featureToTagID.put(SubscriptionFeature.twoFactorAuthentication, tagID);
    tagIDToFeature.put(tagID, SubscriptionFeature.twoFactorAuthentication);

    tagID = TagID.fromString("c200d229-0a9e-47b4-b38a-b9ff7976420d");
    featureToTagID.put(SubscriptionFeature.prohibitCopyToLocal, tagID);
    tagIDToFeature.put(tagID, SubscriptionFeature.prohibitCopyToLocal);

    tagID = TagID.fromString("97468f6d-900f-48b4-99bb-9ea1322539f2");
    featureToTagID.put(SubscriptionFeature.generateSensorReports, tagID);
    tagIDToFeature.put(tagID, SubscriptionFeature.generateSensorReports);

    tagID = TagID.fromString("fdb7f49b-c7a3-432c-87ee-d3630407a552");
    featureToTagID.put(SubscriptionFeature.administrator, tagID);
    tagIDToFeature.put(tagID, SubscriptionFeature.administrator);

    tagID = TagID.fromString("11713f34-9955-4713-883f-777417b0327c");
    featureToTagID.put(SubscriptionFeature.basicThreatDetection, tagID);
    tagIDToFeature.put(tagID, SubscriptionFeature.basicThreatDetection);

    tagID = TagID.fromString("40a300e0-0799-4558-8b4c-e02409a823bf");
    featureToTagID.put(SubscriptionFeature.fullThreatDetection, tagID);
    tagIDToFeature.put(tagID, SubscriptionFeature.fullThreatDetection);
  }

  public static JSONObject toJSON() {
    JSONObject result = new JSONObject();
    // Keys are enum constant names from name(), values the ID's string form; entry order follows
    // the HashMap and is not defined.
    featureToTagID.forEach((feature, tagID) -> result.put(feature.name(), tagID.toString()));
    return result;
  }

  @Override
  public String toString() {
    // Ignores instance state and delegates to the static toJSON, so every instance prints the same
    // mapping.
    return WellKnownFeatures.toJSON().toString(0);
  }
}
