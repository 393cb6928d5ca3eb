/*
 * Robolectric tests drive the dashboard's Test Series tab, the cart screen and both papers screens
 * against an in-process server whose tables are read and written under StubServer.LOCK. Each test
 * gets a fresh application from Stand.start, logs a seeded user in, builds the activity and then
 * polls with Stand.waitFor, because server answers reach the views asynchronously. The cart and
 * sheet helpers seed or read server state directly, so assertions can compare what a screen shows
 * with what the server holds. Intents that a screen starts are captured by started() and passed to
 * the next activity that is built, because Robolectric records starts rather than launching them.
 */
package com.belmelia.soln.cnzmcq;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.belmelia.soln.cnzmcq.activity.CartActivity;
import com.belmelia.soln.cnzmcq.activity.DashboardActivity;
import com.belmelia.soln.cnzmcq.activity.TestSeriesActivity;
import com.belmelia.soln.cnzmcq.activity.TestSeriesNewActivity;
import com.belmelia.soln.cnzmcq.fragment.PaperFragment;
import com.belmelia.soln.cnzmcq.fragment.TestSeriesFragment;
import com.belmelia.soln.cnzmcq.model.PaperModel;
import com.belmelia.soln.cnzmcq.other.PreferenceHelper;
import com.belmelia.soln.cnzmcq.other.Utilities;
import com.belmelia.soln.cnzmcq.service.FirebaseMessageService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Map;

import server.Db;
import server.ShopApi;
import server.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The test-series shop, the cart and a purchased series' papers. */
@RunWith(RobolectricTestRunner.class)
public class ShopTest {
    /**
     * Replaced before every test by setUp; the checkout test reads the CART_PLACED preference
     * through it, and the push test gets the ActivityManager from it.
     */
    private Application app;

    @Before
    public void setUp() {
        app = Stand.start();
    }

    private static Db.User user(String email) {
        // get() throws NoSuchElementException when no seeded user has the address, so a misspelt
        // email fails the test at once.
        return Db.users.stream().filter(u -> u.email.equals(email)).findFirst().get();
    }

    /** Puts exactly these products in the user's cart on the server. */
    private static void cart(Db.User u, long... ids) {
        // The lock is held across both the clearing and the refilling, so other code that
        // synchronizes on the same lock never sees a half-built cart.
        synchronized (StubServer.LOCK) {
            // Clearing first makes the call set the cart exactly; with no ids, as in cart(priya),
            // the cart is left empty.
            ShopApi.carts.removeIf(m -> m.user_id == u.id);
            // Each toggle starts from a cart just emptied of this user's entries.
            for (long id : ids) Db.toggle(ShopApi.carts, u.id, id);
        }
    }

    private static boolean inCart(Db.User u, long id) {
        synchronized (StubServer.LOCK) {
            // Reads under the same lock the server uses, so a half-finished write is never
            // observed.
            return Db.has(ShopApi.carts, u.id, id);
        }
    }

    private static ShopApi.Sheet sheet(Db.User u, long paperId) {
        synchronized (StubServer.LOCK) {
            // Returns the first sheet for this user and paper, or null when the user has none,
            // which the refused-link test relies on.
            for (ShopApi.Sheet s : ShopApi.sheets) if (s.user_id == u.id && s.paper_id == paperId) return s;
            return null;
        }
    }

    /** Logs in, opens the dashboard on its Test Series tab and waits for the list. */
    private static FragmentActivity dashboard(String email, String password) {
        // The login must come first, because the dashboard loads the signed-in user's shop.
        Stand.login(email, password);
        FragmentActivity dash = Robolectric.buildActivity(DashboardActivity.class).setup().get();
        ((ViewPager) dash.findViewById(R.id.fixture_viewPager)).setCurrentItem(4);
        ExpandableListView list = shop(dash).findViewById(R.id.expandable_listview);
        // Waits for an adapter with at least one subject group, since the list is filled only
        // after the server answers.
        assertTrue(Stand.waitFor(() -> list.getExpandableListAdapter() != null && list.getExpandableListAdapter().getGroupCount() > 0));
        return dash;
    }

