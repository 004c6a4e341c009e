/*
 * Turns a Lottie animation JSON document into a LottieComposition tree of layers, shape items,
 * styles, masks, text and keyframed values. A parse call reads the root size, frame rate and
 * in/out points, builds the assets first so that precomp and image layers can resolve their
 * refIds, settles the out-point from raw keyframe times, and then parses the root layers. The
 * out-point is passed down through every parser and becomes the end time of each property's last
 * keyframe. Precomps share one AssetContext that caches built precomps and marks those in progress
 * to stop reference cycles.
 */
package io.miviVia.hyperSpace.gui.lottie;

import io.miviVia.hyperSpace.gui.swingExtensions.Constants;
import io.miviVia.json.JSONArray;
import io.miviVia.json.JSONObject;

import java.awt.Color;
import java.awt.geom.Point2D;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;
import java.util.logging.Level;
import java.util.logging.Logger;

public final class LottieParser {

    private static final Logger LOGGER = Logger.getLogger(LottieParser.class.getName());

    /**
     * Every member is static, so the private constructor exists only to keep instances from being
     * made.
     */
    private LottieParser() {
    }

    /**
     * Parses a Lottie JSON stream and optionally resolves external image assets relative to the baseDirectory.
     */
    public static LottieComposition parse(InputStream inputStream, File baseDirectory) throws IOException {
        // readAllBytes reads to the end of the stream without closing it, so closing stays with
        // the caller; the bytes are decoded as UTF-8 whatever the platform default is.
        String json = new String(inputStream.readAllBytes(), StandardCharsets.UTF_8);
        // No image loader is given here, so the composition gets null for it; the base directory
        // is handed on to each image asset.
        return parse(new JSONObject(json), baseDirectory, null);
    }

    /**
     * Parses a Lottie JSON string.
     */
    public static LottieComposition parse(String json) {
        // With no base directory and no loader, null is handed to every image asset and to the
        // composition.
        return parse(new JSONObject(json), null, null);
    }

    /**
     * Builds a composition from a pre-loaded root document.
     */
    public static LottieComposition parse(JSONObject json, File baseDirectory, LottieImageLoader imageLoader) {
        // Missing w or h give 0 and a missing fr gives 30; a missing or non-positive op is
        // replaced below, but only when a layers array exists.
        int width = json.optInt("w", 0);
        int height = json.optInt("h", 0);
        double frameRate = json.optDouble("fr", 30.0);
        double inPoint = json.optDouble("ip", 0.0);
        double outPoint = json.optDouble("op", 0.0);
        // Assets go first because parseLayer resolves refIds against this context, and by now
        // every precomp with a non-blank id has been built into it, so root layers find finished
        // precomps.
        AssetContext assetContext = parseAssets(json.optJSONArray("assets"), baseDirectory);
        JSONArray layerArray = json.optJSONArray("layers");
        // Without a layers array the out-point is kept as read, even if zero, and the layer list
        // comes back empty.
        if (layerArray != null) {
            // For example, with no op, a last keyframe at 90 and layers whose largest op is 120,
            // the out-point becomes 120; a keyframe time past every layer op wins instead.
            if (outPoint <= 0) {
                // Fall back to the last keyframe or layer out-point when composition out point is missing.
                outPoint = Math.max(computeMaxKeyframeTime(layerArray), computeOutPoint(layerArray));
            } else {
                // The scan walks each root layer's JSON to any depth but not the assets array, so
                // keyframes inside precomps are not counted; it returns 0 when no keyframe time is
                // above 0.
                double maxKeyframe = computeMaxKeyframeTime(layerArray);
                // An out-point is only pulled earlier here, never pushed later, and only when the
                // last keyframe lies after the in-point and no layer is a precomp or has a start
                // offset or stretch, whose animation the root keyframe times do not show. For
                // example, ip 0, op 120 and a last keyframe at 90 give an out-point of 90.
                if (maxKeyframe > 0 && maxKeyframe < outPoint) {
                    if (maxKeyframe > inPoint && !hasPrecompOrRetimedLayer(layerArray)) {
                        outPoint = maxKeyframe;
                    }
                } else {
                    // Reached when no keyframe time is above 0 or the last keyframe is at or past
                    // the out-point. The out-point can then still shrink to the end of the last
                    // real value change, when that end falls strictly between the in and out
                    // point.
                    double maxChange = computeMaxChangeTime(layerArray);
                    // No change at all gives negative infinity and a change still running in some
                    // last keyframe gives positive infinity; both fail this range check, so the
                    // out-point stays.
                    if (maxChange > inPoint && maxChange < outPoint && !hasPrecompOrRetimedLayer(layerArray)) {
                        // The floor of one frame keeps the ratio finite when the out and in point
                        // nearly meet.
                        double duration = Math.max(1.0, outPoint - inPoint);
                        // For example, ip 0, op 200 and a last change ending at 100 give (200 -
                        // 100) / 200 = 0.5, so the out-point becomes 100; a change ending at 150
                        // gives 0.25 and op 200 stays.
                        double idleRatio = (outPoint - maxChange) / duration;
                        if (idleRatio >= 0.30) {
                            // Trim trailing idle time after the last change.
                            LOGGER.warning(String.format(
                                    "Trimming idle tail from outPoint %.2f to %.2f (idle ratio %.2f).",
                                    outPoint, maxChange, idleRatio));
                            outPoint = maxChange;
                        }
                    }
                }
            }
        }
        // Layers get the final out-point, which becomes the end time of each root property's last
        // keyframe and the op of any layer that has none.
        List<LottieLayer> layers = parseLayerList(layerArray, outPoint, assetContext);
        // The asset map holds image assets and built precomps alike, keyed by id.
        return new LottieComposition(width, height, frameRate, inPoint, outPoint, layers, assetContext.assets, imageLoader);
    }

    /**
     * Parses asset metadata and precompositions so layer references can be resolved later.
     */
    private static AssetContext parseAssets(JSONArray assetsArray, File baseDirectory) {
        AssetContext context = new AssetContext();
        Map<String, LottieAsset> assets = new HashMap<>();
        Map<String, JSONObject> precompJsonById = new HashMap<>();
        // With no assets array the context still gets fresh empty maps, so later refId lookups
        // simply find nothing.
        if (assetsArray == null) {
            context.assets = assets;
            context.precompJsonById = precompJsonById;
            return context;
        }
        for (int i = 0; i < assetsArray.length(); i++) {
            JSONObject assetJson = assetsArray.getJSONObject(i);
            // The id comes from id, else nm, else an empty string.
            String id = assetJson.optString("id", assetJson.optString("nm", ""));
            // A blank id is only logged: the asset is still stored under it, but parsePrecompAsset
            // ignores blank ids, so a precomp stored that way is never built.
            if (id == null || id.isBlank()) {
                LOGGER.warning("Encountered asset with missing id.");
            }
            // Any entry with a layers array counts as a precomp and its JSON is held until the
            // loop ends, so a precomp can use one listed after it; a repeated id replaces the
            // earlier entry in either map.
            if (assetJson.optJSONArray("layers") != null) {
                precompJsonById.put(id, assetJson);
            } else if (assetJson.opt("p") != null) {
                String directory = assetJson.optString("u", "");
                String fileNameValue = assetJson.optString("p", null);
                int width = assetJson.optInt("w", 0);
                int height = assetJson.optInt("h", 0);
                String dataUri = null;
                String fileName = null;
                // A p starting with data: is an embedded data URI, stored with a null file name;
                // any other p is stored as a file name alongside the u directory, which defaults
                // to empty.
                if (fileNameValue != null && fileNameValue.startsWith("data:")) {
                    dataUri = fileNameValue;
                } else {
                    fileName = fileNameValue;
                }
                // A blank or null p is only logged; the image asset is still created and stored.
                if (fileNameValue == null || fileNameValue.isBlank()) {
                    LOGGER.warning("Image asset missing file reference for id: " + id);
                }
                LottieImageAsset imageAsset = new LottieImageAsset(
                        id,
                        directory,
                        fileName,
                        width,
                        height,
                        dataUri);
                imageAsset.setBaseDirectory(baseDirectory);
                assets.put(id, imageAsset);
            }
        }
        context.assets = assets;
        context.precompJsonById = precompJsonById;
        // Each held precomp is built here; one that needs another not yet built gets it on demand
        // through parseLayer, and an already built precomp returns at once, so each is built a
        // single time. Only the assets map changes during the loop, so iterating over the held ids
        // is not disturbed.
        for (String id : precompJsonById.keySet()) {
            parsePrecompAsset(id, context);
        }
        return context;
    }

    /**
     * Determines a fallback composition out-point when the document does not specify one.
     */
    private static double computeOutPoint(JSONArray layersJson) {
        // Starting at 0, it returns 0 for an empty array or when every layer's op is missing or
        // not positive; for example layers with op 48 and 120 give 120.
        double maxOut = 0.0;
        for (int i = 0; i < layersJson.length(); i++) {
            JSONObject layerJson = layersJson.getJSONObject(i);
            maxOut = Math.max(maxOut, layerJson.optDouble("op", 0.0));
        }
        return maxOut;
    }

    /**
     * True when a layer is a precomp, whose content is not scanned, or its keyframe times are
     * shifted or scaled by a start offset or stretch.
     */
    private static boolean hasPrecompOrRetimedLayer(JSONArray layersJson) {
        for (int i = 0; i < layersJson.length(); i++) {
            JSONObject layerJson = layersJson.getJSONObject(i);
            // Only the given top-level layers are checked. A missing ty counts as 4, a shape
            // layer, and any nonzero st or any sr other than 1, including 0, makes the result
            // true.
            if (layerJson.optInt("ty", 4) == 0 || layerJson.optDouble("st", 0.0) != 0.0 || layerJson.optDouble("sr", 1.0) != 1.0) {
                return true;
            }
        }
        return false;
    }

