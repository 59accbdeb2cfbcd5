/*
 * Holds one shared in-memory catalogue parsed from a JSON asset, indexed by object id, by type id
 * and by type name. loadObjects must run before any lookup finds data. Search code walks
 * getObjects and ranks entries with findAliasIndex. The renderer's current mode and map select the
 * visible types through each type's shownIn list. getObjectInfo and the photo, flag, wiki and
 * constellation getters read fields of one object's raw JSON by id.
 */
package com.sybevia.earth101;

import android.graphics.Color;
import android.util.Pair;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Scanner;
import java.util.Set;

/**
 * The objects of the globe and the sky, read from assets/objects.json by loadObjects: their types
 * (with the modes and maps that show each type), names and aliases for search, and what the info
 * window and the photo viewer show of each object.
 */
final class ObjectsDB {

    /**
     * One object as the search list sees it. The name comes first in names, the aliases follow.
     */
    static final class ObjectEntry {
        final int id;
        final int typeId;
        private final List<String> names;
        private final JSONObject data;

        ObjectEntry(JSONObject data, int typeId) {
            // optInt yields 0 for an object without an id, so every such object shares key 0 in
            // objectsById.
            this.id = data.optInt("id");
            this.typeId = typeId;
            this.data = data;
            // strings always returns a new, mutable list, empty when there is no aliases array, so
            // the name can be inserted in front of the aliases.
            names = strings(data.optJSONArray("aliases"));
            names.add(0, data.optString("name"));
        }

        String currentName() {
            return names.get(0);
        }

        /**
         * Case-insensitive. Returns 0 when the name or an alias starts with the query, else the
         * smallest index at which it occurs inside one, and -1 when none contains it.
         */
        int findAliasIndex(String query) {
            // Locale.ROOT keeps case folding the same whatever the device language.
            String lowerQuery = query.toLowerCase(Locale.ROOT);
            int best = -1;
            for (String name : names) {
                int index = name.toLowerCase(Locale.ROOT).indexOf(lowerQuery);
                // Example: the query "land" against the names "Iceland" and "Land of Fire" gives
                // indexes 3 and 0, so the result is 0 whatever the order of names. An empty query
                // gives 0 for every entry.
                if (index >= 0 && (best < 0 || index < best)) best = index;
            }
            return best;
        }
    }

    /**
     * What SelectedObjectInfo.setObjectInfo copies. Positions are equatorial: latitude and
     * longitude on the globe, declination and right ascension in the sky.
     */
    static final class ObjectInfo {
        public int typeId;
        public String name;
        public String infoText;
        public float latitude;
        public float longitude;
        public float altitude;
        public String icon;
        public String tabImageName;
        public float starRadius;
        public int starColor;
    }

    /**
     * Created eagerly with empty collections, so getObjects returns an empty list until
     * loadObjects succeeds.
     */
    private static final ObjectsDB instance = new ObjectsDB();

    /**
     * These four are replaced by new objects, never mutated, so a list already returned by
     * getObjects keeps its old contents after a reload.
     */
    private List<ObjectEntry> objects = new ArrayList<>();
    private Map<Integer, ObjectEntry> objectsById = new HashMap<>();
    private Map<Integer, JSONObject> types = new HashMap<>();
    private Map<String, Integer> typeIds = new HashMap<>();

    static ObjectsDB getInstance() {
        return instance;
    }

    private static List<String> strings(JSONArray array) {
        List<String> result = new ArrayList<>();
        // A null array, from optJSONArray on a missing key, ends the loop at once and yields an
        // empty list.
        for (int i = 0; array != null && i < array.length(); i++) {
            result.add(array.optString(i));
        }
        return result;
    }

    /**
     * Replaces the loaded objects with the contents of assets/objects.json.
     */
    void loadObjects() {
        try {
            InputStream in = EarthApplication.getAppContext().getAssets().open("objects.json");
            // The \A delimiter makes next() return the whole stream as one token. An empty file
            // makes next throw, which the catch below handles.
            JSONObject root = new JSONObject(new Scanner(in, "UTF-8").useDelimiter("\\A").next());
            in.close();
            Map<Integer, JSONObject> newTypes = new HashMap<>();
            Map<String, Integer> newTypeIds = new HashMap<>();
            JSONArray typeArray = root.getJSONArray("types");
            for (int i = 0; i < typeArray.length(); i++) {
                JSONObject type = typeArray.getJSONObject(i);
                newTypes.put(type.getInt("id"), type);
                // Two types with the same name leave the later type's id in newTypeIds.
                newTypeIds.put(type.getString("name"), type.getInt("id"));
            }
            List<ObjectEntry> newObjects = new ArrayList<>();
            Map<Integer, ObjectEntry> newObjectsById = new HashMap<>();
            JSONArray objectArray = root.getJSONArray("objects");
            for (int i = 0; i < objectArray.length(); i++) {
                JSONObject data = objectArray.getJSONObject(i);
                // A type name missing from the types array makes get return null, and unboxing it
                // into the int parameter throws, so one such object ends the whole load.
                ObjectEntry entry = new ObjectEntry(data, newTypeIds.get(data.getString("type")));
                newObjects.add(entry);
                // A repeated id replaces the earlier entry in the map, while both stay in
                // newObjects.
                newObjectsById.put(entry.id, entry);
            }
            // The fields are swapped only after both arrays have parsed, so any exception above
            // leaves the earlier data in place.
            types = newTypes;
            typeIds = newTypeIds;
            objects = newObjects;
            objectsById = newObjectsById;
        } catch (Exception ex) {
            // Failures are only printed: callers get no signal and keep whatever was loaded
            // before.
            ex.printStackTrace();
        }
    }