    private static View shop(FragmentActivity dash) {
        // Finds the tab by fragment type instead of pager position and returns the first
        // TestSeriesFragment's root view.
        for (Fragment f : dash.getSupportFragmentManager().getFragments())
            if (f instanceof TestSeriesFragment) return f.getView();
        throw new AssertionError("no Test Series tab");
    }

    /** The shown row of a series (its subject group expanded as a tap would). */
    private static View row(View shop, String series) {
        ExpandableListView list = shop.findViewById(R.id.expandable_listview);
        // Expands every subject group so that series rows exist as children of the list.
        for (int g = 0; g < list.getExpandableListAdapter().getGroupCount(); g++) list.expandGroup(g);
        View[] found = new View[1];
        assertTrue("row " + series, Stand.waitFor(() -> {
            // Only rows currently laid out as list children are scanned, so a row that is not laid
            // out is never found and the assertion fails with "row <name>".
            for (int i = 0; i < list.getChildCount(); i++) {
                TextView name = list.getChildAt(i).findViewById(R.id.txt_name);
                // If two laid-out rows share the name, the later one wins; the one-element array
                // lets the lambda hand its result back.
                if (name != null && name.getText().toString().equals(series)) found[0] = list.getChildAt(i);
            }
            return found[0] != null;
        }));
        return found[0];
    }