    /**
     * A keyframe's "s", or, for an older-format keyframe that carries only its time, the previous
     * keyframe's "e".
     */
    private static Object startValueOf(JSONArray keyframes, int i) {
        Object start = keyframes.getJSONObject(i).opt("s");
        // For the first keyframe s is returned even when missing. For example, keyframes {t 0, s
        // [1], e [5]} and {t 10} give the second one a start value of [5]; if the earlier keyframe
        // has no e either, the result is null.
        return start != null || i == 0 ? start : keyframes.getJSONObject(i - 1).opt("e");
    }

    /**
     * Finds the latest keyframe time across all layers (never below zero).
     */
    private static double computeMaxKeyframeTime(JSONArray layersJson) {
        // Starting at 0 rather than negative infinity means negative or absent times yield 0,
        // which is why the caller tests the result against 0 before using it.
        double maxTime = 0.0;
        for (int i = 0; i < layersJson.length(); i++) {
            maxTime = Math.max(maxTime, findMaxKeyframeTime(layersJson.getJSONObject(i)));
        }
        return maxTime;
    }

    /**
     * Finds when the last change of a keyframed value ends, across all layers, so idle tails can be trimmed.
     */
    private static double computeMaxChangeTime(JSONArray layersJson) {
        // Unlike the keyframe scan this starts at negative infinity, and it may return positive
        // infinity when some last keyframe still changes; the caller's range check rejects both.
        double maxTime = Double.NEGATIVE_INFINITY;
        for (int i = 0; i < layersJson.length(); i++) {
            maxTime = Math.max(maxTime, findMaxChangeTime(layersJson.getJSONObject(i)));
        }
        return maxTime;
    }

    /**
     * Parses a list of layers (used for precomps and the root composition list).
     */
    private static List<LottieLayer> parseLayerList(JSONArray layerArray, double outPoint, AssetContext assetContext) {
        // A null array gives an empty list. Layers for which parseLayer returns null are left out
        // and the rest keep document order, so list positions need not match source positions.
        List<LottieLayer> layers = new ArrayList<>();
        if (layerArray == null) {
            return layers;
        }
        for (int i = 0; i < layerArray.length(); i++) {
            JSONObject layerJson = layerArray.getJSONObject(i);
            LottieLayer layer = parseLayer(layerJson, outPoint, assetContext);
            if (layer != null) {
                layers.add(layer);
            }
        }
        return layers;
    }

    /**
     * Parses an individual layer entry, including its timing, transforms, items, and optional asset references.
     */
    private static LottieLayer parseLayer(JSONObject layerJson, double outPoint, AssetContext assetContext) {
        // A missing ty is treated as a shape layer (4), so its shapes are parsed.
        int type = layerJson.optInt("ty", 4);
        int layerIndex = layerJson.optInt("ind", 0);
        // A missing parent is stored as 0.
        int parentIndex = layerJson.optInt("parent", 0);
        String name = layerJson.optString("nm", "layer");
        double inPoint = layerJson.optDouble("ip", 0.0);
        // A layer without op ends at the out-point passed in, which is the composition's or the
        // enclosing precomp's.
        double layerOut = layerJson.optDouble("op", outPoint);
        double startTime = layerJson.optDouble("st", 0.0);
        double stretch = resolveStretch(layerJson.optDouble("sr", 1.0));
        JSONObject transformJson = layerJson.optJSONObject("ks");
        // A layer without ks gets the identity transform; keyframed transform values end their
        // last span at the out-point passed in.
        LottieTransform transform = transformJson != null ? parseTransform(transformJson, outPoint) : LottieTransform.identity();
        LottieLayer.MatteType matteType = parseMatteType(layerJson.optInt("tt", 0));
        List<LottieMask> masks = parseMasks(layerJson.optJSONArray("masksProperties"), outPoint);
        boolean hidden = layerJson.optBoolean("hd", false);
        LottieBlendMode blendMode = parseBlendMode(layerJson.optInt("bm", 0));
        // Computed for every layer type from its whole JSON, so keyframes in shapes, masks and
        // text all count toward the earliest time.
        boolean useGlobalFrame = shouldUseGlobalFrame(layerJson, startTime);
        List<LottieItem> items = null;
        List<LottieLayer> precompLayers = null;
        double precompFrameRate = 0.0;
        String refId = null;
        Color solidColor = null;
        int solidWidth = 0;
        int solidHeight = 0;
        LottieText text = null;
        switch (type) {
            case 4 -> {
                JSONArray shapes = layerJson.optJSONArray("shapes");
                items = parseShapeItems(shapes, outPoint);
            }
            case 0 -> {
                refId = layerJson.optString("refId", null);
                // A precomp not yet in the map is built on demand when its JSON is held, as when
                // one precomp's layers refer to another not yet built. While that target is itself
                // still being built, the lookup stays empty and the warning below is logged.
                LottieAsset asset = assetContext.assets.get(refId);
                if (asset == null && refId != null && assetContext.precompJsonById.containsKey(refId)) {
                    parsePrecompAsset(refId, assetContext);
                    asset = assetContext.assets.get(refId);
                }
                if (asset instanceof LottiePrecompAsset) {
                    precompLayers = ((LottiePrecompAsset) asset).layers();
                    // A precomp without fr carries a frame rate of 0.
                    precompFrameRate = ((LottiePrecompAsset) asset).frameRate();
                } else if (refId != null) {
                    LOGGER.warning("Missing precomp asset for layer: " + name + " (refId=" + refId + ")");
                }
            }
            case 2 -> {
                // An image layer keeps its refId even when no image asset matches, so it still
                // passes the filter below.
                refId = layerJson.optString("refId", null);
                if (refId != null && assetContext.assets.get(refId) == null) {
                    LOGGER.warning("Missing image asset for layer: " + name + " (refId=" + refId + ")");
                }
            }
            case 1 -> {
                // Missing sc gives black; a bad hex value falls back to the constant color in
                // parseHexColor, so solidColor is never null and solid layers always pass the
                // filter below.
                solidColor = parseHexColor(layerJson.optString("sc", "#000000"));
                solidWidth = layerJson.optInt("sw", 0);
                solidHeight = layerJson.optInt("sh", 0);
            }
            case 5 -> {
                // Text stays null when t is missing or holds no documents.
                text = parseText(layerJson.optJSONObject("t"), outPoint);
            }
            default -> {
            }
        }
        // Shape (4) and null (3) layers are always kept; other types only when they produced
        // content. For example, a precomp layer without refId is dropped, one whose refId matches
        // nothing is kept with no precomp layers, and a text layer without documents or a layer of
        // an unlisted type is dropped.
        if (type != 4 && type != 3 && precompLayers == null && refId == null && solidColor == null && text == null) {
            return null;
        }
        return new LottieLayer(
                name,
                layerIndex,
                parentIndex,
                inPoint,
                layerOut,
                startTime,
                stretch,
                transform,
                items,
                precompLayers,
                precompFrameRate,
                refId,
                solidColor,
                solidWidth,
                solidHeight,
                text,
                matteType,
                masks,
                blendMode,
                hidden,
                useGlobalFrame);
    }

    /**
     * Parses nested precomposition layers from the assets section.
     */
    private static void parsePrecompAsset(String id, AssetContext context) {
        // Null or blank ids return at once without logging.
        if (id == null || id.isBlank()) {
            return;
        }
        LottieAsset existing = context.assets.get(id);
        // A precomp already built is reused, so repeated references share one layer list.
        if (existing instanceof LottiePrecompAsset) {
            return;
        }
        // add fails when the id is already being built further up this call chain, as in A
        // containing B containing A; the inner reference then resolves to nothing while the outer
        // build goes on.
        if (!context.parsingPrecomps.add(id)) {
            LOGGER.warning("Detected circular precomp reference: " + id);
            return;
        }
        JSONObject assetJson = context.precompJsonById.get(id);
        // An id with no held JSON, such as an image id, is unmarked and left alone.
        if (assetJson == null) {
            context.parsingPrecomps.remove(id);
            return;
        }
        JSONArray layersJson = assetJson.optJSONArray("layers");
        double assetOutPoint = assetJson.optDouble("op", 0.0);
        // The precomp's own op bounds its keyframes; when missing or not positive it falls back as
        // the root does, to the larger of its last keyframe time and largest layer op, but no idle
        // trimming is done.
        if (layersJson != null && assetOutPoint <= 0) {
            assetOutPoint = Math.max(computeMaxKeyframeTime(layersJson), computeOutPoint(layersJson));
        }
        // Nested layers may reach back into this method through parseLayer, sharing the same
        // context.
        List<LottieLayer> layers = parseLayerList(layersJson, assetOutPoint, context);
        double frameRate = assetJson.optDouble("fr", 0.0);
        context.assets.put(id, new LottiePrecompAsset(id, layers, frameRate));
        // Removing the in-progress mark after storing lets later references find the built asset
        // through the cache check above.
        context.parsingPrecomps.remove(id);
    }

    /**
     * Shared state during asset parsing to resolve nested precomps.
     */
    private static final class AssetContext {
        /**
         * Image assets and finished precomps by id; this map becomes the composition's asset map.
         */
        private Map<String, LottieAsset> assets = new HashMap<>();
        /**
         * Raw JSON of every precomp by id, read whenever a precomp is built, including on demand.
         */
        private Map<String, JSONObject> precompJsonById = new HashMap<>();
        /**
         * Ids whose precomp is being built right now, used to detect cycles; each id is removed
         * once its build ends.
         */
        private final Set<String> parsingPrecomps = new HashSet<>();
    }

