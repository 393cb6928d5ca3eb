package server;
// The project's server stand-in for tests and the launcher: one request to an endpoint.

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

public final class Call {
    public final String name;
    public final JsonObject body;
    public final byte[] raw;
    public final String contentType;
    public int code = 0;
    public String msg = "";

    Call(String name, JsonObject body, byte[] raw, String contentType) {
        this.name = name;
        this.body = body;
        this.raw = raw;
        this.contentType = contentType == null ? "" : contentType;
    }

    public boolean has(String key) {
        return body.has(key) && !body.get(key).isJsonNull();
    }

    public String str(String key) {
        if (!has(key)) return "";
        JsonElement e = body.get(key);
        return e.isJsonPrimitive() ? e.getAsString() : e.toString();
    }

    public long num(String key) {
        String s = str(key).trim();
        if (s.isEmpty()) return 0;
        try {
            return Long.parseLong(s);
        } catch (NumberFormatException ex) {
            try {
                return (long) Double.parseDouble(s);
            } catch (NumberFormatException ex2) {
                return 0;
            }
        }
    }

    public boolean bool(String key) {
        String s = str(key);
        return s.equalsIgnoreCase("true") || s.equals("1");
    }

    public JsonArray arr(String key) {
        return has(key) && body.get(key).isJsonArray() ? body.getAsJsonArray(key) : new JsonArray();
    }

    public Db.User user() throws ApiError {
        String t = str("token");
        if (!t.isEmpty())
            for (Db.User u : Db.users)
                if (t.equals(u.token)) return u;
        throw new ApiError(1001, "Session expired, Please login again.");
    }
}
