/*
 * Holds a URL, title, description, size, width and height, and converts them to and from a JSON
 * object with one-letter keys. The fields are private with getters only, so outside code sets them
 * only through the public constructor or by parsing JSON with fromJSON. toByteArray encodes the
 * JSON text with the platform default charset.
 */
package io.miviVia.content;

import io.miviVia.cli.Field;
import io.miviVia.json.JSONObject;

public final class GifMetaData {
    private static final String URL = "a";
    private static final String TITLE = "b";
    private static final String CONTENT_DESCRIPTION = "c";
    private static final String SIZE = "d";
    private static final String WIDTH = "e";
    private static final String HEIGHT = "f";

    @Field(key = URL, example = "https://example.com", description = "Url")
    private String url;

    @Field(key = TITLE, description = "Title")
    private String title;

    @Field(key = CONTENT_DESCRIPTION, description = "Content description")
    private String contentDescription;

    @Field(key = SIZE, example = "123", description = "Size")
    private long size;

    @Field(key = WIDTH, example = "123", description = "Width")
    private long width;

    @Field(key = HEIGHT, example = "123", description = "Height")
    private long height;

    private GifMetaData() {
        // for reader
    }

    /**
     * Takes values as given, with no range or null checks; toJSON later leaves out any nulls and
     * zeros passed here.
     */
    public GifMetaData(String url, String title, String contentDescription, long size, long width, long height) {
        this.url = url;
        this.title = title;
        this.contentDescription = contentDescription;
        this.size = size;
        this.width = width;
        this.height = height;
    }

    public String getUrl() {
        return url;
    }

    public String getTitle() {
        return title;
    }

    public String getContentDescription() {
        return contentDescription;
    }

    public long getSize() {
        return size;
    }

    public long getWidth() {
        return width;
    }

    public long getHeight() {
        return height;
    }

    /**
     * Writes a string only when it is non-null and a number only when it is non-zero; a negative
     * value is still written. Omitting zero loses nothing on a round trip, since fromJSON leaves
     * an absent number at 0: a size of 0 produces no key, and reading back gives size 0 again.
     */
    public JSONObject toJSON() {
        final JSONObject result = new JSONObject();
        if (url != null) {
            result.put(URL, url);
        }

        if (title != null) {
            result.put(TITLE, title);
        }

        if (contentDescription != null) {
            result.put(CONTENT_DESCRIPTION, contentDescription);
        }

        if (size != 0) {
            result.put(SIZE, size);
        }

        if (width != 0) {
            result.put(WIDTH, width);
        }

        if (height != 0) {
            result.put(HEIGHT, height);
        }

        return result;
    }

    public byte[] toByteArray() {
        return toJSON().toString(0).getBytes();
    }

    public static GifMetaData fromJSON(JSONObject json) {
        final GifMetaData result = new GifMetaData();
        // Unknown keys are skipped, and absent keys keep the defaults of a blank instance: null
        // for strings and 0 for numbers.
        for (String key : json.keySet()) {
            switch (key) {
                case URL:
                    result.url = json.getString(key);
                    break;

                case TITLE:
                    result.title = json.getString(key);
                    break;

                case CONTENT_DESCRIPTION:
                    result.contentDescription = json.getString(key);
                    break;

                case SIZE:
                    result.size = json.getLong(key);
                    break;

                case WIDTH:
                    result.width = json.getLong(key);
                    break;

                case HEIGHT:
                    result.height = json.getLong(key);
                    break;
            }
        }

        return result;
    }
}