    /**
     * Parses a list of shape items contained in a layer or group.
     */
    private static List<LottieItem> parseShapeItems(JSONArray shapes, double outPoint) {
        // Items whose ty is unknown come back null from parseShapeItem and are skipped, so the
        // list may be shorter than the array.
        List<LottieItem> items = new ArrayList<>();
        if (shapes == null) {
            return items;
        }
        for (int i = 0; i < shapes.length(); i++) {
            JSONObject shapeJson = shapes.getJSONObject(i);
            LottieItem item = parseShapeItem(shapeJson, outPoint);
            if (item != null) {
                items.add(item);
            }
        }
        return items;
    }

    /**
     * Maps a single Lottie shape definition into the internal item hierarchy.
     */
    private static LottieItem parseShapeItem(JSONObject shapeJson, double outPoint) {
        // A missing ty gives an empty string and so null. A tr entry also gives null here; only
        // parseGroup reads it, as the group's transform.
        String type = shapeJson.optString("ty", "");
        return switch (type) {
            case "gr" -> parseGroup(shapeJson, outPoint);
            case "sh" -> new LottiePathShape(parsePath(shapeJson, outPoint), shapeJson.optString("nm", null));
            case "el" -> parseEllipse(shapeJson, outPoint);
            case "rc" -> parseRect(shapeJson, outPoint);
            case "sr" -> parseStar(shapeJson, outPoint);
            case "fl" -> parseFill(shapeJson, outPoint);
            case "st" -> parseStroke(shapeJson, outPoint);
            case "gf" -> parseGradientFill(shapeJson, outPoint);
            case "gs" -> parseGradientStroke(shapeJson, outPoint);
            case "tm" -> parseTrimPath(shapeJson, outPoint);
            case "mm" -> parseMergePath(shapeJson);
            case "rp" -> parseRepeater(shapeJson, outPoint);
            case "rd" -> parseRoundCorners(shapeJson, outPoint);
            case "zz" -> parseZigZag(shapeJson, outPoint);
            case "tw" -> parseTwist(shapeJson, outPoint);
            default -> null;
        };
    }

    /**
     * Parses a group shape and wraps its child shapes and local transform.
     */
    private static LottieGroup parseGroup(JSONObject json, double outPoint) {
        JSONArray items = json.optJSONArray("it");
        List<LottieItem> groupItems = new ArrayList<>();
        LottieTransform transform = LottieTransform.identity();
        if (items != null) {
            for (int i = 0; i < items.length(); i++) {
                JSONObject item = items.getJSONObject(i);
                String type = item.optString("ty", "");
                // A tr entry sets the group transform rather than becoming an item; if several
                // appear the last one wins, and without one the identity is used.
                if ("tr".equals(type)) {
                    transform = parseTransform(item, outPoint);
                } else {
                    LottieItem parsed = parseShapeItem(item, outPoint);
                    if (parsed != null) {
                        groupItems.add(parsed);
                    }
                }
            }
        }
        return new LottieGroup(groupItems, transform);
    }

    /**
     * Parses a shape path and returns an empty path when the data is missing.
     */
    private static AnimatablePath parsePath(JSONObject json, double outPoint) {
        JSONObject pathKeyframes = json.optJSONObject("ks");
        if (pathKeyframes == null) {
            // A shape without ks gets an empty, open path.
            return new AnimatablePath(new PathData(List.of(), List.of(), List.of(), false));
        }
        return parseAnimatablePath(pathKeyframes.opt("k"), outPoint);
    }

    /**
     * Parses ellipse shape data.
     */
    private static LottieEllipseShape parseEllipse(JSONObject json, double outPoint) {
        JSONObject position = json.optJSONObject("p");
        JSONObject size = json.optJSONObject("s");
        // Missing position or size default to (0, 0).
        AnimatablePoint positionValue = parseAnimatablePoint(position != null ? position.opt("k") : null, outPoint, new Point2D.Double());
        AnimatablePoint sizeValue = parseAnimatablePoint(size != null ? size.opt("k") : null, outPoint, new Point2D.Double());
        return new LottieEllipseShape(positionValue, sizeValue, json.optString("nm", null));
    }

    /**
     * Parses rectangle shape data, including optional rounded corners.
     */
    private static LottieRectShape parseRect(JSONObject json, double outPoint) {
        AnimatablePoint positionValue = parseAnimatablePoint(json.optJSONObject("p") != null ? json.getJSONObject("p").opt("k") : null, outPoint, new Point2D.Double());
        AnimatablePoint size = parseAnimatablePoint(json.optJSONObject("s") != null ? json.getJSONObject("s").opt("k") : null, outPoint, new Point2D.Double());
        JSONObject radiusJson = json.optJSONObject("r");
        // A rectangle without r has corner radius 0.
        AnimatableNumber radius = radiusJson != null ? parseAnimatableNumber(radiusJson.opt("k"), outPoint, 0.0) : new AnimatableNumber(0.0);
        return new LottieRectShape(positionValue, size, radius, json.optString("nm", null));
    }

    /**
     * Parses star or polygon shape data.
     */
    private static LottieStarShape parseStar(JSONObject json, double outPoint) {
        int starType = json.optInt("sy", 1);
        // sy 2 selects a polygon; 1, a missing sy or any other value gives a star.
        LottieStarShape.StarType type = starType == 2 ? LottieStarShape.StarType.POLYGON : LottieStarShape.StarType.STAR;
        // A missing pt gives 5 points; radii and rotation default to 0.
        AnimatableNumber points = parseAnimatableNumber(json.optJSONObject("pt") != null ? json.getJSONObject("pt").opt("k") : null, outPoint, 5.0);
        AnimatableNumber innerRadius = parseAnimatableNumber(json.optJSONObject("ir") != null ? json.getJSONObject("ir").opt("k") : null, outPoint, 0.0);
        AnimatableNumber outerRadius = parseAnimatableNumber(json.optJSONObject("or") != null ? json.getJSONObject("or").opt("k") : null, outPoint, 0.0);
        AnimatableNumber rotation = parseAnimatableNumber(json.optJSONObject("r") != null ? json.getJSONObject("r").opt("k") : null, outPoint, 0.0);
        AnimatablePoint position = parseAnimatablePoint(json.optJSONObject("p") != null ? json.getJSONObject("p").opt("k") : null, outPoint, new Point2D.Double());
        return new LottieStarShape(type, points, innerRadius, outerRadius, rotation, position, json.optString("nm", null));
    }

    /**
     * Parses a fill style with solid color and opacity.
     */
    private static LottieFillStyle parseFill(JSONObject json, double outPoint) {
        JSONObject colorJson = json.optJSONObject("c");
        JSONObject opacityJson = json.optJSONObject("o");
        // Without c the fill is white, and without o its opacity is 100.
        AnimatableColor color = parseAnimatableColor(colorJson != null ? colorJson.opt("k") : null, outPoint, Color.WHITE);
        AnimatableNumber opacity = parseAnimatableNumber(opacityJson != null ? opacityJson.opt("k") : null, outPoint, 100.0);
        return new LottieFillStyle(color, opacity);
    }

    /**
     * Parses a stroke style with width, caps, joins, and optional dash patterns.
     */
    private static LottieStrokeStyle parseStroke(JSONObject json, double outPoint) {
        AnimatableColor color = parseAnimatableColor(json.optJSONObject("c") != null ? json.getJSONObject("c").opt("k") : null, outPoint, Color.WHITE);
        AnimatableNumber opacity = parseAnimatableNumber(json.optJSONObject("o") != null ? json.getJSONObject("o").opt("k") : null, outPoint, 100.0);
        // Width defaults to 1 and opacity to 100.
        AnimatableNumber width = parseAnimatableNumber(json.optJSONObject("w") != null ? json.getJSONObject("w").opt("k") : null, outPoint, 1.0);
        // lc and lj default to 1 before being mapped by LottieStrokeStyle.
        int lineCap = LottieStrokeStyle.mapLineCap(json.optInt("lc", 1));
        int join = LottieStrokeStyle.mapLineJoin(json.optInt("lj", 1));
        // Dash lengths and offset come from d; without it the list is empty and the offset null.
        DashData dashData = parseDashData(json.optJSONArray("d"), outPoint);
        return new LottieStrokeStyle(color, opacity, width, lineCap, join, dashData.dashes, dashData.offset);
    }

    /**
     * Parses a gradient fill style with gradient stops and geometry.
     */
    private static LottieGradientFillStyle parseGradientFill(JSONObject json, double outPoint) {
        // t 2 means radial; 1, a missing t or any other value means linear.
        LottieGradientFillStyle.GradientType type = json.optInt("t", 1) == 2
                ? LottieGradientFillStyle.GradientType.RADIAL
                : LottieGradientFillStyle.GradientType.LINEAR;
        AnimatablePoint start = parseAnimatablePoint(json.optJSONObject("s") != null ? json.getJSONObject("s").opt("k") : null, outPoint, new Point2D.Double());
        AnimatablePoint endPointValue = parseAnimatablePoint(json.optJSONObject("e") != null ? json.getJSONObject("e").opt("k") : null, outPoint, new Point2D.Double());
        AnimatableNumber opacity = parseAnimatableNumber(json.optJSONObject("o") != null ? json.getJSONObject("o").opt("k") : null, outPoint, 100.0);
        // g holds the stop count and the flat stop array; see parseAnimatableGradient.
        AnimatableGradient gradient = parseAnimatableGradient(json.optJSONObject("g"), outPoint);
        return new LottieGradientFillStyle(type, start, endPointValue, opacity, gradient);
    }

