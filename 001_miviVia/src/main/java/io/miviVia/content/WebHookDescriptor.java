/*
 * Describes a request by method, URI, optional JSON body and header map, built through chainable
 * setters that each return the same instance. It converts to and from a JSON object with
 * single-letter keys. The no-argument constructor sets the defaults, post and an empty header map,
 * which fromJSON keeps for any missing or unusable key.
 */
package io.miviVia.content;

import io.miviVia.json.JSONObject;

import java.util.HashMap;

public class WebHookDescriptor {
  /* ---------------------------------------------------------------------------------------*\
  follows its JSON layout
\* ---------------------------------------------------------------------------------------*/
  private static final String METHOD = "a";
  private static final String URI = "b";
  private static final String JSON = "c";
  private static final String HEADER = "d";


  /**
   * Constants are lower case and stored by name(), so the JSON holds strings such as post, and
   * fromJSON's valueOf needs that exact case.
   */
  public static enum Method{
    put, post, get, delete
  }

  public Method method;
  public String uri;
  public JSONObject json;
  public HashMap<String, String> header;

  public WebHookDescriptor(){
    this.method = Method.post;
    this.header = new HashMap<>();
  }

  public WebHookDescriptor setMethod(Method method){
    this.method = method;
    return this;
  }

  public WebHookDescriptor setURI(String uri){
    this.uri = uri;
    return this;
  }

  public WebHookDescriptor setJSON(JSONObject json){
    this.json = json;
    return this;
  }

  public WebHookDescriptor addHeader(String key, String value){
    // Headers live in a HashMap, so adding the same key twice keeps only the later value.
    this.header.put(key, value);
    return this;
  }

  public JSONObject toJSON(){
    JSONObject result = new JSONObject();
    result.put(METHOD, this.method.name());
    result.put(URI, this.uri);
    // The body and headers are left out when null or empty; on reading, an absent header key
    // leaves the empty map from the constructor.
    if(this.json != null){
      result.put(JSON, this.json);
    }
    if(!this.header.isEmpty()){
      JSONObject map = new JSONObject();
      this.header.forEach((k,v) -> map.put(k, v));
      result.put(HEADER, map);
    }
    return result;
  }

  public static WebHookDescriptor fromJSON(JSONObject json){
    WebHookDescriptor result = new WebHookDescriptor();
    json.keySet().forEach(key-> {
      switch(key){
        case METHOD:
          try{
            result.method = Method.valueOf(json.getString(key));
          }catch(Exception e){
            //on problems keep default method
          }
          break;

        case URI:
          result.uri = json.getString(key);
          break;

        case JSON:
          result.json = json.getJSONObject(key);
          break;

        case HEADER:
          JSONObject map = json.getJSONObject(key);
          // Every header value is read with getString, so each entry comes back as text.
          map.keySet().forEach(k-> result.header.put(k, map.getString(k)));
          break;
      }
    });
    return result;
  }

  @Override
  public String toString() {
    return this.toJSON().toString(0);
  }
}
