/*
 * Records one conversation member by endpoint name, a long public icon value, email address and
 * endpoint ID, and maps it to and from a JSON object with single-letter keys. The private
 * constructor lets fromJSON fill fields from whichever keys are present. Equality and hashing use
 * only the endpoint ID.
 */
package io.miviVia.conversation;

import io.miviVia.endpoint.EndpointID;
import io.miviVia.json.JSONObject;

import java.util.Objects;

public class Participant {
  /* ---------------------------------------------------------------------------------------*\
  follows its JSON layout
\* ---------------------------------------------------------------------------------------*/
  private static final String ENDPOINT_NAME = "a";
  private static final String PUBLIC_ICON = "b";
  private static final String EMAIL_ADDRESS = "c";
  private static final String ENDPOINT_ID = "d";

  public String endpointName;
  public long publicIcon;
  public String emailAddress;
  public EndpointID endpointID;

  /**
   * Used only by fromJSON; any key missing from the JSON leaves its field null, or 0 for
   * publicIcon.
   */
  private Participant(){}

  public Participant(String endpointName, long publicIcon, String emailAddress,
      EndpointID endpointID){
    this.endpointName = endpointName;
    this.publicIcon = publicIcon;
    this.emailAddress = emailAddress;
    this.endpointID = endpointID;
  }

  public JSONObject toJSON(){
    JSONObject result = new JSONObject();
    result.put(ENDPOINT_NAME, this.endpointName);
    result.put(PUBLIC_ICON, this.publicIcon);
    result.put(EMAIL_ADDRESS, this.emailAddress);
    // All four keys are always written, so endpointID has to be non-null here, unlike in equals.
    result.put(ENDPOINT_ID, this.endpointID.toString());
    return result;
  }

  public static Participant fromJSON(JSONObject json){
    Participant result = new Participant();
    json.keySet().forEach(key ->{
      switch(key){
        case ENDPOINT_NAME:
          result.endpointName = json.getString(key);
          break;

        case PUBLIC_ICON:
          result.publicIcon = json.getLong(key);
          break;

        case EMAIL_ADDRESS:
          result.emailAddress = json.getString(key);
          break;

        case ENDPOINT_ID:
          // The endpoint ID is stored as text and rebuilt with EndpointID.fromString.
          result.endpointID = EndpointID.fromString(json.getString(key));
          break;
      }
    });
    return result;
  }

  @Override
  public String toString() {
    return this.toJSON().toString(0);
  }


  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;
    Participant that = (Participant) o;
    // Objects.equals accepts null, so two participants both lacking an endpoint ID are equal, and
    // differences in name, icon or email never count.
    return Objects.equals(endpointID, that.endpointID);
  }

  @Override
  public int hashCode() {
    return Objects.hash(endpointID);
  }
}