    /**
     * Parses a gradient stroke style with gradient stops and stroke properties.
     */
    private static LottieGradientStrokeStyle parseGradientStroke(JSONObject json, double outPoint) {
        // Uses the same type rule and enum as the gradient fill.
        LottieGradientFillStyle.GradientType type = json.optInt("t", 1) == 2
                ? LottieGradientFillStyle.GradientType.RADIAL
                : LottieGradientFillStyle.GradientType.LINEAR;
        AnimatablePoint start = parseAnimatablePoint(json.optJSONObject("s") != null ? json.getJSONObject("s").opt("k") : null, outPoint, new Point2D.Double());
        AnimatablePoint endPointValue = parseAnimatablePoint(json.optJSONObject("e") != null ? json.getJSONObject("e").opt("k") : null, outPoint, new Point2D.Double());
        AnimatableNumber opacity = parseAnimatableNumber(json.optJSONObject("o") != null ? json.getJSONObject("o").opt("k") : null, outPoint, 100.0);
        AnimatableNumber width = parseAnimatableNumber(json.optJSONObject("w") != null ? json.getJSONObject("w").opt("k") : null, outPoint, 1.0);
        int lineCap = LottieStrokeStyle.mapLineCap(json.optInt("lc", 1));
        int join = LottieStrokeStyle.mapLineJoin(json.optInt("lj", 1));
        AnimatableGradient gradient = parseAnimatableGradient(json.optJSONObject("g"), outPoint);
        DashData dashData = parseDashData(json.optJSONArray("d"), outPoint);
        return new LottieGradientStrokeStyle(
                type,
                start,
                endPointValue,
                opacity,
                width,
                gradient,
                lineCap,
                join,
                dashData.dashes,
                dashData.offset);
    }

    /**
     * Parses trim-path shape modifiers.
     */
    private static LottieTrimPath parseTrimPath(JSONObject json, double outPoint) {
        // Defaults cover the whole path: start 0, end 100, offset 0.
        AnimatableNumber start = parseAnimatableNumber(json.optJSONObject("s") != null ? json.getJSONObject("s").opt("k") : null, outPoint, 0.0);
        AnimatableNumber endPercent = parseAnimatableNumber(json.optJSONObject("e") != null ? json.getJSONObject("e").opt("k") : null, outPoint, 100.0);
        AnimatableNumber offset = parseAnimatableNumber(json.optJSONObject("o") != null ? json.getJSONObject("o").opt("k") : null, outPoint, 0.0);
        return new LottieTrimPath(start, endPercent, offset);
    }

    /**
     * Parses merge-path operations.
     */
    private static LottieMergePath parseMergePath(JSONObject json) {
        // A missing mm reads as 1, MERGE, while an unknown value falls to ADD, so the two cases
        // differ.
        int mode = json.optInt("mm", 1);
        LottieMergePath.Mode mergeMode;
        switch (mode) {
            case 1 -> mergeMode = LottieMergePath.Mode.MERGE;
            case 2 -> mergeMode = LottieMergePath.Mode.ADD;
            case 3 -> mergeMode = LottieMergePath.Mode.SUBTRACT;
            case 4 -> mergeMode = LottieMergePath.Mode.INTERSECT;
            case 5 -> mergeMode = LottieMergePath.Mode.EXCLUDE;
            default -> mergeMode = LottieMergePath.Mode.ADD;
        }
        return new LottieMergePath(mergeMode);
    }

    /**
     * Parses repeater shape modifiers.
     */
    private static LottieRepeater parseRepeater(JSONObject json, double outPoint) {
        // Copies default to 1 and offset to 0.
        AnimatableNumber copies = parseAnimatableNumber(json.optJSONObject("c") != null ? json.getJSONObject("c").opt("k") : null, outPoint, 1.0);
        AnimatableNumber offset = parseAnimatableNumber(json.optJSONObject("o") != null ? json.getJSONObject("o").opt("k") : null, outPoint, 0.0);
        JSONObject transformJson = json.optJSONObject("tr");
        // Without tr every repeater transform part takes its default: position and anchor (0, 0),
        // scale (100, 100), rotation 0 and both opacities 100.
        AnimatablePoint position = transformJson != null
                ? parseAnimatablePoint(transformJson.optJSONObject("p") != null ? transformJson.getJSONObject("p").opt("k") : null, outPoint, new Point2D.Double())
                : new AnimatablePoint(new Point2D.Double());
        AnimatablePoint anchor = transformJson != null
                ? parseAnimatablePoint(transformJson.optJSONObject("a") != null ? transformJson.getJSONObject("a").opt("k") : null, outPoint, new Point2D.Double())
                : new AnimatablePoint(new Point2D.Double());
        AnimatablePoint scale = transformJson != null
                ? parseAnimatablePoint(transformJson.optJSONObject("s") != null ? transformJson.getJSONObject("s").opt("k") : null, outPoint, new Point2D.Double(100.0, 100.0))
                : new AnimatablePoint(new Point2D.Double(100.0, 100.0));
        AnimatableNumber rotation = transformJson != null
                ? parseAnimatableNumber(transformJson.optJSONObject("r") != null ? transformJson.getJSONObject("r").opt("k") : null, outPoint, 0.0)
                : new AnimatableNumber(0.0);
        AnimatableNumber startOpacity = transformJson != null
                ? parseAnimatableNumber(transformJson.optJSONObject("so") != null ? transformJson.getJSONObject("so").opt("k") : null, outPoint, 100.0)
                : new AnimatableNumber(100.0);
        AnimatableNumber endOpacity = transformJson != null
                ? parseAnimatableNumber(transformJson.optJSONObject("eo") != null ? transformJson.getJSONObject("eo").opt("k") : null, outPoint, 100.0)
                : new AnimatableNumber(100.0);
        return new LottieRepeater(copies, offset, position, anchor, scale, rotation, startOpacity, endOpacity);
    }

    /**
     * Parses round-corner shape modifiers.
     */
    private static LottieRoundCornersModifier parseRoundCorners(JSONObject json, double outPoint) {
        // Radius defaults to 0.
        AnimatableNumber radius = parseAnimatableNumber(json.optJSONObject("r") != null ? json.getJSONObject("r").opt("k") : null, outPoint, 0.0);
        return new LottieRoundCornersModifier(radius);
    }

    /**
     * Parses zigzag shape modifiers.
     */
    private static LottieZigZagModifier parseZigZag(JSONObject json, double outPoint) {
        // pt and s both default to 0.
        AnimatableNumber points = parseAnimatableNumber(json.optJSONObject("pt") != null ? json.getJSONObject("pt").opt("k") : null, outPoint, 0.0);
        AnimatableNumber size = parseAnimatableNumber(json.optJSONObject("s") != null ? json.getJSONObject("s").opt("k") : null, outPoint, 0.0);
        return new LottieZigZagModifier(points, size);
    }

    /**
     * Parses twist shape modifiers.
     */
    private static LottieTwistModifier parseTwist(JSONObject json, double outPoint) {
        // Angle defaults to 0 and the center to (0, 0).
        AnimatableNumber angle = parseAnimatableNumber(json.optJSONObject("a") != null ? json.getJSONObject("a").opt("k") : null, outPoint, 0.0);
        AnimatablePoint center = parseAnimatablePoint(json.optJSONObject("c") != null ? json.getJSONObject("c").opt("k") : null, outPoint, new Point2D.Double());
        return new LottieTwistModifier(angle, center);
    }

    /**
     * Parses a transform block into position, anchor, scale, rotation, and opacity animations.
     */
    private static LottieTransform parseTransform(JSONObject json, double outPoint) {
        AnimatablePoint position = parseAnimatablePoint(json.optJSONObject("p") != null ? json.getJSONObject("p").opt("k") : null, outPoint, new Point2D.Double());
        AnimatablePoint anchor = parseAnimatablePoint(json.optJSONObject("a") != null ? json.getJSONObject("a").opt("k") : null, outPoint, new Point2D.Double());
        // Scale is in percent, so its default is (100, 100); opacity defaults to 100, and rotation
        // and both points to 0.
        AnimatablePoint scale = parseAnimatablePoint(json.optJSONObject("s") != null ? json.getJSONObject("s").opt("k") : null, outPoint, new Point2D.Double(100.0, 100.0));
        AnimatableNumber rotation = parseAnimatableNumber(json.optJSONObject("r") != null ? json.getJSONObject("r").opt("k") : null, outPoint, 0.0);
        AnimatableNumber opacity = parseAnimatableNumber(json.optJSONObject("o") != null ? json.getJSONObject("o").opt("k") : null, outPoint, 100.0);
        return LottieTransform.of(position, anchor, scale, rotation, opacity);
    }

    /**
     * Parses mask paths and their blend modes.
     */
    private static List<LottieMask> parseMasks(JSONArray masksArray, double outPoint) {
        List<LottieMask> masks = new ArrayList<>();
        if (masksArray == null) {
            return masks;
        }
        for (int i = 0; i < masksArray.length(); i++) {
            JSONObject maskJson = masksArray.getJSONObject(i);
            // A mask without mode reads as a, added.
            String modeString = maskJson.optString("mode", "a");
            // Masks with mode "n" (none) have no effect and are skipped.
            if ("n".equals(modeString)) {
                continue;
            }
            LottieMask.Mode mode;
            switch (modeString) {
                case "s" -> mode = LottieMask.Mode.SUBTRACT;
                case "i" -> mode = LottieMask.Mode.INTERSECT;
                // Unknown modes are treated as additive.
                default -> mode = LottieMask.Mode.ADD;
            }
            // Only modes outside a, s and i reach this warning, since n was skipped above.
            if (!"a".equals(modeString) && !"s".equals(modeString) && !"i".equals(modeString)) {
                LOGGER.warning("Unknown mask mode '" + modeString + "', defaulting to ADD.");
            }
            JSONObject pathJson = maskJson.optJSONObject("pt");
            if (pathJson == null) {
                LOGGER.warning("Mask is missing path data.");
            }
            // A mask without pt is still kept, with an empty open path.
            AnimatablePath path = parseAnimatablePath(pathJson != null ? pathJson.opt("k") : null, outPoint);
            AnimatableNumber opacity = parseAnimatableNumber(maskJson.optJSONObject("o") != null ? maskJson.getJSONObject("o").opt("k") : null, outPoint, 100.0);
            // inv defaults to false, and opacity to 100.
            boolean inverted = maskJson.optBoolean("inv", false);
            masks.add(new LottieMask(path, opacity, mode, inverted));
        }
        return masks;
    }

