package server;
// The project's server stand-in for tests and the launcher: sign-in, levels, presence, share text.

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import static server.StubServer.map;

final class AuthApi {
    private AuthApi() {
    }

    static void register() {
        StubServer.on("splash", c -> map("tests", (long) Db.tests.size(), "members", (long) Db.users.size()));
        StubServer.on("login", AuthApi::login);
        StubServer.on("level_attempt", c -> {
            c.user();
            return map("levels", levels());
        });
        StubServer.on("level_attempt_set", AuthApi::levelSet);
        StubServer.on("online_status", c -> {
            c.user().last_seen = Db.now();
            long n = 0;
            for (Db.User u : Db.users) if (Db.online(u)) n++;
            return n;
        });
        StubServer.on("logout", c -> {
            c.user().token = "";
            return null;
        });
        StubServer.on("share_text", c -> {
            c.user();
            return map("text", Db.shareText);
        });
    }

    static Map<String, Object> loginModel(Db.User u) {
        return map("token", u.token, "avtar", Db.avatar(u), "first_name", u.first_name, "last_name", u.last_name,
                "email_id", u.email, "mobile_no", u.mobile,
                "main_level_id", u.main_level_id, "main_level_name", Db.levelName(u.main_level_id),
                "sub_level_id", u.sub_level_id, "sub_level_name", Db.levelName(u.sub_level_id),
                "attempts", new ArrayList<>());
    }

    static List<Object> levels() {
        List<Object> r = new ArrayList<>();
        for (Db.Level m : Db.levels) {
            List<Object> child = new ArrayList<>();
            for (Db.Level s : m.child) child.add(map("id", s.id, "name", s.name));
            r.add(map("id", m.id, "name", m.name, "child", child));
        }
        return r;
    }

    private static Object login(Call c) throws ApiError {
        String email = c.str("email_id").trim(), mobile = c.str("mobile_no").trim();
        if (email.isEmpty() && mobile.isEmpty()) throw new ApiError("Please enter your email id or mobile number.");
        for (Db.User u : Db.users) {
            boolean match = !email.isEmpty() ? email.equalsIgnoreCase(u.email) : mobile.equals(u.mobile);
            if (match && u.password.equals(c.str("password"))) {
                u.token = UUID.randomUUID().toString().replace("-", "");
                u.last_seen = Db.now();
                if (c.has("firebase_id")) u.firebase_id = c.str("firebase_id");
                return loginModel(u);
            }
        }
        throw new ApiError("Invalid login details, please try again.");
    }

    private static Object levelSet(Call c) throws ApiError {
        Db.User u = c.user();
        long main = c.num("main_level_id"), sub = c.num("sub_level_id");
        Db.Level m = null;
        for (Db.Level l : Db.levels) if (l.id == main) m = l;
        if (m == null) throw new ApiError("Please select your level.");
        boolean ok = false;
        for (Db.Level s : m.child) ok |= s.id == sub;
        if (!ok) throw new ApiError("Please select a sub level of " + m.name + ".");
        u.main_level_id = main;
        u.sub_level_id = sub;
        long members = 0;
        for (Db.User x : Db.users) if (x.sub_level_id == sub) members++;
        return map("main_level_name", m.name, "sub_level_name", Db.levelName(sub), "members", members);
    }
}
