package server;
// The project's server stand-in for tests and the launcher: test series catalogue, cart, billing stand-in, papers and answer sheets.

import com.google.gson.reflect.TypeToken;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static server.StubServer.date;
import static server.StubServer.fileUrl;
import static server.StubServer.map;

public final class ShopApi {
    static final double TAX_PERCENT = 18;
    static final long DAY = 86400000L;
    static final String NONE = "1970-01-01 00:00:00";

    static final class Paper {
        long id, start, end;
        int sr_no;
        double start_days, end_days;
        boolean suggested;
    }

    static final class Product {
        long id;
        String name = "", avtar = "", info = "";
        double price, discount;
        List<Paper> papers = new ArrayList<>();
        transient Group group;
    }

    static final class Group {
        long id;
        String name = "", syllabus = "";
        List<Product> series = new ArrayList<>();
    }

    public static final class Sheet {
        public long user_id, paper_id, date, checked;
        public String link = "", drive_id = "";
        double days, checked_days;
    }

    static List<Group> groups = new ArrayList<>();
    public static List<Db.Mark> purchases = new ArrayList<>(), carts = new ArrayList<>();
    public static List<Sheet> sheets = new ArrayList<>();

    private ShopApi() {
    }

    private static <T> List<T> seed(String key, TypeToken<List<T>> type) {
        List<T> r = StubServer.GSON.fromJson(Db.raw.get(key), type.getType());
        return r == null ? new ArrayList<>() : r;
    }

    static void register() {
        groups = seed("test_series", new TypeToken<List<Group>>() {
        });
        purchases = seed("purchases", new TypeToken<List<Db.Mark>>() {
        });
        carts = seed("carts", new TypeToken<List<Db.Mark>>() {
        });
        sheets = seed("answer_sheets", new TypeToken<List<Sheet>>() {
        });
        long now = Db.now();
        for (Group g : groups)
            for (Product p : g.series) {
                p.group = g;
                for (Paper x : p.papers) {
                    x.start = now + (long) (x.start_days * DAY);
                    x.end = now + (long) (x.end_days * DAY);
                    StubServer.putFile("paper-" + x.id, pdf(p.name + " - Paper " + x.sr_no), "application/pdf");
                    if (x.suggested)
                        StubServer.putFile("suggested-" + x.id, pdf(p.name + " - Paper " + x.sr_no + " - Suggested answers"), "application/pdf");
                }
            }
        for (Sheet s : sheets) {
            s.date = now + (long) (s.days * DAY);
            s.checked = s.checked_days == 0 ? 0 : now + (long) (s.checked_days * DAY);
            s.drive_id = driveId(s);
            if (s.checked > 0) StubServer.putFile("checked-" + s.paper_id + "-" + s.user_id, pdf("Checked answer sheet"), "application/pdf");
        }
        StubServer.on("test_series_list", ShopApi::list);
        StubServer.on("test_series_tocart", c -> {
            Db.User u = c.user();
            Product p = product(c);
            if (Db.has(purchases, u.id, p.id)) throw new ApiError("You have already purchased this test series.");
            Db.toggle(carts, u.id, p.id);
            return cart(u);
        });
        StubServer.on("test_series_cart", c -> cart(c.user()));
        StubServer.on("test_series_info", c -> {
            c.user();
            return map("info", product(c).info);
        });
        StubServer.on("payment_get", c -> {
            Db.User u = c.user();
            for (Db.Mark m : carts) if (m.user_id == u.id) throw new ApiError("Payment is not available.");
            throw new ApiError("Your cart is empty.");
        });
        StubServer.on("test_series_paper", ShopApi::papers);
        StubServer.on("test_series_upload", ShopApi::upload);
    }

    static Product product(Call c) throws ApiError {
        for (Group g : groups) for (Product p : g.series) if (p.id == c.num("product_id")) return p;
        throw new ApiError("Test series not found.");
    }

    static double r2(double v) {
        return Math.round(v * 100) / 100.0;
    }

    static Object list(Call c) throws ApiError {
        Db.User u = c.user();
        List<Object> told = new ArrayList<>(), tnew = new ArrayList<>();
        for (Group g : groups) {
            List<Object> series = new ArrayList<>();
            for (Product p : g.series)
                series.add(map("id", String.valueOf(p.id), "name", p.name, "price", p.price, "purchased", Db.has(purchases, u.id, p.id),
                        "in_cart", Db.has(carts, u.id, p.id), "avtar", StubServer.image(p.avtar)));
            (g.syllabus.equals("old") ? told : tnew).add(map("id", String.valueOf(g.id), "name", g.name, "series", series));
        }
        return map("told", told, "tnew", tnew, "items", ((List<?>) cart(u).get("cart")).size());
    }

    public static Map<String, Object> cart(Db.User u) {
        List<Object> rows = new ArrayList<>();
        double sub = 0, disc = 0, tax = 0;
        for (Group g : groups)
            for (Product p : g.series)
                if (Db.has(carts, u.id, p.id)) {
                    double d = r2(p.price * p.discount / 100), t = r2((p.price - d) * TAX_PERCENT / 100);
                    rows.add(map("id", String.valueOf(p.id), "subject", g.name, "series", p.name, "sub_total", p.price,
                            "discount", d, "taxes", t, "net_amt", r2(p.price - d + t)));
                    sub += p.price;
                    disc += d;
                    tax += t;
                }
        return map("items", rows.size(), "sub_total", r2(sub), "discount", r2(disc), "taxes", r2(tax), "net_amt", r2(sub - disc + tax), "cart", rows);
    }

