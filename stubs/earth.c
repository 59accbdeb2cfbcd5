/*
 * Stand-in for libearth, the native renderer that AppThread loads over JNI. It draws nothing.
 * It implements every native method of AppThread: it keeps the state the Java side sets and
 * reads back (mode, map, overlays, lighting, quality, scale, camera lock, wallpaper mode,
 * location, selected object, camera state, compass), keeps a log of the calls it gets
 * ("setModeNative World Wonders Physical"; getOgreLogEntries returns it, newest last; per-frame
 * calls, sensor events and getters are not logged), and calls back what the renderer calls on
 * its own: earthLoaded once a surface and the asset manager were handed over, showInfo for an
 * object it is sent to, toggleControls for a tap with nothing to pick.
 */
#include <jni.h>
#include <pthread.h>
#include <stdarg.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <time.h>

#define NATIVE(ret, name, ...) \
    JNIEXPORT ret JNICALL Java_com_sybevia_earth101_AppThread_##name(JNIEnv *env, jobject thiz, ##__VA_ARGS__)
#define TF(b) ((b) ? "true" : "false")
#define LOG_SIZE 256
#define LINE_SIZE 256

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static char logLines[LOG_SIZE][LINE_SIZE];
static int logCount; /* entries written since createEarth; the ring keeps the last LOG_SIZE */

static struct {
    int initialized, selected, cameraLock, wallpaper, locationSet, phoneCamera;
    int captions, clouds, weather, currents, timeZones, grid, highlighting, airplanes, ships;
    int planetNames, starNames, conNames, skyGrid, constellations, conType, conImages, conBoundaries;
    int lighting, scattering, textureHQ, sunHQ, spaceHQ, lensFlares, celsius;
    float scale, magnitude, fontScale, rotationSpeed, parallax, planetsScale, longitude, latitude, compass;
    char mode[64], map[64], camera[512];
} st;

static void logCall(const char *fmt, ...) {
    va_list args;
    pthread_mutex_lock(&lock);
    char *line = logLines[logCount % LOG_SIZE];
    va_start(args, fmt);
    int n = vsnprintf(line, LINE_SIZE, fmt, args);
    va_end(args);
    if (n >= LINE_SIZE) { /* cut at a character boundary, so the line stays modified UTF-8 */
        n = LINE_SIZE - 1;
        while (n > 0 && (line[n - 1] & 0xC0) == 0x80) n--;
        if (n > 0 && (line[n - 1] & 0x80)) n--;
        line[n] = 0;
    }
    logCount++;
    pthread_mutex_unlock(&lock);
}

static const char *str(JNIEnv *env, jstring s, char *buf, size_t size) {
    buf[0] = 0;
    if (s) {
        const char *chars = (*env)->GetStringUTFChars(env, s, NULL);
        if (chars) {
            snprintf(buf, size, "%s", chars);
            (*env)->ReleaseStringUTFChars(env, s, chars);
        }
    }
    return buf;
}

static void setString(char *dst, size_t size, const char *src) {
    pthread_mutex_lock(&lock);
    snprintf(dst, size, "%s", src);
    pthread_mutex_unlock(&lock);
}

static jstring getString(JNIEnv *env, const char *src) {
    pthread_mutex_lock(&lock);
    jstring s = (*env)->NewStringUTF(env, src);
    pthread_mutex_unlock(&lock);
    return s;
}

static void callVoid(JNIEnv *env, jobject thiz, const char *name) {
    jmethodID m = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, thiz), name, "()V");
    if (m) (*env)->CallVoidMethod(env, thiz, m);
}

/* Reads a start value from AppThread's static getStartupModeID / getStartupMapID. */
static jstring startup(JNIEnv *env, jobject thiz, const char *name) {
    jclass cls = (*env)->GetObjectClass(env, thiz);
    jmethodID m = (*env)->GetStaticMethodID(env, cls, name, "()Ljava/lang/String;");
    return m ? (jstring)(*env)->CallStaticObjectMethod(env, cls, m) : NULL;
}