    private static String text(View root, int id) {
        // Throws ClassCastException if the id belongs to a view that is not a TextView.
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static String text(Activity screen, int id) {
        return text(screen.getWindow().getDecorView(), id);
    }

    private static String amount(Object value) {
        return "\u20B9 " + Utilities.formatNumber(((Number) value).floatValue());
    }

    /** The date and time a paper screen shows for a server time. */
    private static String onScreen(long ms) throws Exception {
        // The server time is first rendered as server text, then parsed back with the yyyy-MM-dd
        // HH:mm:ss pattern, so the expected value takes the same path as the screen before the
        // app's date and time formatters are applied.
        java.util.Date d = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(StubServer.date(ms));
        return Utilities.ParseDate(d) + " at " + Utilities.ParseTime(d);
    }

    private static PaperFragment paperPage(FragmentActivity papers, String paperId) {
        for (Fragment f : papers.getSupportFragmentManager().getFragments())
            if (f instanceof PaperFragment && ((PaperFragment) f).paperModel.id.equals(paperId)) return (PaperFragment) f;
        throw new AssertionError("no page for paper " + paperId);
    }

    private static View page(FragmentActivity papers, String paperId) {
        return paperPage(papers, paperId).getView();
    }

    /** Waits until the screen starts an activity that matches (earlier starts are skipped). */
    private static Intent started(Activity screen, java.util.function.Predicate<Intent> what) {
        Intent[] found = new Intent[1];
        assertTrue(Stand.waitFor(() -> {
            // Each intent read from the shadow is consumed, so non-matching earlier starts are
            // dropped for good, while the loop stops at the first match and leaves any later
            // starts for the next call.
            for (Intent i; found[0] == null && (i = shadowOf(screen).getNextStartedActivity()) != null; )
                if (what.test(i)) found[0] = i;
            return found[0] != null;
        }));
        return found[0];
    }

    private static Intent started(Activity screen, Class<?> activity) {
        // Matches on the component's class name, so an intent without a component, such as the PDF
        // viewer, never matches here.
        return started(screen, i -> i.getComponent() != null && i.getComponent().getClassName().equals(activity.getName()));
    }

    /** Taps a download button (storage allowed, as the user would) and returns the viewer intent the screen then starts. */
    private static Intent download(Activity screen, View button) {
        // Granting storage and wake-lock permissions before the click keeps the download from
        // stopping at a permission request.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.WAKE_LOCK);
        button.performClick();
        // The viewer is recognised only by ACTION_VIEW; callers check its type and its file.
        return started(screen, i -> Intent.ACTION_VIEW.equals(i.getAction()));
    }

    /** Opens the upload dialog, types the link and saves; returns the dialog. */
    private static Dialog upload(View button, String link) {
        button.performClick();
        // Relies on the click showing the dialog synchronously, so the latest dialog is the upload
        // dialog.
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.txt_link)).setText(link);
        // The dialog is returned so that callers can check whether validation kept it open.
        dialog.findViewById(R.id.btn_save).performClick();
        return dialog;
    }

    @Test
    public void theShopListsSeriesTogglesTheCartShowsInfoAndBuysNow() {
        Db.User priya = user("priya@example.com");
        // An empty cart makes the badge start hidden and the first toggle an add.
        cart(priya);
        FragmentActivity dash = dashboard("priya@example.com", "priya123");
        View shop = shop(dash);
        View badge = shop.findViewById(R.id.layout_cart_item);

        // New syllabus first: Mathematics with its series and prices.
        assertEquals("\u20B9 600", text(row(shop, "Revision Series"), R.id.txt_price));
        assertEquals("Buy Now", text(row(shop, "Mock Test Series"), R.id.btn_buy_now));
        assertFalse(Stand.shown(badge));

        // The same action button adds the series and then, on the second click, removes it; each
        // click round-trips to the server, hence the waits on the badge.
        row(shop, "Revision Series").findViewById(R.id.btn_action).performClick();
        assertTrue(Stand.waitFor(() -> Stand.shown(badge)));
        assertEquals("1", text(shop, R.id.txt_item_count));
        // Product 22 is the Revision Series in the seeded data.
        assertTrue(inCart(priya, 22));
        // A series that is in the cart hides its Buy Now button.
        assertFalse(Stand.shown(row(shop, "Revision Series").findViewById(R.id.btn_buy_now)));

        row(shop, "Revision Series").findViewById(R.id.btn_action).performClick();
        assertTrue(Stand.waitFor(() -> !Stand.shown(badge)));
        assertFalse(inCart(priya, 22));

        // Old syllabus: the info of a series, and one that has none.
        shop.findViewById(R.id.old_layout).performClick();
        row(shop, "Full Syllabus Series").findViewById(R.id.btn_info).performClick();
        assertTrue(Stand.waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.txt_details) != null));
        WebView info = ShadowDialog.getLatestDialog().findViewById(R.id.txt_details);
        // The info is loaded into the dialog's WebView with loadDataWithBaseURL, so the last such
        // load holds the series description.
        assertTrue(shadowOf(info).getLastLoadDataWithBaseURL().data.contains("Three descriptive papers"));
        row(shop, "Chapter-wise Series").findViewById(R.id.btn_info).performClick();
        // A series without info gives a toast instead of a dialog.
        assertEquals("Information not available.", Stand.toast());

        // Buy now adds the series and opens the cart.
        row(shop, "Chapter-wise Series").findViewById(R.id.btn_buy_now).performClick();
        // Buy Now both puts product 12 on the server cart and starts CartActivity; the badge
        // counts it without the dashboard being reopened.
        started(dash, CartActivity.class);
        assertTrue(inCart(priya, 12));
        assertEquals("1", text(shop, R.id.txt_item_count));
    }

    @Test
    public void theCartShowsTheServersAmountsRemovesAnItemForTheShopAndCheckoutStaysUnpaid() {
        Db.User priya = user("priya@example.com");
        // Products 21 and 22 make two cart rows, the first of them the Mock Test Series.
        cart(priya, 21, 22);
        FragmentActivity dash = dashboard("priya@example.com", "priya123");
        View shop = shop(dash);
        assertEquals("2", text(shop, R.id.txt_item_count));
        shop.findViewById(R.id.btn_go_cart).performClick();
        Intent open = started(dash, CartActivity.class);
        // Built from the captured intent, so the cart screen receives exactly the extras the
        // dashboard sent.
        Activity cart = Robolectric.buildActivity(CartActivity.class, open).setup().get();
        ViewGroup items = cart.findViewById(R.id.layout_items);
        assertTrue(Stand.waitFor(() -> items.getChildCount() == 2));

        // ShopApi.cart returns the server's totals and a "cart" list of item maps; expected
        // strings are derived from it rather than fixed, so price changes in the seed data do not
        // break the test.
        Map<String, Object> server = ShopApi.cart(priya);
        @SuppressWarnings("unchecked")
        Map<String, Object> mock = ((List<Map<String, Object>>) server.get("cart")).get(0);
        View first = items.getChildAt(0);
        assertEquals("Mock Test Series", text(first, R.id.txt_series));
        assertEquals("Mathematics", text(first, R.id.txt_subject));
        // A row shows the net amount with its currency prefix, then two spaces, then price,
        // discount and taxes in parentheses as plain formatted numbers.
        assertEquals(amount(mock.get("net_amt")) + "  (price " + Utilities.formatNumber(((Number) mock.get("sub_total")).floatValue()) + ", discount "
                + Utilities.formatNumber(((Number) mock.get("discount")).floatValue()) + ", taxes "
                + Utilities.formatNumber(((Number) mock.get("taxes")).floatValue()) + ")", text(first, R.id.txt_amount));
        assertEquals(amount(server.get("sub_total")), text(cart, R.id.txt_sub_total));
        // The discount total is shown as a subtraction, with "- " before the currency prefix.
        assertEquals("- " + amount(server.get("discount")), text(cart, R.id.txt_discount));
        assertEquals(amount(server.get("taxes")), text(cart, R.id.txt_taxes));
        assertEquals(amount(server.get("net_amt")), text(cart, R.id.txt_net_amt));

        // Removing the second item: the server's new totals, and the shop's badge and row follow.
        items.getChildAt(1).findViewById(R.id.btn_remove).performClick();
        assertTrue(Stand.waitFor(() -> items.getChildCount() == 1));
        assertFalse(inCart(priya, 22));
        // After a removal the screen shows the total the server recomputed, re-read here from
        // ShopApi.cart.
        assertEquals(amount(ShopApi.cart(priya).get("net_amt")), text(cart, R.id.txt_net_amt));
        // The dashboard's badge and rows react to a change made on another screen, so they are
        // polled rather than read once.
        assertTrue(Stand.waitFor(() -> "1".equals(text(shop, R.id.txt_item_count))));
        assertTrue(Stand.shown(row(shop, "Revision Series").findViewById(R.id.btn_buy_now)));

        // Checkout: the billing stand-in answers unpaid, so no order is placed.
        cart.findViewById(R.id.btn_checkout).performClick();
        // String.valueOf is used because the shadow's message may be a CharSequence or null while
        // the dialog is still being built.
        assertTrue(Stand.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && "Payment is not available.".equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()))));
        // A refused payment leaves every piece of state alone: the placed flag, the cart item, the
        // purchases table and the open cart screen.
        assertFalse(PreferenceHelper.getBooleanPreferenceValue(app, PreferenceHelper.CART_PLACED));
        assertTrue(inCart(priya, 21));
        synchronized (StubServer.LOCK) {
            assertFalse(Db.has(ShopApi.purchases, priya.id, 21));
        }
        assertFalse(cart.isFinishing());
    }

    @Test
    public void aPurchasedSeriesOpensItsPapersToDownloadAndToSaveAnAnswerLink() throws Exception {
        Db.User asha = user("asha@example.com");
        FragmentActivity dash = dashboard("asha@example.com", "asha123");
        View shop = shop(dash);
        shop.findViewById(R.id.old_layout).performClick();
        View owned = row(shop, "Full Syllabus Series");
        // Asha owns product 11, so its row says "Purchased" and its Buy Now button opens the
        // papers instead of the cart.
        assertEquals("Purchased", text(owned, R.id.txt_price));
        owned.findViewById(R.id.btn_buy_now).performClick();
        Intent open = started(dash, TestSeriesNewActivity.class);
        // The product id travels as a string extra, which is why the other tests build this intent
        // by hand with "11".
        assertEquals("11", open.getStringExtra("product_id"));

        FragmentActivity papers = Robolectric.buildActivity(TestSeriesNewActivity.class, open).setup().get();
        assertTrue(Stand.waitFor(() -> Stand.shown(papers.findViewById(R.id.layout_container))));
        assertEquals("Accountancy", text(papers, R.id.txt_subject));
        assertEquals("Full Syllabus Series", text(papers, R.id.txt_product));
        ViewPager pager = papers.findViewById(R.id.paper_viewpager);
        // Three papers, whose page titles are their serial numbers.
        assertEquals(3, pager.getAdapter().getCount());
        assertEquals("3", pager.getAdapter().getPageTitle(2).toString());

        // Paper 3 is not out yet: its date, no download.
        pager.setCurrentItem(2);
        // Paper 113 is not released, so its remark starts with "Will be uploaded on" followed by a
        // line break, then its date.
        assertTrue(Stand.waitFor(() -> text(page(papers, "113"), R.id.txt_paper_remark).startsWith("Will be uploaded on\n")));
        assertFalse(Stand.shown(page(papers, "113").findViewById(R.id.btn_paper_download)));

        // Paper 2 is open: download it from the server and open it.
        pager.setCurrentItem(1);
        // The result is not asserted; page() throws below if the page is still missing.
        Stand.waitFor(() -> Stand.shown(page(papers, "112")));
        View paper2 = page(papers, "112");
        Intent viewer = download(papers, paper2.findViewById(R.id.btn_paper_download));
        assertEquals("application/pdf", viewer.getType());
        // ISO-8859-1 maps every byte to exactly one char, so the binary PDF survives the
        // conversion for the startsWith and contains checks.
        String pdf = new String(Files.readAllBytes(new File(viewer.getData().getPath()).toPath()), StandardCharsets.ISO_8859_1);
        assertTrue(pdf.startsWith("%PDF") && pdf.contains("Full Syllabus Series - Paper 2"));

        // Save an answer-sheet link: stored, then shown with its date.
        String link = "https://drive.google.com/file/d/asha-p2-" + System.nanoTime() + "/view";
        Dialog dialog = upload(paper2.findViewById(R.id.btn_upload), link);
        assertEquals("Answer sheet link submitted successfully.", Stand.toast());
        assertFalse(dialog.isShowing());
        ShopApi.Sheet saved = sheet(asha, 112);
        assertEquals(link, saved.link);
        // The expected remark is built from the date the server stored for the sheet, through
        // onScreen.
        String when = "Uploaded on " + onScreen(saved.date) + ".";
        assertTrue(Stand.waitFor(() -> when.equals(text(page(papers, "112"), R.id.txt_scan_remark))));
        assertTrue(Stand.shown(page(papers, "112").findViewById(R.id.btn_ans_download)));
        PaperModel paper = paperPage(papers, "112").paperModel;
        // The suggested remark comes from the paper model's suggested_start_date, formatted with
        // the same date and time helpers.
        assertEquals("Uploaded on " + Utilities.ParseDate(paper.suggested_start_date) + " at "
                + Utilities.ParseTime(paper.suggested_start_date) + ".", text(page(papers, "112"), R.id.txt_suggested_remark));
        // Reopening the upload dialog must prefill the link just saved.
        page(papers, "112").findViewById(R.id.btn_upload).performClick();
        assertEquals(link, ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.txt_link)).getText().toString());
    }

    @Test
    public void thePapersKeepTheirStateWhenTheSystemRecreatesTheScreen() {
        Stand.login("asha@example.com", "asha123");
        ActivityController<TestSeriesNewActivity> papers = Robolectric.buildActivity(TestSeriesNewActivity.class,
                new Intent().putExtra("product_id", "11")).setup();
        assertTrue(Stand.waitFor(() -> Stand.shown(papers.get().findViewById(R.id.layout_container))));
        // Captured before recreate; afterwards page() searches the fragments of the rebuilt
        // activity returned by papers.get().
        String remark = text(page(papers.get(), "112"), R.id.txt_paper_remark);
        papers.recreate();
        assertTrue(Stand.waitFor(() -> Stand.shown(papers.get().findViewById(R.id.layout_container))));
        assertEquals(remark, text(page(papers.get(), "112"), R.id.txt_paper_remark));
    }

    @Test
    public void anEmptyOrMalformedAnswerLinkIsRefused() {
        Db.User asha = user("asha@example.com");
        Stand.login("asha@example.com", "asha123");
        FragmentActivity papers = Robolectric.buildActivity(TestSeriesNewActivity.class,
                new Intent().putExtra("product_id", "11")).setup().get();
        assertTrue(Stand.waitFor(() -> Stand.shown(papers.findViewById(R.id.layout_container))));
        // A sheet for paper 112 may or may not exist already, so its link, or null, is kept to
        // prove that both refused attempts leave it unchanged.
        ShopApi.Sheet before = sheet(asha, 112);
        String stored = before == null ? null : before.link;

        // An empty link and a non-URL text are refused with different toasts, and the dialog stays
        // open for another try.
        Dialog dialog = upload(page(papers, "112").findViewById(R.id.btn_upload), "");
        assertEquals("Please enter google drive link.", Stand.toast());
        ((EditText) dialog.findViewById(R.id.txt_link)).setText("my answers on drive");
        dialog.findViewById(R.id.btn_save).performClick();
        assertEquals("Please enter valid drive link.", Stand.toast());
        assertTrue(dialog.isShowing());
        ShopApi.Sheet after = sheet(asha, 112);
        assertEquals(stored, after == null ? null : after.link);
    }

    @Test
    public void aPaperPushWhileThePapersAreOpenShowsThatPapersFreshStateAndLaterSavesWork() {
        Db.User asha = user("asha@example.com");
        Stand.login("asha@example.com", "asha123");
        FragmentActivity papers = Robolectric.buildActivity(TestSeriesNewActivity.class,
                new Intent().putExtra("product_id", "11")).setup().get();
        ViewPager pager = papers.findViewById(R.id.paper_viewpager);
        assertTrue(Stand.waitFor(() -> pager.getAdapter() != null));
        assertFalse(Stand.shown(page(papers, "112").findViewById(R.id.btn_checked)));
        // The task list is set so that the papers screen is the base and top activity of the only
        // running task while the push is handled.
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        task.baseActivity = task.topActivity = papers.getComponentName();
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(List.of(task));
        // A checked sheet is written straight into the server table, so the state that the screen
        // fetches after the push shows paper 112 as checked.
        ShopApi.Sheet checked = new ShopApi.Sheet();
        checked.user_id = asha.id;
        checked.paper_id = 112;
        checked.link = "https://drive.google.com/file/d/asha-p2/view";
        checked.date = checked.checked = Db.now();
        synchronized (StubServer.LOCK) {
            ShopApi.sheets.removeIf(x -> x.user_id == asha.id && x.paper_id == 112);
            ShopApi.sheets.add(checked);
        }
        try {
            // The service gets the extras a paper push carries; startCommand(0, 1) passes no flags
            // and start id 1.
            Robolectric.buildService(FirebaseMessageService.class, new Intent().putExtra("action", "TEST_SERIES_PAPER")
                    .putExtra("line_1", "Paper 2 is checked").putExtra("line_2", "See your marks.")
                    .putExtra("paper_id", "112").putExtra("product_id", "11").putExtra("sr_no", "2")).create().startCommand(0, 1);
            // The push, with sr_no 2, moves the pager to item 1 and refreshes that page into its
            // checked state.
            assertTrue(Stand.waitFor(() -> pager.getCurrentItem() == 1 && Stand.shown(page(papers, "112").findViewById(R.id.btn_checked))));
            assertTrue(text(page(papers, "112"), R.id.txt_checked_remark).startsWith("Uploaded on "));

            String later = checked.link + "?v=2";
            upload(page(papers, "112").findViewById(R.id.btn_upload), later);
            assertEquals("Answer sheet link submitted successfully.", Stand.toast());
            // A save after the push must update this page's model, which shows the page kept
            // working with fresh data.
            assertTrue(Stand.waitFor(() -> paperPage(papers, "112").paperModel.my_ans_link.equals(later)));
            assertTrue(Stand.shown(page(papers, "112").findViewById(R.id.btn_checked)));
            assertFalse(papers.isFinishing());
        } finally {
            synchronized (StubServer.LOCK) {
                ShopApi.sheets.remove(checked);
            }
        }
    }

    @Test
    public void theOlderPapersScreenShowsTheFirstPaperDownloadsItAndSavesALink() throws Exception {
        Db.User rohan = user("rohan@example.com");
        Stand.login("rohan@example.com", "rohan123");
        // The older papers screen, for Rohan's product 21, shows only the first paper.
        Activity papers = Robolectric.buildActivity(TestSeriesActivity.class, new Intent().putExtra("product_id", "21")).setup().get();
        assertTrue(Stand.waitFor(() -> Stand.shown(papers.findViewById(R.id.layout_container))));
        assertEquals("Mock Test Series", text(papers, R.id.txt_product));
        assertTrue(text(papers, R.id.txt_paper_remark).startsWith("Uploaded on "));

        Intent viewer = download(papers, papers.findViewById(R.id.btn_paper_download));
        String pdf = new String(Files.readAllBytes(new File(viewer.getData().getPath()).toPath()), StandardCharsets.ISO_8859_1);
        assertTrue(pdf.contains("Mock Test Series - Paper 1"));

        String link = "https://drive.example.com/rohan/" + System.nanoTime() + ".pdf";
        upload(papers.findViewById(R.id.btn_upload), link);
        assertEquals("Answer sheet link submitted successfully.", Stand.toast());
        // Paper 211 is the first paper of product 21.
        ShopApi.Sheet saved = sheet(rohan, 211);
        assertNotNull(saved);
        assertEquals(link, saved.link);
        String when = "Uploaded on " + onScreen(saved.date) + ".";
        assertTrue(Stand.waitFor(() -> when.equals(text(papers, R.id.txt_scan_remark))));
    }

    @Test
    public void theOlderPapersScreenOffersNoUploadOnceThePaperHasClosed() {
        // Paper 1 of asha's series closed three days ago (the newer screen hides both buttons then).
        Stand.login("asha@example.com", "asha123");
        // Product 11's first paper has closed, so both buttons are hidden while the remark still
        // shows its upload date.
        Activity papers = Robolectric.buildActivity(TestSeriesActivity.class, new Intent().putExtra("product_id", "11")).setup().get();
        assertTrue(Stand.waitFor(() -> Stand.shown(papers.findViewById(R.id.layout_container))));
        assertTrue(text(papers, R.id.txt_paper_remark).startsWith("Uploaded on "));
        assertFalse(Stand.shown(papers.findViewById(R.id.btn_paper_download)));
        assertFalse(Stand.shown(papers.findViewById(R.id.btn_upload)));
    }
}