    static Product purchased(Call c, Db.User u) throws ApiError {
        Product p = product(c);
        if (!Db.has(purchases, u.id, p.id)) throw new ApiError("Please purchase this test series first.");
        return p;
    }

    static Sheet sheet(long userId, long paperId) {
        for (Sheet s : sheets) if (s.user_id == userId && s.paper_id == paperId) return s;
        return null;
    }

    static Object papers(Call c) throws ApiError {
        Db.User u = c.user();
        Product p = purchased(c, u);
        long now = Db.now();
        List<Object> rows = new ArrayList<>();
        for (Paper x : p.papers) {
            Sheet s = sheet(u.id, x.id);
            boolean open = now >= x.start, sugg = x.suggested && now >= x.end, checked = s != null && s.checked > 0;
            long sugEnd = x.end + 30 * DAY, hide = x.end + 60 * DAY;
            String checkedId = checked ? "checked-" + x.id + "-" + u.id : "";
            rows.add(map("id", String.valueOf(x.id), "sr_no", x.sr_no,
                    "paper_link", open ? fileUrl("paper-" + x.id) : "", "paper_drive_id", open ? "paper-" + x.id : "",
                    "test_start_date", date(x.start), "test_start_left", x.start - now, "test_end_date", date(x.end), "test_end_left", x.end - now,
                    "suggested_link", sugg ? fileUrl("suggested-" + x.id) : "", "suggested_drive_id", sugg ? "suggested-" + x.id : "",
                    "suggested_start_date", date(x.end), "suggested_start_left", x.end - now,
                    "suggested_end_date", date(sugEnd), "suggested_end_left", sugEnd - now, "hide_date", date(hide), "hide_left", hide - now,
                    "my_ans_link", s == null ? "" : s.link, "my_answer_drive_id", s == null ? "" : s.drive_id, "my_ans_date", s == null ? NONE : date(s.date),
                    "checked_link", checked ? fileUrl(checkedId) : "", "checked_drive_id", checkedId, "checked_date", checked ? date(s.checked) : NONE));
        }
        return map("name", p.name, "subject", p.group.name, "avtar", StubServer.image(p.avtar), "server_date", date(now),
                "drive_download_url", fileUrl("{0}"), "papers", rows);
    }

    static Object upload(Call c) throws ApiError {
        Db.User u = c.user();
        Product p = purchased(c, u);
        Paper x = null;
        for (Paper y : p.papers) if (y.id == c.num("paper_id")) x = y;
        if (x == null) throw new ApiError("Paper not found.");
        long now = Db.now();
        if (now < x.start) throw new ApiError("This paper is not open yet.");
        if (now >= x.end) throw new ApiError("The time to submit this paper is over.");
        String link = c.str("ans_link").trim();
        if (!link.matches("(?i)https?://\\S+")) throw new ApiError("Please enter a valid link to your answer sheet.");
        Sheet s = sheet(u.id, x.id);
        if (s == null) {
            s = new Sheet();
            s.user_id = u.id;
            s.paper_id = x.id;
            sheets.add(s);
        }
        s.link = link;
        s.date = now;
        s.drive_id = driveId(s);
        c.msg = "Answer sheet link submitted successfully.";
        return map();
    }

    /** The file id in the link (this server's file URL or a drive-style id), else one assigned here with a receipt file. */
    static String driveId(Sheet s) {
        String own = fileUrl("");
        if (s.link.startsWith(own) && StubServer.hasFile(s.link.substring(own.length()))) return s.link.substring(own.length());
        Matcher m = Pattern.compile("(?:[?&]id=|/d/)([\\w-]+)").matcher(s.link);
        if (m.find()) return m.group(1);
        String id = "answer-" + s.paper_id + "-" + s.user_id;
        StubServer.putFile(id, pdf("Answer sheet: " + s.link), "application/pdf");
        return id;
    }

    static byte[] pdf(String text) {
        String t = text.replace("\\", "\\\\").replace("(", "\\(").replace(")", "\\)");
        String stream = "BT /F1 14 Tf 50 780 Td (" + t + ") Tj ET";
        String[] obj = {"<< /Type /Catalog /Pages 2 0 R >>", "<< /Type /Pages /Kids [3 0 R] /Count 1 >>",
                "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 595 842] /Resources << /Font << /F1 5 0 R >> >> /Contents 4 0 R >>",
                "<< /Length " + stream.length() + " >>\nstream\n" + stream + "\nendstream",
                "<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica >>"};
        StringBuilder b = new StringBuilder("%PDF-1.4\n"), xref = new StringBuilder();
        for (int i = 0; i < obj.length; i++) {
            xref.append(String.format("%010d 00000 n \n", b.length()));
            b.append(i + 1).append(" 0 obj\n").append(obj[i]).append("\nendobj\n");
        }
        int at = b.length();
        b.append("xref\n0 ").append(obj.length + 1).append("\n0000000000 65535 f \n").append(xref).append("trailer\n<< /Size ")
                .append(obj.length + 1).append(" /Root 1 0 R >>\nstartxref\n").append(at).append("\n%%EOF\n");
        return b.toString().getBytes(StandardCharsets.ISO_8859_1);
    }
}