    /**
     * Maps matte track types to internal matte modes.
     */
    private static LottieLayer.MatteType parseMatteType(int type) {
        return switch (type) {
            case 1 -> LottieLayer.MatteType.ALPHA;
            case 2 -> LottieLayer.MatteType.ALPHA_INVERTED;
            case 3 -> LottieLayer.MatteType.LUMA;
            case 4 -> LottieLayer.MatteType.LUMA_INVERTED;
            // Unknown or unsupported types fall back to no matte.
            default -> LottieLayer.MatteType.NONE;
        };
    }

    /**
     * Parses a text layer definition into a {@link LottieText} model.
     */
    private static LottieText parseText(JSONObject textJson, double outPoint) {
        if (textJson == null) {
            return null;
        }
        List<Keyframe<LottieTextDocument>> documents = parseTextDocuments(textJson.optJSONObject("d"));
        // A text layer with no document keyframes yields null, which makes parseLayer drop the
        // layer.
        if (documents.isEmpty()) {
            return null;
        }
        List<LottieTextAnimator> animators = parseTextAnimators(textJson.optJSONArray("a"), outPoint);
        return new LottieText(documents, animators);
    }

    /**
     * Replaces a zero stretch factor with a minimal non-zero value.
     */
    private static double resolveStretch(double stretch) {
        // Only exact zero is replaced: 0 gives 0.0001, while 0.5 or -1.0 pass unchanged.
        return stretch == 0.0 ? 0.0001 : stretch;
    }

    /**
     * Parses animated text documents (Lottie text keyframes).
     */
    private static List<Keyframe<LottieTextDocument>> parseTextDocuments(JSONObject data) {
        List<Keyframe<LottieTextDocument>> documents = new ArrayList<>();
        if (data == null) {
            return documents;
        }
        JSONArray keyframes = data.optJSONArray("k");
        // When k is not an array or is empty, it may be a single document object, used as both
        // start and end from frame 0 to the largest double; otherwise the list stays empty.
        if (keyframes == null || keyframes.length() == 0) {
            JSONObject single = data.optJSONObject("k");
            if (single != null) {
                documents.add(new Keyframe<>(0.0, Double.MAX_VALUE, parseTextDocument(single), parseTextDocument(single)));
            }
            return documents;
        }
        for (int i = 0; i < keyframes.length(); i++) {
            JSONObject frame = keyframes.getJSONObject(i);
            double startFrame = frame.optDouble("t", 0.0);
            // Each keyframe ends at the next one's t, or at its own start if that t is missing;
            // the last ends at the largest double rather than at an out-point, as none is passed
            // here.
            double endFrame = (i + 1) < keyframes.length() ? keyframes.getJSONObject(i + 1).optDouble("t", startFrame) : Double.MAX_VALUE;
            // startDoc is null when s is missing, since parseTextDocument returns null for null
            // input.
            LottieTextDocument startDoc = parseTextDocument(frame.optJSONObject("s"));
            // The end document is e, else the next keyframe's s, else this start document.
            LottieTextDocument endDoc = frame.optJSONObject("e") != null
                    ? parseTextDocument(frame.optJSONObject("e"))
                    : (i + 1) < keyframes.length()
                    ? parseTextDocument(keyframes.getJSONObject(i + 1).optJSONObject("s"))
                    : startDoc;
            KeyframeEase ease = parseKeyframeEase(frame);
            documents.add(new Keyframe<>(
                    startFrame,
                    endFrame,
                    startDoc,
                    endDoc,
                    ease.inX,
                    ease.inY,
                    ease.outX,
                    ease.outY,
                    ease.hold));
        }
        return documents;
    }

    /**
     * Parses a text document definition into a {@link LottieTextDocument}.
     */
    private static LottieTextDocument parseTextDocument(JSONObject json) {
        if (json == null) {
            return null;
        }
        String text = json.optString("t", "");
        // Missing fields default to empty text, font SansSerif and size 12.
        String font = json.optString("f", "SansSerif");
        double size = json.optDouble("s", 12.0);
        JSONArray fillArray = json.optJSONArray("fc");
        // Fill defaults to white, while a missing stroke color stays null.
        Color fillColor = fillArray != null ? toColor(fillArray) : Color.WHITE;
        JSONArray strokeArray = json.optJSONArray("sc");
        Color strokeColor = strokeArray != null ? toColor(strokeArray) : null;
        double strokeWidth = json.optDouble("sw", 0.0);
        double tracking = json.optDouble("tr", 0.0);
        int justification = json.optInt("j", 0);
        LottieTextAlignment alignment;
        // j 1 aligns right, 2 centers, and 0 or any other value aligns left.
        switch (justification) {
            case 1 -> alignment = LottieTextAlignment.RIGHT;
            case 2 -> alignment = LottieTextAlignment.CENTER;
            default -> alignment = LottieTextAlignment.LEFT;
        }
        return new LottieTextDocument(text, font, size, fillColor, strokeColor, strokeWidth, tracking, alignment);
    }

    /**
     * Parses text animators and their range selectors.
     */
    private static List<LottieTextAnimator> parseTextAnimators(JSONArray animatorsArray, double outPoint) {
        List<LottieTextAnimator> animators = new ArrayList<>();
        if (animatorsArray == null) {
            return animators;
        }
        for (int i = 0; i < animatorsArray.length(); i++) {
            JSONObject animatorJson = animatorsArray.getJSONObject(i);
            JSONObject properties = animatorJson.optJSONObject("a");
            JSONArray selectors = animatorJson.optJSONArray("s");
            List<LottieTextRangeSelector> parsedSelectors = parseTextRangeSelectors(selectors, outPoint);
            // Each property is passed as a whole object such as {k: 50}, which
            // parseAnimatableNumber unwraps through its k; missing ones default to opacity and
            // scale 100 and the rest 0.
            AnimatableNumber opacity = parseAnimatableNumber(properties != null ? properties.opt("o") : null, outPoint, 100.0);
            AnimatableNumber scale = parseAnimatableNumber(properties != null ? properties.opt("s") : null, outPoint, 100.0);
            AnimatableNumber rotation = parseAnimatableNumber(properties != null ? properties.opt("r") : null, outPoint, 0.0);
            AnimatableNumber tracking = parseAnimatableNumber(properties != null ? properties.opt("t") : null, outPoint, 0.0);
            // Colors stay null when the animator sets none, since a null default is passed.
            AnimatableColor fillColor = properties != null ? parseAnimatableColor(properties.opt("fc"), outPoint, null) : null;
            AnimatableColor strokeColor = properties != null ? parseAnimatableColor(properties.opt("sc"), outPoint, null) : null;
            AnimatableNumber strokeWidth = parseAnimatableNumber(properties != null ? properties.opt("sw") : null, outPoint, 0.0);
            animators.add(new LottieTextAnimator(parsedSelectors,
                    opacity,
                    scale,
                    rotation,
                    tracking,
                    fillColor,
                    strokeColor,
                    strokeWidth));
        }
        return animators;
    }

    /**
     * Parses text range selectors that control how animation is distributed across glyphs.
     */
    private static List<LottieTextRangeSelector> parseTextRangeSelectors(JSONArray selectors, double outPoint) {
        List<LottieTextRangeSelector> parsed = new ArrayList<>();
        if (selectors == null || selectors.length() == 0) {
            return parsed;
        }
        for (int i = 0; i < selectors.length(); i++) {
            JSONObject selector = selectors.getJSONObject(i);
            // Start, end and offset are passed as whole objects and unwrapped through k,
            // defaulting to 0, 100 and 0.
            AnimatableNumber start = parseAnimatableNumber(selector.opt("s"), outPoint, 0.0);
            AnimatableNumber end = parseAnimatableNumber(selector.opt("e"), outPoint, 100.0);
            AnimatableNumber offset = parseAnimatableNumber(selector.opt("o"), outPoint, 0.0);
            // r 1, or a missing r, means percentage units.
            boolean percentage = selector.optInt("r", 1) == 1;
            double smoothness = selector.optDouble("sm", 0.0);
            // The basis is read from b, falling back to a and then to 1; 2 means words, 3 lines,
            // and anything else characters.
            int basedOnValue = selector.optInt("b", selector.optInt("a", 1));
            LottieTextRangeSelector.BasedOn basedOn;
            switch (basedOnValue) {
                case 2 -> basedOn = LottieTextRangeSelector.BasedOn.WORDS;
                case 3 -> basedOn = LottieTextRangeSelector.BasedOn.LINES;
                default -> basedOn = LottieTextRangeSelector.BasedOn.CHARACTERS;
            }
            int shape = selector.optInt("sh", 1);
            // The amount defaults to 100 when a is missing.
            double amount = selector.optDouble("a", 100.0);
            parsed.add(new LottieTextRangeSelector(start, end, offset, percentage, smoothness, basedOn, shape, amount));
        }
        return parsed;
    }

    /**
     * Maps numeric blend modes from Lottie to custom Java blend modes.
     */
    private static LottieBlendMode parseBlendMode(int blendMode) {
        // Values 1 to 15 map in order; 0 and any other value give NORMAL.
        return switch (blendMode) {
            case 1 -> LottieBlendMode.MULTIPLY;
            case 2 -> LottieBlendMode.SCREEN;
            case 3 -> LottieBlendMode.OVERLAY;
            case 4 -> LottieBlendMode.DARKEN;
            case 5 -> LottieBlendMode.LIGHTEN;
            case 6 -> LottieBlendMode.COLOR_DODGE;
            case 7 -> LottieBlendMode.COLOR_BURN;
            case 8 -> LottieBlendMode.HARD_LIGHT;
            case 9 -> LottieBlendMode.SOFT_LIGHT;
            case 10 -> LottieBlendMode.DIFFERENCE;
            case 11 -> LottieBlendMode.EXCLUSION;
            case 12 -> LottieBlendMode.HUE;
            case 13 -> LottieBlendMode.SATURATION;
            case 14 -> LottieBlendMode.COLOR;
            case 15 -> LottieBlendMode.LUMINOSITY;
            default -> LottieBlendMode.NORMAL;
        };
    }