    /**
     * Every object in file order, whatever the mode.
     */
    List<ObjectEntry> getObjects() {
        return objects;
    }

    /**
     * The types shown by the renderer's current mode and map.
     */
    Set<Integer> getCurrentTypes() {
        // Reads the mode and map at each call, so the result follows mode changes.
        AppThread app = AppThread.getInstance();
        return getAllowedTypes(app.getCurrentModeID(), app.getCurrentMapID());
    }

    /**
     * A new set on each call: the types whose "shownIn" list names the mode, or the mode and map
     * as "mode/map".
     */
    Set<Integer> getAllowedTypes(String modeId, String mapId) {
        Set<Integer> allowed = new HashSet<>();
        for (Map.Entry<Integer, JSONObject> type : types.entrySet()) {
            List<String> shownIn = strings(type.getValue().optJSONArray("shownIn"));
            // Example: a type with shownIn ["earth/political"] is allowed for mode "earth" with
            // map "political" but not with map "physical", while listing just "earth" allows every
            // map. A type without shownIn is never allowed.
            if (shownIn.contains(modeId) || shownIn.contains(modeId + "/" + mapId)) allowed.add(type.getKey());
        }
        return allowed;
    }

    /**
     * -1 for a type name the data does not have.
     */
    int getTypeID(String typeName) {
        Integer id = typeIds.get(typeName);
        return id == null ? -1 : id;
    }

    int getColorForObjectType(int typeId) {
        // Color.parseColor accepts forms such as "#RRGGBB" and throws IllegalArgumentException for
        // an empty or unknown string.
        return Color.parseColor(types.get(typeId).optString("color"));
    }

    /**
     * The file under assets/Tabs/ that stands for the object's type.
     */
    String getTabImageNameForObject(int objectId, int typeId) {
        // objectId is not read, so all objects of a type share the type's tab.
        return types.get(typeId).optString("tab");
    }

    /**
     * nameOnly callers read just the name; the rest costs nothing here, so it is always filled.
     */
    ObjectInfo getObjectInfo(int objectId, boolean nameOnly) {
        // The id must be one loaded by loadObjects.
        ObjectEntry entry = objectsById.get(objectId);
        ObjectInfo info = new ObjectInfo();
        info.typeId = entry.typeId;
        info.name = entry.currentName();
        // Missing "info", "lat", "lon" or "alt" give an empty string or 0 rather than an error.
        info.infoText = entry.data.optString("info");
        info.latitude = (float) entry.data.optDouble("lat", 0);
        info.longitude = (float) entry.data.optDouble("lon", 0);
        info.altitude = (float) entry.data.optDouble("alt", 0);
        info.tabImageName = getTabImageNameForObject(objectId, entry.typeId);
        // The icon is the type's tab name, not a per-object image.
        info.icon = info.tabImageName;
        info.starRadius = (float) entry.data.optDouble("starRadius", 0);
        // Objects without starColor get white.
        info.starColor = Color.parseColor(entry.data.optString("starColor", "#FFFFFF"));
        return info;
    }

    String getObjectWikiID(int objectId) {
        // An empty string when the object has no "wiki" key.
        return objectsById.get(objectId).data.optString("wiki");
    }

    /**
     * Base names of the object's photos (no extension); empty when it has none.
     */
    String[] getPhotos(int objectId) {
        return strings(objectsById.get(objectId).data.optJSONArray("photos")).toArray(new String[0]);
    }

    /**
     * Base names of the flag and the coat of arms; an empty name means the object has none.
     */
    Pair<String, String> getFlagAndCoatOfArms(int objectId) {
        JSONObject data = objectsById.get(objectId).data;
        return new Pair<>(data.optString("flag"), data.optString("coat"));
    }

    /**
     * Base name of the constellation's symbol image; empty for other objects.
     */
    String getConstellationImage(int objectId) {
        return objectsById.get(objectId).data.optString("constellationImage");
    }
}
