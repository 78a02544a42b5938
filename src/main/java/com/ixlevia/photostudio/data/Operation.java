/*
 * Records one user editing action as an integer type plus an optional cookie carrying its
 * parameters, and maps types to display names and to a processing priority. Two operations are
 * equal when their types match and their cookies are equal or both null, and hashCode uses the
 * same fields. The nested OperationSerializer writes an operation to Gson JSON with the cookie's
 * class name beside it, so reading it back can rebuild the cookie with its concrete type.
 */
package com.ixlevia.photostudio.data;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
import com.ixlevia.photostudio.data.cookies.StickerOperationCookie;

import java.io.Serializable;
import java.lang.reflect.Type;

/**
 * Класс описывает действие пользователь.
 *
 *
 */
public class Operation implements Serializable {

    private static final long serialVersionUID = 691049493253644944L;

    /**
     * Тип действия.
     */
    private int type;
    /**
     * Дополнительная информация к действию.
     */
    private Object cookie;

    /**
     * Конструктор.
     *
     * @param type
     *             Тип операции.
     */
    public Operation(int type) {
        this(type, null);
    }

    /**
     * Конструктор.
     *
     * @param type
     *             Тип операции.
     * @param cookie
     *             Дополнительная информация к действию.
     */
    public Operation(int type, Object cookie) {
        this.type = type;
        this.cookie = cookie;
    }

    /**
     * Возвращает имя операции.
     *
     * @param type
     *             Тип операции.
     * @return Имя операции.
     */
    public static String getTypeName(int type) {
        // Without a cookie, type 25 always reads as Cloning.
        return getTypeName(type, null);
    }

    /**
     * Возвращает имя операции.
     *
     * @param type
     *             Тип операции.
     * @param cookie
     *             Дополнительная информация к действию.
     * @return
     *             Имя операции.
     */
    public static String getTypeName(int type, Object cookie) {
        // Types with no case fall through to a generic label, for example type 12 gives "type:
        // 12".
        switch (type) {
            case Integer.MAX_VALUE:
                return "Original";
            case 0:
                return "Filters";
            case 1:
                return "Frames";
            case 2:
                return "Change colors";
            case 3:
                return "Brightness";
            case 4:
                return "Contrast";
            case 5:
                return "Hue";
            case 6:
                return "Saturation";
            case 7:
                return "Resize";
            case 8:
                return "Rotate";
            case 9:
                return "Crop";
            case 10:
                return "Stretch";
            case 11:
                return "Color Splash";
            case 13:
                return "Effects";
            case 15:
                return "Lens Boost";
            case 16:
            case 18:
                return "Text";
            case 17:
                return "Temperature";
            case 20:
                return "Selective color";
            case 24:
                return "Big decor";
            case 25:
                // Type 25 is named from its cookie: a StickerOperationCookie gives Decor or
                // Stickers by its decor flag, and any other cookie, including null, gives Cloning.
                if (cookie instanceof StickerOperationCookie) {
                    return ((StickerOperationCookie) cookie).isDecor() ? "Decor" : "Stickers";
                }
                return "Cloning";
            case 26:
                return "Free rotate";
            case 27:
                return "Shape";
            case 28:
                return "Paint";
            case 29:
                return "Blend";
            case 30:
                return "Mirror";
            case 31:
                return "Lightning";
            case 32:
                return "Curves";
            case 33:
                return "Manual correction";
            case 34:
                return "Vignette";
            case 35:
                return "Slope";
            case 36:
                return "Levels";
            case 37:
                return "Figures";
            case 100:
                return "Auto-levels";
            case 101:
                return "Sharpening";
            case 102:
                return "Red Eyes";
            case 103:
                return "Blur";
            case 104:
                return "Area-Auto-levels";
            case 105:
                return "Cloning";
            case 106:
                return "No crop";
            case 107:
                return "Cut";
            case 108:
                return "Smart effects";
            case 110:
                return "3D Effect";
            default:
                return "type: " + type;
        }
    }

    /**
     * Возвращает версию сериализации.
     *
     * @return
     *             Версия сериализации.
     */
    public int getVersion() {
        // Fixed at 1 whatever the type or cookie.
        return 1;
    }

    /**
     * Возвращает тип операции.
     *
     * @return
     *             Тип операции.
     */
    public int getType() {
        return type;
    }

    /**
     * Order of processing, highest first: resize and rotate run before everything else, the
     * watermark after everything else.
     */
    public int getPriority() {
        // Resize (7) and rotate (8) give 1, type 300 gives -1, and every other type gives 0.
        return (type == 7 || type == 8) ? 1 : (type == 300 ? -1 : 0);
    }

    /**
     * Возвращает имя операции.
     *
     * @return
     *             Имя операции.
     */
    public String getName() {
        // Passes the cookie along so that type 25 can be named from it.
        return getTypeName(type, getCookie());
    }

    /**
     * Возвращает информацию о действии.
     *
     * @return
     *             Информация о действии.
     */
    public Object getCookie() {
        return cookie;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        Operation operation = (Operation) o;
        // The cookie's own equals decides the result, so cookie classes need meaningful equals and
        // hashCode for operations to compare by content.
        return type == operation.type
                && (cookie != null ? cookie.equals(operation.cookie) : operation.cookie == null);

    }

    @Override
    public int hashCode() {
        int result = type;
        // For type 3 with no cookie this gives 31*3+0 = 93.
        result = 31 * result + (cookie != null ? cookie.hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        return "Operation: " + getName();
    }

    /**
     * Handles Operation in both directions; deserialize simply delegates to deserializeOperation.
     */
    public static class OperationSerializer implements JsonDeserializer, JsonSerializer<Operation> {

        @Override
        public Operation deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) {
            return deserializeOperation(json, typeOfT, context);
        }

        public Operation deserializeOperation(JsonElement json, Type typeOfT, JsonDeserializationContext context) {
            JsonObject jsonObject = json.getAsJsonObject();
            // The type field is required: JsonObject.get returns null when it is absent, and
            // getAsInt then fails.
            int type = jsonObject.get("type").getAsInt();

            Object cookie = null;
            JsonElement jsonClass = jsonObject.get("class");
            // Without a class field the operation is rebuilt with a null cookie.
            if (jsonClass != null) {
                String className = jsonClass.getAsString();
                // If the class cannot be found the exception is swallowed and the cookie stays
                // null, so the operation still loads without its parameters.
                try {
                    // The class is looked up by the fully qualified name that serialize wrote, so
                    // renaming or moving a cookie class stops stored operations from reading their
                    // cookies.
                    Class<?> cls = Class.forName(className);
                    cookie = context.deserialize(jsonObject.get("cookie"), cls);
                } catch (ClassNotFoundException ignored) {
                }
            }

            return new Operation(type, cookie);
        }

        @Override
        public JsonElement serialize(Operation src, Type typeOfSrc, JsonSerializationContext context) {
            JsonObject jsonObject = new JsonObject();
            jsonObject.add("type", new JsonPrimitive(src.type));
            // Class and cookie fields are written only for a non-null cookie, matching the null
            // cookie the reader produces when they are absent.
            if (src.cookie != null) {
                Class<?> cls = src.cookie.getClass();
                jsonObject.add("class", new JsonPrimitive(cls.getName()));
                // Serializing with the concrete class matches the class that deserializeOperation
                // later reads the cookie as.
                jsonObject.add("cookie", context.serialize(src.cookie, cls));
            }

            return jsonObject;
        }
    }
}
