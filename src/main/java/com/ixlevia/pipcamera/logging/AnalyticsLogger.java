/*
 * Static helpers that report app events. The named helpers and logEventWithParams go through
 * sendEvent, which opens a Flurry session on the app instance, logs the event by name with
 * optional string parameters, and ends that session in the same call. logEffectApplied turns an
 * effect into its type and its owning pack id before logging.
 */
package com.ixlevia.pipcamera.logging;

import com.annimon.stream.Stream;
import com.flurry.android.FlurryAgent;
import com.ixlevia.pipcamera.core.App;
import com.ixlevia.pipcamera.data.PipEffect;
import com.ixlevia.pipcamera.helpers.EffectRegistry;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class AnalyticsLogger {

    public static void logErrorEvent(String tag, String msgFormat, Throwable throwable) {
        logErrorEventWithArgs(tag, msgFormat, throwable, null);
    }

    public static void logErrorEventWithArgs(String tag, String msgFormat, Throwable throwable, Object[] args) {
    }

    public static void logEvent(String event, String eventParams) {
        logEventWithError(event, eventParams, null);
    }

    public static void logEventWithError(String event, String eventParams, Throwable throwable) {
        logEventWithErrorAndArgs(event, eventParams, throwable, null);
    }

    public static void logEventWithErrorAndArgs(String event, String eventParams, Throwable throwable, Object[] args) {
    }

    public static void logException(String tag, Throwable cause) {
        logErrorEvent(tag, null, cause);
    }

    public static void logPhotoStudioEdit() {
        sendEvent("photostudio.edit", null, null);
    }

    public static void logStickerSaved() {
        sendEvent("sticker.saved", null, null);
    }

    public static void logEventWithParams(String tag, Map<String, String> eventParams) {
        sendEvent(tag, null, eventParams);
    }

    public static void logEffectApplied(PipEffect effect) {
        // A null effect is dropped without logging.
        if (effect == null) return;

        Map<String, String> params = new HashMap<>();
        params.put("effectId", "" + effect.getType());
        // The pack id comes from the effect registry lookup by type and is stringified like the
        // effect id.
        params.put("packId", "" + EffectRegistry.getInstance().findPackId(effect.getType()));
        logEventWithParams("pipeffect.final", params);
    }

    /**
     * Logs an event to Flurry.
     *
     * @param name        event name
     * @param msgFormat   event message, sent as "_msg"
     * @param eventParams parameters
     */
    private static void sendEvent(String name, String msgFormat, Map<String, String> eventParams) {
        // Flattens the map into alternating keys and values, so {a=1, b=2} becomes [a, 1, b, 2] in
        // the map's iteration order; stays null for a null or empty map.
        String[] parameters = null;
        if (eventParams != null && eventParams.size() > 0) {
            parameters = new String[eventParams.size() * 2];
            final String[] param = parameters;
            Stream.of(eventParams).forEachIndexed((i, entry) -> putEntry(param, i, entry));
        }

        logEventWithErrorAndArgs(name, msgFormat, null, parameters);

        App app = App.getInstance();
        // A session is opened and ended around each single event.
        FlurryAgent.onStartSession(app);

        // With neither message nor map, only the name is logged; a non-null but empty map still
        // goes to the parameter overload.
        if (eventParams == null && msgFormat == null) {
            FlurryAgent.logEvent(name);
        } else {
            if (msgFormat != null && eventParams == null) {
                eventParams = Collections.singletonMap("_msg", msgFormat);
            } else if (msgFormat != null) {
                Map<String, String> newMap = new HashMap<>();
                newMap.putAll(eventParams);
                newMap.put("_msg", msgFormat);
                eventParams = newMap;
            }
            FlurryAgent.logEvent(name, eventParams);
        }
        FlurryAgent.onEndSession(app);
    }

    private static void putEntry(String[] parameters, int i, Map.Entry<String, String> entry) {
        parameters[i * 2] = entry.getKey();
        parameters[i * 2 + 1] = entry.getValue();
    }
}