    /**
     * Parses dash patterns for strokes, including dash length and offset values.
     */
    private static DashData parseDashData(JSONArray dashArray, double outPoint) {
        List<AnimatableNumber> dashes = new ArrayList<>();
        AnimatableNumber offset = null;
        if (dashArray != null) {
            for (int i = 0; i < dashArray.length(); i++) {
                JSONObject dash = dashArray.getJSONObject(i);
                String name = dash.optString("n", "");
                AnimatableNumber value = parseAnimatableNumber(dash.optJSONObject("v") != null ? dash.getJSONObject("v").opt("k") : null, outPoint, 0.0);
                // An o entry sets the offset, the last one winning; d and g entries are appended
                // in document order and other names are ignored. For example d 10, g 5, o 2 gives
                // dashes [10, 5] and offset 2.
                if ("o".equals(name)) {
                    offset = value;
                } else if ("d".equals(name) || "g".equals(name)) {
                    dashes.add(value);
                }
            }
        }
        return new DashData(dashes, offset);
    }

    /**
     * Parses an animatable numeric value (static number, keyframes, or fallback).
     */
    private static AnimatableNumber parseAnimatableNumber(Object k, double outPoint, double defaultValue) {
        // A plain number is a static value.
        if (k instanceof Number) {
            return new AnimatableNumber(((Number) k).doubleValue());
        }
        if (k instanceof JSONArray) {
            JSONArray array = (JSONArray) k;
            // An array whose first element is an object is a keyframe list.
            if (isKeyframed(array)) {
                return new AnimatableNumber(parseNumberKeyframes(array, outPoint));
            }
            // Otherwise a numeric array gives its first element, so [50, 50] becomes 50.
            if (array.length() > 0 && array.get(0) instanceof Number) {
                return new AnimatableNumber(((Number) array.get(0)).doubleValue());
            }
        }
        if (k instanceof JSONObject) {
            JSONObject json = (JSONObject) k;
            // An object wrapping a k, as text animator properties are, is unwrapped and parsed
            // again with the same default.
            if (json.opt("k") != null) {
                return parseAnimatableNumber(json.opt("k"), outPoint, defaultValue);
            }
        }
        // Null, an empty array or anything else gives the default.
        return new AnimatableNumber(defaultValue);
    }

    /**
     * Parses an animatable 2D point (static position, keyframes, or separate x/y animations).
     */
    private static AnimatablePoint parseAnimatablePoint(Object k, double outPoint, Point2D.Double defaultValue) {
        if (k instanceof JSONArray) {
            JSONArray array = (JSONArray) k;
            if (isKeyframed(array)) {
                return new AnimatablePoint(parsePointKeyframes(array, outPoint));
            }
            // A static array needs at least two numbers and uses the first two, so [10, 20, 0]
            // becomes (10, 20); a shorter array gets the default.
            if (array.length() >= 2) {
                return new AnimatablePoint(new Point2D.Double(array.getDouble(0), array.getDouble(1)));
            }
        }
        if (k instanceof JSONObject) {
            JSONObject json = (JSONObject) k;
            Object xObj = json.opt("x");
            Object yObj = json.opt("y");
            // An object with both x and y holds each coordinate as its own number value, each
            // falling back to the matching default coordinate.
            if (xObj != null && yObj != null) {
                AnimatableNumber x = parseAnimatableNumber(xObj, outPoint, defaultValue.getX());
                AnimatableNumber y = parseAnimatableNumber(yObj, outPoint, defaultValue.getY());
                return new AnimatablePoint(x, y);
            }
            if (json.opt("k") != null) {
                return parseAnimatablePoint(json.opt("k"), outPoint, defaultValue);
            }
        }
        // A copy of the default is returned, so the result does not share the caller's instance.
        return new AnimatablePoint((Point2D.Double) defaultValue.clone());
    }

    /**
     * Parses an animatable color (static RGB array or keyframed colors).
     */
    private static AnimatableColor parseAnimatableColor(Object k, double outPoint, Color defaultValue) {
        // With no value and no default the result is null, which text animators pass on as an
        // absent color.
        if (k == null && defaultValue == null) {
            return null;
        }
        if (k instanceof JSONArray) {
            JSONArray array = (JSONArray) k;
            if (isKeyframed(array)) {
                return new AnimatableColor(parseColorKeyframes(array, outPoint));
            }
            // A static color reads the first three values as RGB in 0..1; a fourth, alpha, is
            // ignored and out-of-range values are clamped.
            if (array.length() >= 3) {
                return new AnimatableColor(toColor(array));
            }
        }
        if (k instanceof JSONObject) {
            JSONObject json = (JSONObject) k;
            if (json.opt("k") != null) {
                return parseAnimatableColor(json.opt("k"), outPoint, defaultValue);
            }
        }
        return defaultValue != null ? new AnimatableColor(defaultValue) : null;
    }

    /**
     * Parses an animatable gradient definition from the Lottie gradient data layout.
     */
    private static AnimatableGradient parseAnimatableGradient(JSONObject gradientJson, double outPoint) {
        if (gradientJson == null) {
            return new AnimatableGradient((LottieGradientData) null);
        }
        // p is the number of color stops; with 0 or none every gradient value is null.
        int points = gradientJson.optInt("p", 0);
        Object k = gradientJson.opt("k");
        if (k instanceof JSONArray array) {
            if (isKeyframed(array)) {
                return new AnimatableGradient(parseGradientKeyframes(array, points, outPoint));
            }
            // A static value is the flat stop array itself.
            return new AnimatableGradient(parseGradientValue(array, points));
        }
        // A k that is itself an object wrapping another k is unwrapped one level.
        if (k instanceof JSONObject json) {
            Object nested = json.opt("k");
            if (nested instanceof JSONArray nestedArray) {
                if (isKeyframed(nestedArray)) {
                    return new AnimatableGradient(parseGradientKeyframes(nestedArray, points, outPoint));
                }
                return new AnimatableGradient(parseGradientValue(nestedArray, points));
            }
        }
        return new AnimatableGradient((LottieGradientData) null);
    }

    /**
     * Parses an animatable path (static path or keyframed path data).
     */
    private static AnimatablePath parseAnimatablePath(Object k, double outPoint) {
        // An object is a static path.
        if (k instanceof JSONObject) {
            return new AnimatablePath(PathData.fromJson((JSONObject) k));
        }
        if (k instanceof JSONArray) {
            JSONArray array = (JSONArray) k;
            // An array of keyframe objects gives a keyframed path whose last keyframe ends at the
            // out-point.
            if (isKeyframed(array)) {
                return new AnimatablePath(parsePathKeyframes(array, outPoint));
            }
            if (array.length() > 0 && array.get(0) instanceof JSONObject) {
                return new AnimatablePath(PathData.fromJson((JSONObject) array.get(0)));
            }
        }
        return new AnimatablePath(new PathData(List.of(), List.of(), List.of(), false));
    }

