/*
 * Describes an email to send: subject, HTML body, To, Cc and Bcc recipient lists and one optional
 * inline image. It converts this to and from a JSON object with one-letter keys. The list setters
 * append to lists created with the object rather than replacing them, and fromJSON fills a fresh
 * instance through the same lists. toJSON leaves out null strings and empty lists, so an object
 * with nothing set serialises to an empty JSON object, and reading that back again yields empty
 * lists and null strings.
 */
package io.miviVia.content;

import io.miviVia.cli.Field;
import io.miviVia.json.JSONArray;
import io.miviVia.json.JSONObject;

import java.util.ArrayList;

public class EmailDescriptor {
    private static final String SUBJECT_LINE = "a";
    private static final String TO_FIELD = "b";
    private static final String CC_FIELD = "c";
    private static final String BCC_FIELD = "d";
    private static final String HTML_BODY = "e";
    private static final String INLINE_IMAGE_CONTENT_ID = "f";
    private static final String INLINE_IMAGE_MIME_TYPE = "g";
    private static final String INLINE_IMAGE = "h";

    @Field(key = SUBJECT_LINE, description = "Subject line")
    public String subjectLine;

    @Field(key = TO_FIELD, description = "To field")
    public ArrayList<String> toField = new ArrayList<>();

    @Field(key = CC_FIELD, description = "Cc field")
    public ArrayList<String> ccField = new ArrayList<>();

    @Field(key = BCC_FIELD, description = "Bcc field")
    public ArrayList<String> bccField = new ArrayList<>();

    @Field(key = HTML_BODY, description = "Html body")
    public String htmlBody;

    @Field(key = INLINE_IMAGE_CONTENT_ID, description = "Inline image content ID", example = "id-123")
    public String inlineImageContentID;

    @Field(key = INLINE_IMAGE_MIME_TYPE, description = "Inline image mimetype")
    public String inlineImageMIMEType;

    @Field(key = INLINE_IMAGE, description = "Inline image")
    public byte[] inlineImage;

    public EmailDescriptor() {

    }

    /**
     * Counts addresses across all three lists without removing duplicates. An address in both To
     * and Bcc counts twice, so two To entries, one Cc and one Bcc give 4.
     */
    public long getTotalDestinations() {
        return toField.size() + ccField.size() + bccField.size();
    }

    public EmailDescriptor setSubjectLine(String subjectLine) {
        this.subjectLine = subjectLine;
        return this;
    }

    /**
     * Appends rather than replaces: calling it twice with [x] and then [y] leaves [x, y]. A null
     * list is ignored, and the same instance is returned either way. The Cc and Bcc setters below
     * behave the same.
     */
    public EmailDescriptor setToField(ArrayList<String> toField) {
        if (toField != null) {
            this.toField.addAll(toField);
        }
        return this;
    }

    public EmailDescriptor setCCField(ArrayList<String> ccField) {
        if (ccField != null) {
            this.ccField.addAll(ccField);
        }
        return this;
    }

    public EmailDescriptor setBCCField(ArrayList<String> bccField) {
        if (bccField != null) {
            this.bccField.addAll(bccField);
        }

        return this;
    }

    public EmailDescriptor setBodyText(String htmlBody) {
        this.htmlBody = htmlBody;
        return this;
    }

    /**
     * Sets all three image fields together without checking them, so passing null clears a field,
     * and toJSON then omits it.
     */
    public EmailDescriptor setImage(String inlineImageContentID, String inlineImageMIMEType, byte[] inlineImage) {
        this.inlineImageContentID = inlineImageContentID;
        this.inlineImageMIMEType = inlineImageMIMEType;
        this.inlineImage = inlineImage;
        return this;
    }

    public JSONObject toJSON() {
        JSONObject result = new JSONObject();

        if (subjectLine != null) {
            result.put(SUBJECT_LINE, subjectLine);
        }

        // Each recipient list is copied into a new JSONArray in its current order and written only
        // when it has at least one entry.
        if (toField.isEmpty() == false) {
            JSONArray array = new JSONArray();
            toField.forEach(array::put);
            result.put(TO_FIELD, array);
        }

        if (ccField.isEmpty() == false) {
            JSONArray array = new JSONArray();
            ccField.forEach(array::put);
            result.put(CC_FIELD, array);
        }

        if (bccField.isEmpty() ==false) {
            JSONArray array = new JSONArray();
            bccField.forEach(array::put);
            result.put(BCC_FIELD, array);
        }

        if (htmlBody != null) {
            result.put(HTML_BODY, htmlBody);
        }
        if (inlineImageContentID != null) {
            result.put(INLINE_IMAGE_CONTENT_ID, inlineImageContentID);
        }

        if (inlineImageMIMEType != null) {
            result.put(INLINE_IMAGE_MIME_TYPE, inlineImageMIMEType);
        }

        if (inlineImage != null) {
            result.put(INLINE_IMAGE, inlineImage);
        }
        return result;
    }

    public static EmailDescriptor fromJSON(JSONObject json) {
        EmailDescriptor result = new EmailDescriptor();

        // Keys not in the switch are skipped silently, and keys absent from the JSON leave their
        // fields null or their lists empty.
        json.keySet().forEach(key -> {
            switch (key) {
                case SUBJECT_LINE:
                    result.subjectLine = json.getString(key);
                    break;
                // Each array element is read with getString and appended in array order, so a list
                // written by toJSON comes back in the same order.
                case TO_FIELD:   {
                    JSONArray array = json.getJSONArray(key);
                    for (int i = 0; i < array.length(); i++) {
                        result.toField.add(array.getString(i));
                    }
                    break;
                }

                case CC_FIELD:   {
                    JSONArray array = json.getJSONArray(key);
                    for (int i = 0; i < array.length(); i++) {
                        result.ccField.add(array.getString(i));
                    }
                    break;
                }

                case BCC_FIELD:   {
                    JSONArray array = json.getJSONArray(key);
                    for (int i = 0; i < array.length(); i++) {
                        result.bccField.add(array.getString(i));
                    }
                    break;
                }

                case HTML_BODY:
                    result.htmlBody = json.getString(key);
                    break;

                case INLINE_IMAGE_CONTENT_ID:
                    result.inlineImageContentID = json.getString(key);
                    break;

                case INLINE_IMAGE_MIME_TYPE:
                    result.inlineImageMIMEType = json.getString(key);
                    break;

                case INLINE_IMAGE:
                    result.inlineImage = json.getByteArray(key);
                    break;
            }
        });

        return result;
    }

    @Override
    public String toString() {
        // Returns the text of toJSON, so null fields and empty lists are absent from it as well.
        return toJSON().toString(0);
    }
}
