package server;
// The project's server stand-in for tests and the launcher: the caller's profile, mobile-number OTP, picture, cities, bad words.

import com.google.gson.reflect.TypeToken;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static server.StubServer.map;

public final class ProfileApi {
    /** The last OTP issued for a mobile-number change, by user id (also printed to stdout). */
    public static final Map<Long, String> OTP = new java.util.concurrent.ConcurrentHashMap<>();
    static final int OTP_LEN = 6;
    private static final Map<Long, String> PENDING_MOBILE = new HashMap<>();
    private static final SecureRandom RANDOM = new SecureRandom();

    static final class BadWord {
        String text = "", date = "";
    }

    static List<BadWord> badWords = new ArrayList<>();

    private ProfileApi() {
    }

    static void register() {
        List<BadWord> b = StubServer.GSON.fromJson(Db.raw.get("bad_words"), new TypeToken<List<BadWord>>() {
        }.getType());
        badWords = b == null ? new ArrayList<>() : b;
        StubServer.on("my_profile", ProfileApi::myProfile);
        StubServer.on("my_profile_get", c -> {
            Db.User u = c.user();
            List<Object> cities = new ArrayList<>();
            for (Db.City x : Db.cities) cities.add(map("id", x.id, "name", x.name));
            return map("first_name", u.first_name, "last_name", u.last_name, "mobile_no", u.mobile, "city_id", u.city_id,
                    "city_full", Db.cityName(u), "main_level_id", u.main_level_id, "sub_level_id", u.sub_level_id,
                    "data_set", map("cities", cities, "levels", AuthApi.levels()));
        });
        StubServer.on("my_profile_set", c -> save(c, false));
        StubServer.on("my_profile_update", c -> save(c, true));
        StubServer.on("avtar_set", ProfileApi::avatar);
        StubServer.on("city_auto", c -> {
            List<Object> r = new ArrayList<>();
            for (Db.City x : Db.cities)
                if (StatsApi.has(x.name, c.str("search_txt")) && r.size() < 10) r.add(map("id", x.id, "name", x.name));
            return r;
        });
        StubServer.on("default_data", c -> {
            long after = StubServer.parseDate(c.str("last_date"));
            List<Object> r = new ArrayList<>();
            for (BadWord w : badWords)
                if (StubServer.parseDate(w.date) > after) r.add(map("text", w.text, "date", w.date));
            return map("bad_words", r);
        });
    }

    static Map<String, Object> profileOut(Db.User u) {
        Map<String, Object> m = AuthApi.loginModel(u);
        m.remove("token");
        m.remove("attempts");
        return m;
    }

    static Object myProfile(Call c) throws ApiError {
        Db.User u = c.user();
        List<Object> subjects = new ArrayList<>();
        for (Db.Subject s : Db.subjects) {
            long total = StatsApi.totalTests(s.id), given = StatsApi.given(u.id, s.id);
            subjects.add(map("id", String.valueOf(s.id), "name", s.name, "total_test", total, "given_test", given,
                    "progress", StatsApi.pct(given, total), "rank_no", StatsApi.subjectRank(u, s.id),
                    "best_score", StatsApi.score(StatsApi.best(u.id, s.id))));
        }
        Map<String, Object> m = profileOut(u);
        m.put("city_id", u.city_id);
        m.put("city_full", Db.cityName(u));
        m.put("rank_no", Db.userRank(u.id));
        m.put("subjects", subjects);
        return m;
    }

    static Object save(Call c, boolean confirm) throws ApiError {
        Db.User u = c.user();
        String first = c.str("first_name").trim(), last = c.str("last_name").trim(), mobile = c.str("mobile_no").trim();
        long main = c.num("main_level_id"), sub = c.num("sub_level_id"), city = c.num("city_id");
        if (first.isEmpty() || last.isEmpty()) throw new ApiError("Please enter your first and last name.");
        for (BadWord w : badWords)
            if (w.text.equalsIgnoreCase(first) || w.text.equalsIgnoreCase(last)) throw new ApiError("Please enter your real name.");
        if (!mobile.matches("[1-9][0-9]{9}")) throw new ApiError("Please enter a valid 10 digit mobile number.");
        for (Db.User o : Db.users)
            if (o != u && o.mobile.equals(mobile)) throw new ApiError("This mobile number is already registered.");
        boolean level = main == 0 && sub == 0 && u.main_level_id == 0;
        for (Db.Level m : Db.levels)
            if (m.id == main) for (Db.Level s : m.child) level |= s.id == sub;
        if (!level) throw new ApiError("Please select your level.");
        if (city > 0 && Db.city(city) == null) throw new ApiError("Please select a city from the list.");
        long newCity = city > 0 ? city : u.city_id;
        if (!mobile.equals(u.mobile)) {
            if (confirm) {
                if (!mobile.equals(PENDING_MOBILE.get(u.id)) || !c.str("otp_code").trim().equals(OTP.get(u.id)))
                    throw new ApiError("Invalid OTP, please try again.");
                OTP.remove(u.id);
                PENDING_MOBILE.remove(u.id);
            } else {
                StringBuilder code = new StringBuilder();
                while (code.length() < OTP_LEN) code.append(RANDOM.nextInt(10));
                OTP.put(u.id, code.toString());
                PENDING_MOBILE.put(u.id, mobile);
                System.out.println("[stub-server] OTP for user " + u.id + " (mobile " + mobile + "): " + code);
                c.code = 1006;
                c.msg = "OTP for mobile number change has been sent to your new mobile number.";
                return map("otp_len", OTP_LEN, "sms_match", "CNZMCQ");
            }
        }
        u.first_name = first;
        u.last_name = last;
        u.mobile = mobile;
        u.main_level_id = main;
        u.sub_level_id = sub;
        u.city_id = newCity;
        return profileOut(u);
    }

    static Object avatar(Call c) throws ApiError {
        Map<String, byte[]> parts = new HashMap<>();
        Matcher b = Pattern.compile("boundary=\"?([^\";]+)").matcher(c.contentType);
        if (b.find()) {
            String raw = new String(c.raw, StandardCharsets.ISO_8859_1);
            for (String part : raw.split(Pattern.quote("--" + b.group(1)))) {
                int h = part.indexOf("\r\n\r\n");
                Matcher n = Pattern.compile("name=\"([^\"]*)\"").matcher(h < 0 ? "" : part.substring(0, h));
                if (n.find() && part.endsWith("\r\n"))
                    parts.put(n.group(1), part.substring(h + 4, part.length() - 2).getBytes(StandardCharsets.ISO_8859_1));
            }
        }
        String token = parts.containsKey("token") ? new String(parts.get("token"), StandardCharsets.UTF_8).trim() : "";
        Db.User u = null;
        for (Db.User x : Db.users) if (!token.isEmpty() && token.equals(x.token)) u = x;
        if (u == null) throw new ApiError(1001, "Session expired, Please login again.");
        byte[] img = parts.get("file");
        boolean png = img != null && img.length > 8 && img[0] == (byte) 0x89 && img[1] == 'P';
        if (!png && (img == null || img.length < 3 || img[0] != (byte) 0xFF || img[1] != (byte) 0xD8))
            throw new ApiError("Please choose a JPEG or PNG picture.");
        String name = "avtar_" + u.id + "_" + Db.now() + (png ? ".png" : ".jpg");
        StubServer.putFile(name, img, png ? "image/png" : "image/jpeg");
        u.avtar = name;
        return map("avtar", Db.avatar(u));
    }
}