/* The renderer shows one picked object: showInfo(new SelectedObjectInfo[] {new SelectedObjectInfo(id)}, 0, false). */
static void showInfo(JNIEnv *env, jobject thiz, jint id) {
    jclass cls = (*env)->FindClass(env, "com/sybevia/earth101/SelectedObjectInfo");
    if (!cls) return;
    jmethodID ctor = (*env)->GetMethodID(env, cls, "<init>", "(I)V");
    jobject info = ctor ? (*env)->NewObject(env, cls, ctor, id) : NULL;
    jobjectArray infos = info ? (*env)->NewObjectArray(env, 1, cls, info) : NULL;
    if (!infos) return;
    jmethodID m = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, thiz), "showInfo",
                                      "([Lcom/sybevia/earth101/SelectedObjectInfo;IZ)V");
    if (m) (*env)->CallVoidMethod(env, thiz, m, infos, 0, JNI_FALSE);
}

static int validCameraState(const char *s) {
    char *end;
    for (int i = 0; i < 16; i++) {
        if (i > 0 && *s != ' ') return 0;
        strtof(s, &end);
        if (end == s) return 0;
        s = end;
    }
    return *s == 0;
}

#define SET_FLAG(name, field) \
    NATIVE(void, name, jboolean on) { st.field = on; logCall(#name " %s", TF(on)); }
#define SET_FLAG2(name, field) \
    NATIVE(void, name, jboolean on, jboolean immediate) { st.field = on; logCall(#name " %s %s", TF(on), TF(immediate)); }
#define SET_FLOAT(name, field) \
    NATIVE(void, name, jfloat value) { st.field = value; logCall(#name " %g", value); }
#define GET(ret, name, value) \
    NATIVE(ret, name) { return value; }
#define ACTION(name) \
    NATIVE(void, name) { logCall(#name); }

NATIVE(void, createEarth) {
    pthread_mutex_lock(&lock);
    memset(&st, 0, sizeof st);
    st.selected = -1;
    st.scale = 0.5f;
    logCount = 0;
    pthread_mutex_unlock(&lock);
    logCall("createEarth");
}

NATIVE(void, setSurfaceNative, jobject surface, jobject assets, jfloat scale) {
    logCall("setSurfaceNative %s %g", surface ? "surface" : "null", scale);
    if (!surface || !assets || st.initialized) return;
    char buf[64];
    jstring mode = startup(env, thiz, "getStartupModeID");
    if ((*env)->ExceptionCheck(env)) return;
    jstring map = startup(env, thiz, "getStartupMapID");
    if ((*env)->ExceptionCheck(env)) return;
    setString(st.mode, sizeof st.mode, str(env, mode, buf, sizeof buf));
    setString(st.map, sizeof st.map, str(env, map, buf, sizeof buf));
    st.initialized = 1;
    logCall("earthLoaded %s %s", st.mode, st.map);
    callVoid(env, thiz, "earthLoaded");
}

GET(jboolean, earthInitialized, st.initialized)

NATIVE(void, addResourceLocationNative, jstring path) {
    char buf[LINE_SIZE];
    logCall("addResourceLocationNative %s", str(env, path, buf, sizeof buf));
}

NATIVE(void, renderOneFrame) {}
NATIVE(void, handleEvents) {}

NATIVE(void, moveNative, jfloat dx, jfloat dy) { logCall("moveNative %g %g", dx, dy); }

NATIVE(void, rotateNative, jfloat dxPercent, jfloat dyPercent, jfloat degrees) {
    st.compass = st.compass + degrees;
    while (st.compass >= 360) st.compass -= 360;
    while (st.compass < 0) st.compass += 360;
    logCall("rotateNative %g %g %g", dxPercent, dyPercent, degrees);
}

/* Pinch: scales the zoom level (0 far .. 1 near) by a factor. */
NATIVE(void, scaleNative, jfloat factor) {
    float s = st.scale * factor;
    st.scale = s < 0 ? 0 : (s > 1 ? 1 : s);
    logCall("scaleNative %g", factor);
}

SET_FLOAT(setScaleNative, scale)
SET_FLAG(setUsePhoneCameraSettings, phoneCamera)
SET_FLOAT(setRotationSpeed, rotationSpeed)
SET_FLOAT(setParallaxStrength, parallax)

NATIVE(void, goToObject, jint id, jboolean immediate, jboolean atSurface) {
    logCall("goToObject %d %s %s", id, TF(immediate), TF(atSurface));
    showInfo(env, thiz, id);
}

NATIVE(void, showInfoForObject, jint id, jboolean goTo) {
    logCall("showInfoForObject %d %s", id, TF(goTo));
    showInfo(env, thiz, id);
}

NATIVE(void, accelerometerEventNative, jfloatArray r, jfloatArray orientation, jfloat timeOffset) {}
NATIVE(void, gyroscopeEventNative, jfloat roll, jfloat pitch, jfloat yaw, jfloat timeOffset) {}

SET_FLOAT(setFontScale, fontScale)
SET_FLAG(setUseCelsius, celsius)
SET_FLAG(setTextureQuality, textureHQ)
SET_FLAG(setHighQualitySunEnabled, sunHQ)
SET_FLAG2(setHighQualitySpaceEnabled, spaceHQ)
SET_FLAG(setLensFlaresEnabled, lensFlares)

NATIVE(void, setLighting, jboolean enabled, jboolean scattering) {
    st.lighting = enabled;
    st.scattering = scattering;
    logCall("setLighting %s %s", TF(enabled), TF(scattering));
}

NATIVE(void, setDisputedTerritoryVariant, jstring territory, jint variant) {
    char buf[64];
    logCall("setDisputedTerritoryVariant %s %d", str(env, territory, buf, sizeof buf), variant);
}

NATIVE(void, setModeNative, jstring mode, jstring map) {
    char buf[64];
    setString(st.mode, sizeof st.mode, str(env, mode, buf, sizeof buf));
    setString(st.map, sizeof st.map, str(env, map, buf, sizeof buf));
    logCall("setModeNative %s %s", st.mode, st.map);
}

NATIVE(void, setMapNative, jstring map) {
    char buf[64];
    setString(st.map, sizeof st.map, str(env, map, buf, sizeof buf));
    logCall("setMapNative %s", st.map);
}

SET_FLAG2(setCameraLockEnabled, cameraLock)
GET(jboolean, isCameraLockEnabled, st.cameraLock)
SET_FLAG(setWallpaperModeEnabledNative, wallpaper)

NATIVE(void, showSearchMarker, jfloat latitude, jfloat longitude, jfloat distance) {
    logCall("showSearchMarker %g %g %g", latitude, longitude, distance);
}

NATIVE(void, movePointerToObject, jfloat latitude, jfloat longitude, jfloat altitude, jstring icon, jboolean popup) {
    char buf[128];
    logCall("movePointerToObject %g %g %g %s %s", latitude, longitude, altitude, str(env, icon, buf, sizeof buf), TF(popup));
}

/* Before the first initialization the start values stand for the current ones. */
NATIVE(jstring, getCurrentModeID) {
    return st.initialized ? getString(env, st.mode) : startup(env, thiz, "getStartupModeID");
}

NATIVE(jstring, getCurrentMapID) {
    return st.initialized ? getString(env, st.map) : startup(env, thiz, "getStartupMapID");
}

SET_FLAG(setCaptionsEnabled, captions)
SET_FLAG(setCloudsEnabled, clouds)
SET_FLAG(setWeatherEnabled, weather)
SET_FLAG(setCurrentsEnabled, currents)
SET_FLAG2(setTimeZonesEnabled, timeZones)
SET_FLAG2(setEarthGridEnabled, grid)
SET_FLAG2(setHighlightingEnabledNative, highlighting)
SET_FLAG(setAirplanesEnabled, airplanes)
SET_FLAG(setShipsEnabled, ships)

NATIVE(void, setPlanetsScale, jfloat planetsSize, jfloat realPlanetsSize, jboolean immediate) {
    st.planetsScale = planetsSize;
    logCall("setPlanetsScale %g %g %s", planetsSize, realPlanetsSize, TF(immediate));
}

NATIVE(void, setCurrentSelectedObjectIDNative, jint id) {
    st.selected = id;
    logCall("setCurrentSelectedObjectIDNative %d", id);
}

NATIVE(void, updateInfoWindowCoords, jfloat x, jfloat y) { logCall("updateInfoWindowCoords %g %g", x, y); }

NATIVE(void, setLocationNative, jfloat longitude, jfloat latitude) {
    st.longitude = longitude;
    st.latitude = latitude;
    st.locationSet = 1;
    logCall("setLocationNative %g %g", longitude, latitude);
}

SET_FLOAT(setMagnitudeNative, magnitude)

NATIVE(void, showMarkerNative, jfloat duration) { logCall("showMarkerNative %g", duration); }
ACTION(showOnMapNative)
ACTION(goToCurrentLocationNative)

NATIVE(void, setSkyMapCaptionsEnabled, jboolean planets, jboolean stars, jboolean constellations) {
    st.planetNames = planets;
    st.starNames = stars;
    st.conNames = constellations;
    logCall("setSkyMapCaptionsEnabled %s %s %s", TF(planets), TF(stars), TF(constellations));
}

SET_FLAG2(setStarrySkyGridEnabled, skyGrid)

NATIVE(void, setConstellationsEnabled, jboolean enabled, jint type) {
    st.constellations = enabled;
    st.conType = type;
    logCall("setConstellationsEnabled %s %d", TF(enabled), type);
}

SET_FLAG(setConstellationImagesEnabled, conImages)
SET_FLAG(setConstellationBoundariesEnabled, conBoundaries)

/* Nothing is ever under the finger here, so a tap toggles the controls. */
NATIVE(void, handleTapNative, jint x, jint y) {
    logCall("handleTapNative %d %d", x, y);
    callVoid(env, thiz, "toggleControls");
}

NATIVE(void, handleDoubleTapNative, jint x, jint y) { logCall("handleDoubleTapNative %d %d", x, y); }

NATIVE(jfloat, getParameterValue, jstring parameterID, jfloat defaultValue) { return defaultValue; }

NATIVE(jobjectArray, getOgreLogEntries) {
    jobjectArray entries = NULL;
    pthread_mutex_lock(&lock);
    int count = logCount < LOG_SIZE ? logCount : LOG_SIZE;
    jclass cls = (*env)->FindClass(env, "java/lang/String");
    if (cls) entries = (*env)->NewObjectArray(env, count, cls, NULL);
    for (int i = 0; entries && i < count; i++) {
        jstring line = (*env)->NewStringUTF(env, logLines[(logCount - count + i) % LOG_SIZE]);
        if (!line) { entries = NULL; break; }
        (*env)->SetObjectArrayElement(env, entries, i, line);
        (*env)->DeleteLocalRef(env, line);
    }
    pthread_mutex_unlock(&lock);
    return entries;
}

/* A picture of one colour (dark blue, opaque ARGB). */
NATIVE(jintArray, takePictureBitmap, jint pictureType, jint width, jint height) {
    logCall("takePictureBitmap %d %d %d", pictureType, width, height);
    if (width <= 0 || height <= 0) return NULL;
    jintArray pixels = (*env)->NewIntArray(env, width * height);
    jint *p = pixels ? (*env)->GetIntArrayElements(env, pixels, NULL) : NULL;
    if (!p) return NULL;
    for (jint i = 0; i < width * height; i++) p[i] = (jint)0xFF1E3A5Fu;
    (*env)->ReleaseIntArrayElements(env, pixels, p, 0);
    return pixels;
}

NATIVE(void, compassClickedNative) {
    st.compass = 0;
    logCall("compassClickedNative");
}

GET(jboolean, isCompassEnabled, JNI_TRUE)

NATIVE(void, setScreenSize, jfloat width, jfloat height) { logCall("setScreenSize %g %g", width, height); }

NATIVE(void, setScreenInsets, jfloat left, jfloat top, jfloat right, jfloat bottom) {
    logCall("setScreenInsets %g %g %g %g", left, top, right, bottom);
}

/* Every object whose type is asked for counts as near: ObjectsDB.getInstance().getObjects(), by id and typeId. */
NATIVE(jintArray, findNearbyObjectsNative, jint radius, jintArray objectTypes) {
    jclass db = (*env)->FindClass(env, "com/sybevia/earth101/ObjectsDB");
    jclass entry = db ? (*env)->FindClass(env, "com/sybevia/earth101/ObjectsDB$ObjectEntry") : NULL;
    jclass list = entry ? (*env)->FindClass(env, "java/util/List") : NULL;
    if (!list) return NULL;
    jobject instance = (*env)->CallStaticObjectMethod(env, db,
        (*env)->GetStaticMethodID(env, db, "getInstance", "()Lcom/sybevia/earth101/ObjectsDB;"));
    jobject objects = (*env)->CallObjectMethod(env, instance, (*env)->GetMethodID(env, db, "getObjects", "()Ljava/util/List;"));
    jint count = (*env)->CallIntMethod(env, objects, (*env)->GetMethodID(env, list, "size", "()I"));
    jmethodID get = (*env)->GetMethodID(env, list, "get", "(I)Ljava/lang/Object;");
    jfieldID idField = (*env)->GetFieldID(env, entry, "id", "I");
    jfieldID typeField = (*env)->GetFieldID(env, entry, "typeId", "I");
    jsize typeCount = (*env)->GetArrayLength(env, objectTypes);
    jint *types = (*env)->GetIntArrayElements(env, objectTypes, NULL);
    jint *found = malloc(sizeof(jint) * (count + 1));
    jint n = 0;
    for (jint i = 0; types && found && i < count; i++) {
        jobject object = (*env)->CallObjectMethod(env, objects, get, i);
        jint type = (*env)->GetIntField(env, object, typeField);
        for (jsize j = 0; j < typeCount; j++) {
            if (types[j] == type) { found[n++] = (*env)->GetIntField(env, object, idField); break; }
        }
        (*env)->DeleteLocalRef(env, object);
    }
    if (types) (*env)->ReleaseIntArrayElements(env, objectTypes, types, JNI_ABORT);
    jintArray ids = (*env)->NewIntArray(env, n);
    if (ids && n > 0) (*env)->SetIntArrayRegion(env, ids, 0, n, found);
    free(found);
    return ids;
}

/* The renderer's clock: day of the year and the time of day, UTC. */
NATIVE(jobject, getTime) {
    time_t now = time(NULL);
    struct tm t;
    gmtime_r(&now, &t);
    jclass cls = (*env)->FindClass(env, "com/sybevia/earth101/AppThread$Time");
    jmethodID ctor = cls ? (*env)->GetMethodID(env, cls, "<init>", "(FFFF)V") : NULL;
    return ctor ? (*env)->NewObject(env, cls, ctor, (jfloat)t.tm_yday, (jfloat)t.tm_hour,
                                    (jfloat)t.tm_min, (jfloat)t.tm_sec) : NULL;
}

NATIVE(jstring, getCameraState) { return getString(env, st.camera); }

NATIVE(jboolean, restoreCameraStateNative, jstring state) {
    char buf[sizeof st.camera];
    const char *chars = state ? (*env)->GetStringUTFChars(env, state, NULL) : NULL;
    int ok = chars && strlen(chars) < sizeof buf && validCameraState(chars);
    snprintf(buf, sizeof buf, "%s", ok ? chars : "");
    if (chars) (*env)->ReleaseStringUTFChars(env, state, chars);
    if (ok) setString(st.camera, sizeof st.camera, buf);
    logCall("restoreCameraStateNative %s", TF(ok));
    return ok;
}

GET(jboolean, isLocationSet, st.locationSet)
GET(jfloat, getCompassArrowAngle, st.compass)
GET(jboolean, isAirplanesEnabled, st.airplanes)
GET(jboolean, isShipsEnabled, st.ships)
GET(jboolean, isCurrentsEnabled, st.currents)
GET(jboolean, isEarthGridEnabled, st.grid)

NATIVE(jobject, getExcludedObjectsNative) {
    jclass cls = (*env)->FindClass(env, "java/util/HashSet");
    jmethodID ctor = cls ? (*env)->GetMethodID(env, cls, "<init>", "()V") : NULL;
    return ctor ? (*env)->NewObject(env, cls, ctor) : NULL;
}

NATIVE(void, endMoveNative, jboolean popup) { logCall("endMoveNative %s", TF(popup)); }
ACTION(resumeAllPlanesAndShips)
GET(jboolean, isWallpaperModeEnabled, st.wallpaper)
GET(jfloat, getScaleNative, st.scale)

NATIVE(void, clearLastSelectedObjects) {
    st.selected = -1;
    logCall("clearLastSelectedObjects");
}

ACTION(beforeModeChange)
ACTION(afterModeChange)
GET(jboolean, isPlantWorldAvailableNative, JNI_FALSE)
GET(jboolean, isCloudsAllowed, JNI_TRUE)
GET(jboolean, isCloudsEnabledByDefault, JNI_TRUE)
GET(jboolean, isLightingEnabledByDefault, JNI_TRUE)
GET(jboolean, isScatteringEnabled, JNI_TRUE)
GET(jboolean, isStarrySkyGridEnabled, st.skyGrid)
NATIVE(jboolean, isLightingAllowed, jboolean plantWorld) { return JNI_TRUE; }