    /**
     * Parses numeric keyframes from a Lottie {@code keyframes} array.
     */
    private static List<Keyframe<Double>> parseNumberKeyframes(JSONArray array, double outPoint) {
        List<Keyframe<Double>> keyframes = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            JSONObject frame = array.getJSONObject(i);
            double startFrame = frame.getDouble("t");
            // Each keyframe ends where the next begins and the last ends at the out-point; for
            // example times 0 and 30 with out-point 60 give spans 0-30 and 30-60.
            double endFrame = (i + 1) < array.length() ? array.getJSONObject(i + 1).getDouble("t") : outPoint;
            double startValue = parseNumberValue(startValueOf(array, i));
            Object endValueObject = frame.opt("e");
            // The end value is e, else the next keyframe's s, else the start value, so a last
            // keyframe without e holds its value. For example s 0 followed by s 100 gives a 0 to
            // 100 span.
            double endValue = endValueObject != null
                    ? parseNumberValue(endValueObject)
                    : (i + 1) < array.length()
                    ? parseNumberValue(array.getJSONObject(i + 1).opt("s"))
                    : startValue;
            // Easing and hold are read per keyframe; see parseKeyframeEase.
            KeyframeEase ease = parseKeyframeEase(frame);
            keyframes.add(new Keyframe<>(
                    startFrame,
                    endFrame,
                    startValue,
                    endValue,
                    ease.inX,
                    ease.inY,
                    ease.outX,
                    ease.outY,
                    ease.hold));
        }
        return keyframes;
    }

    /**
     * Parses point keyframes from a Lottie {@code keyframes} array.
     */
    private static List<Keyframe<Point2D.Double>> parsePointKeyframes(JSONArray array, double outPoint) {
        List<Keyframe<Point2D.Double>> keyframes = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            JSONObject frame = array.getJSONObject(i);
            double startFrame = frame.getDouble("t");
            double endFrame = (i + 1) < array.length() ? array.getJSONObject(i + 1).getDouble("t") : outPoint;
            // Values with fewer than two numbers, or none at all, become (0, 0).
            Point2D.Double startValue = parsePointValue(startValueOf(array, i));
            Object endValueObject = frame.opt("e");
            Point2D.Double endValue = endValueObject != null
                    ? parsePointValue(endValueObject)
                    : (i + 1) < array.length()
                    ? parsePointValue(array.getJSONObject(i + 1).opt("s"))
                    : startValue;
            KeyframeEase ease = parseKeyframeEase(frame);
            keyframes.add(new Keyframe<>(
                    startFrame,
                    endFrame,
                    startValue,
                    endValue,
                    ease.inX,
                    ease.inY,
                    ease.outX,
                    ease.outY,
                    ease.hold));
        }
        return keyframes;
    }

    /**
     * Parses color keyframes from a Lottie {@code keyframes} array.
     */
    private static List<Keyframe<Color>> parseColorKeyframes(JSONArray array, double outPoint) {
        List<Keyframe<Color>> keyframes = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            JSONObject frame = array.getJSONObject(i);
            double startFrame = frame.getDouble("t");
            double endFrame = (i + 1) < array.length() ? array.getJSONObject(i + 1).getDouble("t") : outPoint;
            // Color keyframes must carry an "s" array of at least three values. A keyframe without
            // "s" takes the previous keyframe's "e" array; without either, it throws from the JSON
            // library.
            JSONArray previousEndArray = frame.optJSONArray("s") == null && i > 0 ? array.getJSONObject(i - 1).optJSONArray("e") : null;
            Color startValue = toColor(previousEndArray != null ? previousEndArray : frame.getJSONArray("s"));
            JSONArray endValueArray = frame.optJSONArray("e");
            // Unlike the start value, the end takes the next keyframe's s directly, with no
            // fallback to an earlier e.
            Color endValue = endValueArray != null
                    ? toColor(endValueArray)
                    : (i + 1) < array.length()
                    ? toColor(array.getJSONObject(i + 1).getJSONArray("s"))
                    : startValue;
            KeyframeEase ease = parseKeyframeEase(frame);
            keyframes.add(new Keyframe<>(
                    startFrame,
                    endFrame,
                    startValue,
                    endValue,
                    ease.inX,
                    ease.inY,
                    ease.outX,
                    ease.outY,
                    ease.hold));
        }
        return keyframes;
    }

    /**
     * Parses path keyframes from a Lottie {@code keyframes} array.
     */
    private static List<Keyframe<PathData>> parsePathKeyframes(JSONArray array, double outPoint) {
        List<Keyframe<PathData>> keyframes = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            JSONObject frame = array.getJSONObject(i);
            double startFrame = frame.getDouble("t");
            // A keyframe whose t equals the next keyframe's t, or a last keyframe at the out-point
            // itself, has zero length and is dropped below after its values are parsed.
            double endFrame = (i + 1) < array.length() ? array.getJSONObject(i + 1).getDouble("t") : outPoint;
            PathData startValue = parsePathData(startValueOf(array, i));
            Object endValueObject = frame.opt("e");
            PathData endValue = endValueObject != null
                    ? parsePathData(endValueObject)
                    : (i + 1) < array.length()
                    ? parsePathData(array.getJSONObject(i + 1).opt("s"))
                    : startValue;
            if (startFrame == endFrame) {
                // Skip zero-length keyframes.
                continue;
            }
            KeyframeEase ease = parseKeyframeEase(frame);
            keyframes.add(new Keyframe<>(
                    startFrame,
                    endFrame,
                    startValue,
                    endValue,
                    ease.inX,
                    ease.inY,
                    ease.outX,
                    ease.outY,
                    ease.hold));
        }
        return keyframes;
    }

    /**
     * Parses gradient keyframes from a Lottie {@code keyframes} array.
     */
    private static List<Keyframe<LottieGradientData>> parseGradientKeyframes(JSONArray array, int points, double outPoint) {
        List<Keyframe<LottieGradientData>> keyframes = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            JSONObject frame = array.getJSONObject(i);
            double startFrame = frame.getDouble("t");
            double endFrame = (i + 1) < array.length() ? array.getJSONObject(i + 1).getDouble("t") : outPoint;
            // Unlike other keyframe types, "s" is required here, unless the previous keyframe has
            // an "e" array, which a keyframe without "s" takes.
            JSONArray previousEndArray = frame.optJSONArray("s") == null && i > 0 ? array.getJSONObject(i - 1).optJSONArray("e") : null;
            LottieGradientData startValue = parseGradientValue(previousEndArray != null ? previousEndArray : frame.getJSONArray("s"), points);
            JSONArray endValueArray = frame.optJSONArray("e");
            // Start and end are both parsed with the same stop count p, so they hold equal numbers
            // of stops when their arrays are long enough.
            LottieGradientData endValue = endValueArray != null
                    ? parseGradientValue(endValueArray, points)
                    : (i + 1) < array.length()
                    ? parseGradientValue(array.getJSONObject(i + 1).getJSONArray("s"), points)
                    : startValue;
            KeyframeEase ease = parseKeyframeEase(frame);
            keyframes.add(new Keyframe<>(
                    startFrame,
                    endFrame,
                    startValue,
                    endValue,
                    ease.inX,
                    ease.inY,
                    ease.outX,
                    ease.outY,
                    ease.hold));
        }
        return keyframes;
    }

    /**
     * Returns true when the JSON array contains keyframe objects rather than raw values.
     */
    private static boolean isKeyframed(JSONArray array) {
        // Only the first element is checked: [0, 0] is a static value while [{t: 0, ...}] is
        // keyframed; an empty array is neither.
        return array.length() > 0 && array.get(0) instanceof JSONObject;
    }

    /**
     * Extracts a numeric value from a raw JSON value.
     */
    private static double parseNumberValue(Object value) {
        if (value instanceof Number) {
            return ((Number) value).doubleValue();
        }
        // Older keyframes store numbers as one-element arrays such as [50], so the first element
        // is used; an empty array, null or anything else gives 0.
        if (value instanceof JSONArray) {
            JSONArray array = (JSONArray) value;
            return array.length() > 0 ? array.getDouble(0) : 0.0;
        }
        return 0.0;
    }
    
    /**
     * Extracts a 2D point from a raw JSON value.
     */
    private static Point2D.Double parsePointValue(Object value) {
        if (value instanceof JSONArray) {
            JSONArray array = (JSONArray) value;
            if (array.length() >= 2) {
                return new Point2D.Double(array.getDouble(0), array.getDouble(1));
            }
        }
        return new Point2D.Double();
    }
    
    /**
     * Converts a 3-value array of RGB doubles into a {@link Color}.
     */
    private static Color toColor(JSONArray array) {
        // Only the first three entries are read; each is narrowed to float and clamped, so [1.2,
        // 0.5, -0.1] gives red 1, green 0.5, blue 0 at full alpha.
        double redComponent = array.getDouble(0);
        double greenComponent = array.getDouble(1);
        double blueComponent = array.getDouble(2);
        return new Color(clamp01((float) redComponent), clamp01((float) greenComponent), clamp01((float) blueComponent));
    }
    
    /**
     * Parses a hex color string (with optional leading '#') into a {@link Color}.
     */
    private static Color parseHexColor(String value) {
        if (value == null || value.isEmpty()) {
            // Null or empty input gives the fallback color from Constants.
            return Constants.WHITE_STAR_DARK_GRAY;
        }
        try {
            // One leading # is stripped and the rest read as hexadecimal; for example #FF8000
            // gives 0xFF8000.
            String normalized = value.startsWith("#") ? value.substring(1) : value;
            int rgb = Integer.parseInt(normalized, 16);
            // ORing in 0xFF000000 forces the top byte to full alpha whatever the parsed value
            // holds there.
            return new Color(0xFF000000 | rgb, true);
        } catch (NumberFormatException ex) {
            // Text that is not hexadecimal, an empty digit string as from a lone #, or eight hex
            // digits beyond the int range land here.
            LOGGER.log(Level.WARNING, "Invalid hex color value: " + value, ex);
            return Constants.WHITE_STAR_DARK_GRAY;
        }
    }

    /**
     * Parses gradient data from a flat Lottie gradient value array.
     */
    private static LottieGradientData parseGradientValue(JSONArray array, int points) {
        // A null array or a stop count of 0 or less yields null data.
        if (array == null || points <= 0) {
            return null;
        }
        // Stops are groups of four, position then RGB. The count is the smaller of p and length /
        // 4, so trailing opacity values after the color stops are not read as colors: p 2 with
        // [0,1,0,0, 1,0,0,1, 0,1, 1,1] gives two stops, red at 0 and blue at 1.
        int colorStopCount = Math.min(points, array.length() / 4);
        float[] positions = new float[colorStopCount];
        Color[] colors = new Color[colorStopCount];
        for (int i = 0; i < colorStopCount; i++) {
            int base = i * 4;
            float position = (float) array.getDouble(base);
            float redComponent = (float) array.getDouble(base + 1);
            float greenComponent = (float) array.getDouble(base + 2);
            float blueComponent = (float) array.getDouble(base + 3);
            positions[i] = clamp01(position);
            colors[i] = new Color(clamp01(redComponent), clamp01(greenComponent), clamp01(blueComponent));
        }
        return new LottieGradientData(positions, colors);
    }

    /**
     * Parses raw JSON path data into a {@link PathData} record.
     */
    private static PathData parsePathData(Object value) {
        // An object is one path; an array uses its first object; anything else gives an empty open
        // path.
        if (value instanceof JSONObject) {
            return PathData.fromJson((JSONObject) value);
        }
        if (value instanceof JSONArray) {
            JSONArray array = (JSONArray) value;
            if (array.length() > 0 && array.get(0) instanceof JSONObject) {
                return PathData.fromJson((JSONObject) array.get(0));
            }
        }
        return new PathData(List.of(), List.of(), List.of(), false);
    }

    /**
     * Clamps a floating-point value into the 0..1 range.
     */
    private static float clamp01(float value) {
        // For example 1.5 gives 1 and -0.2 gives 0.
        return Math.max(0f, Math.min(1f, value));
    }

    /**
     * Decides whether a layer should sample keyframes using a global frame time.
     */
    private static boolean shouldUseGlobalFrame(JSONObject layerJson, double startTime) {
        // A layer without a start offset never uses the global frame.
        if (startTime == 0.0) {
            return false;
        }
        double minKeyframe = findMinKeyframeTime(layerJson);
        // True only when the layer holds at least one keyframe and none comes before the start
        // time, allowing 0.0001 of slack. For example st 30 with an earliest keyframe at 30 gives
        // true, and one at 10 gives false.
        return minKeyframe != Double.POSITIVE_INFINITY && minKeyframe >= startTime - 0.0001;
    }

    /**
     * Computes the earliest keyframe time contained in an arbitrary JSON structure.
     */
    private static double findMinKeyframeTime(Object value) {
        if (value instanceof JSONObject json) {
            double minKeyframeTime = Double.POSITIVE_INFINITY;
            // Times are read from any k array of keyframe objects; keyframes without t count as
            // positive infinity and so change nothing.
            if (json.opt("k") instanceof JSONArray array && isKeyframed(array)) {
                for (int i = 0; i < array.length(); i++) {
                    JSONObject frame = array.optJSONObject(i);
                    if (frame != null) {
                        minKeyframeTime = Math.min(minKeyframeTime, frame.optDouble("t", Double.POSITIVE_INFINITY));
                    }
                }
            }
            // Every key is searched as well, k included, so keyframes are visited again through
            // the array branch and nested properties at any depth are reached.
            for (String key : json.keySet()) {
                minKeyframeTime = Math.min(minKeyframeTime, findMinKeyframeTime(json.opt(key)));
            }
            return minKeyframeTime;
        }
        if (value instanceof JSONArray array) {
            double minKeyframeTime = Double.POSITIVE_INFINITY;
            for (int i = 0; i < array.length(); i++) {
                minKeyframeTime = Math.min(minKeyframeTime, findMinKeyframeTime(array.get(i)));
            }
            return minKeyframeTime;
        }
        // Scalars and null hold no keyframes.
        return Double.POSITIVE_INFINITY;
    }

    /**
     * Computes the max keyframe time contained in an arbitrary JSON structure.
     */
    private static double findMaxKeyframeTime(Object value) {
        if (value instanceof JSONObject json) {
            double maxKeyframeTime = Double.NEGATIVE_INFINITY;
            // Mirrors findMinKeyframeTime with max; negative infinity marks that no keyframe was
            // found.
            if (json.opt("k") instanceof JSONArray array && isKeyframed(array)) {
                for (int i = 0; i < array.length(); i++) {
                    JSONObject frame = array.optJSONObject(i);
                    if (frame != null) {
                        maxKeyframeTime = Math.max(maxKeyframeTime, frame.optDouble("t", Double.NEGATIVE_INFINITY));
                    }
                }
            }
            for (String key : json.keySet()) {
                maxKeyframeTime = Math.max(maxKeyframeTime, findMaxKeyframeTime(json.opt(key)));
            }
            return maxKeyframeTime;
        }
        if (value instanceof JSONArray array) {
            double maxKeyframeTime = Double.NEGATIVE_INFINITY;
            for (int i = 0; i < array.length(); i++) {
                maxKeyframeTime = Math.max(maxKeyframeTime, findMaxKeyframeTime(array.get(i)));
            }
            return maxKeyframeTime;
        }
        return Double.NEGATIVE_INFINITY;
    }

    /**
     * Finds the max time where keyframed values actually change, in an arbitrary JSON structure.
     */
    private static double findMaxChangeTime(Object value) {
        if (value instanceof JSONObject json) {
            double maxChangeTime = Double.NEGATIVE_INFINITY;
            if (json.opt("k") instanceof JSONArray array && isKeyframed(array)) {
                // Because array is statically a JSONArray, this calls the keyframe overload below;
                // the key loop then also walks k through this overload, which only descends into
                // the keyframe objects.
                maxChangeTime = Math.max(maxChangeTime, findMaxChangeTime(array));
            }
            for (String key : json.keySet()) {
                maxChangeTime = Math.max(maxChangeTime, findMaxChangeTime(json.opt(key)));
            }
            return maxChangeTime;
        }
        if (value instanceof JSONArray array) {
            double maxChangeTime = Double.NEGATIVE_INFINITY;
            for (int i = 0; i < array.length(); i++) {
                // A plain array, such as a layer or shape list, is searched element by element.
                maxChangeTime = Math.max(maxChangeTime, findMaxChangeTime(array.get(i)));
            }
            return maxChangeTime;
        }
        return Double.NEGATIVE_INFINITY;
    }

    /**
     * Finds the time at which a keyframed array's last change of value ends.
     */
    private static double findMaxChangeTime(JSONArray keyframes) {
        Object previousValue = null;
        double lastChangeTime = Double.NEGATIVE_INFINITY;
        // For example keyframes t 0 s [0] e [100], t 30 s [100] e [100] and t 60 s [100] give 30:
        // the first changes until the second's time, and the rest neither change nor differ from
        // the value before them.
        for (int i = 0; i < keyframes.length(); i++) {
            JSONObject frame = keyframes.optJSONObject(i);
            if (frame == null) {
                continue;
            }
            double time = frame.optDouble("t", Double.NEGATIVE_INFINITY);
            Object startValueRaw = frame.opt("s");
            // Keyframes without s, such as an older trailing keyframe carrying only t, are passed
            // over and leave previousValue unchanged.
            if (startValueRaw == null) {
                continue;
            }
            Object endValueRaw = resolveEndValue(keyframes, i, frame, startValueRaw);
            Object startValue = normalizeKeyframeValue(startValueRaw);
            Object endValue = normalizeKeyframeValue(endValueRaw);
            if (previousValue != null && !Objects.equals(startValue, previousValue)) {
                // The start value changed relative to the prior keyframe, so this is a meaningful key.
                lastChangeTime = time;
            }
            if (!Objects.equals(startValue, endValue)) {
                // The keyframe itself changes over time, until the next keyframe's time; the last
                // keyframe changes until the out-point, so nothing after it is idle.
                JSONObject nextFrame = keyframes.optJSONObject(i + 1);
                lastChangeTime = nextFrame != null ? nextFrame.optDouble("t", time) : Double.POSITIVE_INFINITY;
            }
            // The next keyframe's start is compared against this keyframe's end value.
            previousValue = endValue != null ? endValue : startValue;
        }
        return lastChangeTime;
    }

    /**
     * Resolves the end value for a keyframe, falling back to the next start value or current start.
     */
    private static Object resolveEndValue(JSONArray keyframes, int index, JSONObject frame, Object startValueRaw) {
        // Mirrors the end-value rule of the keyframe parsers on raw JSON: e, else the next
        // keyframe's s, else the start.
        Object endValueRaw = frame.opt("e");
        if (endValueRaw != null) {
            return endValueRaw;
        }
        if (index + 1 < keyframes.length()) {
            JSONObject nextFrame = keyframes.optJSONObject(index + 1);
            if (nextFrame != null) {
                endValueRaw = nextFrame.opt("s");
                if (endValueRaw != null) {
                    return endValueRaw;
                }
            }
        }
        return startValueRaw;
    }

    /**
     * Normalizes keyframe values so comparison ignores JSON key ordering.
     */
    private static Object normalizeKeyframeValue(Object value) {
        if (value instanceof JSONObject json) {
            // A TreeMap sorts keys, so {x 1, y 2} and {y 2, x 1} compare equal; arrays become
            // lists compared element by element, and scalars stay as they are.
            Map<String, Object> normalized = new TreeMap<>();
            for (String key : json.keySet()) {
                normalized.put(key, normalizeKeyframeValue(json.opt(key)));
            }
            return normalized;
        }
        if (value instanceof JSONArray array) {
            List<Object> normalized = new ArrayList<>(array.length());
            for (int i = 0; i < array.length(); i++) {
                normalized.add(normalizeKeyframeValue(array.get(i)));
            }
            return normalized;
        }
        return value;
    }

    /**
     * Parses easing configuration for a keyframe, including hold behavior.
     */
    private static KeyframeEase parseKeyframeEase(JSONObject frame) {
        // Only h equal to 1 marks a hold keyframe.
        boolean hold = frame.optInt("h", 0) == 1;
        JSONObject inEase = frame.optJSONObject("i");
        JSONObject outEase = frame.optJSONObject("o");
        // These defaults, out (0, 0) and in (1, 1), match linear cubic Bézier easing and apply
        // when i or o is missing.
        double inX = 1.0;
        double inY = 1.0;
        double outX = 0.0;
        double outY = 0.0;
        if (inEase != null) {
            inX = parseEaseComponent(inEase.opt("x"), 1.0);
            inY = parseEaseComponent(inEase.opt("y"), 1.0);
        }
        if (outEase != null) {
            outX = parseEaseComponent(outEase.opt("x"), 0.0);
            outY = parseEaseComponent(outEase.opt("y"), 0.0);
        }
        return new KeyframeEase(inX, inY, outX, outY, hold);
    }

    /**
     * Extracts a single easing component, handling array or scalar formats.
     */
    private static double parseEaseComponent(Object value, double fallback) {
        // Easing for multi-dimensional values may come as one array per axis, such as x [0.33,
        // 0.5]; only the first entry is read, so every axis shares one curve. A scalar is used as
        // is, and anything else gives the fallback.
        if (value instanceof Number) {
            return ((Number) value).doubleValue();
        }
        if (value instanceof JSONArray) {
            JSONArray array = (JSONArray) value;
            if (array.length() > 0) {
                return array.optDouble(0, fallback);
            }
        }
        return fallback;
    }

    /**
     * Carries the four easing coordinates and the hold flag from parseKeyframeEase into each
     * Keyframe constructor.
     */
    private record KeyframeEase(double inX, double inY, double outX, double outY, boolean hold) {
    }

    /**
     * Parsed dash definitions for stroke styles, including dash lengths and offset.
     */
    private record DashData(List<AnimatableNumber> dashes, AnimatableNumber offset) {
    }
}
