/*
 * Drives the pay screen FayDeckActivity end to end. pay() hands an FNOrderInfo to
 * FNPurchaseManager, takes the intent the game activity started and builds the screen. Its
 * FayActFragment lists pay types, first-pay rewards and events from FNPFeature's info. Tests check
 * those lists, images, prices and the customer-service entrance, or go through FayWebFragment's
 * page and the backend's confirm to the FnPaymentNotifier answers kept in results. setUp waits
 * until the pay feature and customer service are known, and tearDown puts those shared singletons
 * back before TestSupport.reset.
 */
package com.fensatec.sdk.overseas.fay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.fensatec.FNContext;
import com.fensatec.TestSupport;
import com.fensatec.event.EventManager;
import com.fensatec.liboversea.R;
import com.fensatec.notifier.FnPaymentNotifier;
import com.fensatec.purchase.FNOrderInfo;
import com.fensatec.purchase.FNOrderResult;
import com.fensatec.purchase.FNPFeature;
import com.fensatec.purchase.FNPurchaseManager;
import com.fensatec.sdk.overseas.fay.fayact.FayActFragment;
import com.fensatec.sdk.overseas.fay.fayweb.FayWebFragment;
import com.solvonex.spinaspell.MainActivity;

import net.aihelp.init.AIHelpSupport;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import standin.backend.StandInBackend;

@RunWith(RobolectricTestRunner.class)
public class FayDeckActivityTest {
    private StandInBackend backend;
    private MainActivity main;
    private final List<String> results = new ArrayList<>();
    /**
     * Each entry is an event name and its p_type, so a pay type's id shows which method raised it.
     */
    private final List<String> events = new ArrayList<>();

    @Before
    public void setUp() {
        backend = TestSupport.startBackend();
        main = TestSupport.launchMain();
        // OverseaProvider asks for the pay feature and the SDK info when the main activity starts.
        TestSupport.waitFor(() -> FNPFeature.getInstance().isEnabled() && FNContext.hasCustomerService);
        // Set after the wait, so only events from the test's own pay are recorded.
        EventManager.getInstance().setEventListener((name, p) -> events.add(name + ":" + p.get("p_type")));
    }

    @After
    public void tearDown() {
        // These singletons outlive the test. Clearing the listener, the resume flag, the
        // customer-service flag and the recorded AIHelp requests keeps them from leaking into the
        // next test.
        EventManager.getInstance().setEventListener(null);
        FayDeckManager.getInstance().isListeningResume = false;
        FNContext.hasCustomerService = false;
        AIHelpSupport.clearRequests();
        TestSupport.reset();
    }

    /** The game's pay of an order of amountUsd cents; answers the pay screen it opened. */
    private FayDeckActivity pay(int amountUsd) {
        // amountUsd is in cents: 499 shows as "$4.99" and 99 fits only the IAB type.
        FNOrderInfo order = new FNOrderInfo("spin_coins_500", "spin_coins_500", "shop", amountUsd,
                "p", "500 coins", "coins", "", "");
        FNPurchaseManager.getInstance().pay(order, new FnPaymentNotifier() {
            public void onSuccess(FNOrderResult r) { results.add("success:" + r.orderid); }
            public void onCancel() { results.add("cancel"); }
            public void onFailed(int code, String msg) { results.add("failed:" + code + ":" + msg); }
        });
        // Popping the next started intent and asserting its class makes a missing or different pay
        // screen fail here.
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(FayDeckActivity.class.getName(), next.getComponent().getClassName());
        FayDeckActivity deck = Robolectric.buildActivity(FayDeckActivity.class, next).setup().get();
        // One 100 ms frame lets the RecyclerViews lay out, so findViewHolderForAdapterPosition
        // returns holders.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)); // a frame: lists lay out
        return deck;
    }

    private static Fragment shown(FayDeckActivity deck) {
        // The screen swaps its fragments in android.R.id.content, so this returns whichever one is
        // current.
        return deck.getSupportFragmentManager().findFragmentById(android.R.id.content);
    }

    private static RecyclerView list(FayDeckActivity deck, int id) {
        return deck.findViewById(id);
    }

    /**
     * Plain prefix match over the request log, unlike LoginTest's "?" rule; "/pay/web" counts any
     * path that starts with it.
     */
    private int count(String pathPrefix) {
        int n = 0;
        for (String r : backend.requests()) {
            if (r.startsWith(pathPrefix)) n++;
        }
        return n;
    }

    /** Opens the web page of the second pay type (23100) with two quick confirm taps. */
    private FayWebFragment openWebPay(FayDeckActivity deck) {
        RecyclerView types = list(deck, R.id.fay_act_rv_p_type);
        // Position 1 is the second pay type, 23100, which pays through a web page.
        types.findViewHolderForAdapterPosition(1).itemView.performClick();
        View confirm = deck.findViewById(R.id.fay_act_btn_confirm);
        // Two confirm taps in a row: the screen's 2 s guard must drop the second, which the single
        // /pay/web request proves.
        confirm.performClick();
        confirm.performClick();
        // The web page opens after the backend answers, so the test waits for the fragment to
        // swap.
        TestSupport.waitFor(() -> shown(deck) instanceof FayWebFragment);
        assertEquals("the second tap within 2 s is dropped", 1, count("/pay/web"));
        return (FayWebFragment) shown(deck);
    }

    @Test
    public void webPayShowsTheInfoAndEndsInSuccessWithTheOrderCredited() throws Exception {
        FayDeckActivity deck = pay(499);
        assertTrue(shown(deck) instanceof FayActFragment);
        // 11 and 23100 take 499 cents (23201 only 999), and the fold adds the "more" row.
        assertEquals(3, list(deck, R.id.fay_act_rv_p_type).getAdapter().getItemCount());
        // Two first-pay reward rows and two total-event rows come from the backend's info.
        assertEquals(2, list(deck, R.id.fay_act_rv_first).getAdapter().getItemCount());
        assertEquals(2, list(deck, R.id.fay_act_rv_total_event).getAdapter().getItemCount());
        assertEquals(View.VISIBLE, deck.findViewById(R.id.fay_act_cl_first).getVisibility());
        assertEquals(View.VISIBLE, deck.findViewById(R.id.fay_act_cl_tips).getVisibility());
        // The customer-service icon opens AIHelp, whose recorded request is checked below.
        deck.findViewById(R.id.fay_act_iv_cs).performClick();
        // The "pay" entrance the backend's SDK info names, with the FAQ text.
        assertEquals("[pay|{\"direct_send\":\"I have a question about a payment.\"}]",
                AIHelpSupport.requests().toString());
        // The local price is shown as given and the USD price comes from the 499 cents; the first
        // event's countdown shows one day.
        assertEquals("€4.59", text(deck, R.id.fay_act_tv_local_price));
        assertEquals("$4.99", text(deck, R.id.fay_act_tv_usd_price));
        assertEquals("Ends in 1d 00:00:00", text(deck, R.id.fay_act_tv_first_event_time));
        // The backend's placeholder images: a logo of its own for each pay type, reward and event icons.
        RecyclerView types = list(deck, R.id.fay_act_rv_p_type);
        // Images load asynchronously, so the wait polls until every checked image has a non-zero
        // centre pixel.
        TestSupport.waitFor(() -> color(types, 0, R.id.fay_item_p_type_iv_logo) != 0
                && color(types, 1, R.id.fay_item_p_type_iv_logo) != 0
                && color(list(deck, R.id.fay_act_rv_first), 0, R.id.fay_item_first_bonus_iv_icon) != 0
                && color(list(deck, R.id.fay_act_rv_total_event), 0, R.id.fay_item_total_event_iv_icon) != 0);
        // Different centre colours show that each pay type got its own logo.
        assertNotEquals(color(types, 0, R.id.fay_item_p_type_iv_logo), color(types, 1, R.id.fay_item_p_type_iv_logo));

        FayWebFragment web = openWebPay(deck);
        WebView page = web.getView().findViewById(R.id.fay_web_wv);
        String url = shadowOf(page).getLastLoadedUrl();
        // The page must come from the backend, with the new order's id as a query parameter.
        assertTrue(url, url.startsWith(backend.prefix() + "/pay/page?orderid="));
        // The id is taken from the URL, so the confirm and the credit check use the same order.
        String orderId = Uri.parse(url).getQueryParameter("orderid");

        // What the page's pay button does: confirm on the backend, then tell the app.
        post(backend.prefix() + "/pay/page/confirm", "fn_orderid=" + orderId);
        // A Ret of 0 ends the pay in success: one success callback with this order's id, the
        // screen finishing and one onFaySuccess event for 23100.
        web.sendToNative("{\"Ret\":0}");
        TestSupport.waitFor(() -> !results.isEmpty());
        assertEquals("[success:" + orderId + "]", results.toString());
        assertTrue(backend.isCredited(orderId));
        assertTrue(deck.isFinishing());
        assertEquals("[onFaySuccess:23100]", events.toString());
    }

    @Test
    public void refusedWebPayFailsBackToTheMethodsAndCloseCancels() {
        FayDeckActivity deck = pay(499);
        FayWebFragment web = openWebPay(deck);
        // A non-zero Ret returns to the method list with a "Payment failed" toast and reports
        // nothing to the game yet.
        web.sendToNative("{\"Ret\":1,\"Msg\":\"refused\"}");
        TestSupport.waitFor(() -> shown(deck) instanceof FayActFragment);
        assertEquals("Payment failed", ShadowToast.getTextOfLatestToast());
        assertTrue(results.isEmpty());
        // The refused order must not have been credited on the backend.
        assertFalse(backend.isCredited(FNOrderResult.getInstance().orderid));

        // Closing the screen after a failure reports one cancel.
        deck.findViewById(R.id.fay_act_iv_close).performClick();
        assertEquals("[cancel]", results.toString());
        assertTrue(deck.isFinishing());
    }

    @Test
    public void iabTypeEndsInTheUnpaidStoresCancel() {
        FayDeckActivity deck = pay(499);
        // No type is tapped first, so the confirm uses the type at position 0, the store (IAB)
        // type.
        deck.findViewById(R.id.fay_act_btn_confirm).performClick();
        // GooglePay reports the store's USER_CANCELED (1) as the order's failure.
        TestSupport.waitFor(() -> count("/pay/fail") == 1);
        TestSupport.waitFor(() -> "Payment failed".equals(ShadowToast.getTextOfLatestToast()));
        // The failure request carries the store's code 1.
        assertTrue(backend.requests().toString().contains("code=1"));
        assertEquals(0, count("/pay/web"));
        assertEquals(1, count("/pay/order"));
        assertTrue(results.isEmpty());

        // Back after the store failure reports one cancel.
        deck.onBackPressed();
        assertEquals("[cancel]", results.toString());
    }

    @Test
    public void emptySectionsHideAndAnInfoWithoutListFails() throws Exception {
        // The info is copied by parsing its text, so the edits below build a new object that
        // setEnabled then installs.
        JSONObject info = new JSONObject(FNPFeature.getInstance().getInfo().toString());
        // Empty firstPayRewards and act arrays must hide the first-pay and total-event sections.
        info.put("firstPayRewards", new JSONArray()).put("act", new JSONArray());
        FNPFeature.getInstance().setEnabled(true, info);
        FayDeckActivity deck = pay(99);
        assertEquals(View.GONE, deck.findViewById(R.id.fay_act_cl_first).getVisibility());
        assertEquals(View.GONE, deck.findViewById(R.id.fay_act_cl_total_event).getVisibility());
        // Only the IAB type takes 99 cents, plus the "more" row.
        assertEquals(2, list(deck, R.id.fay_act_rv_p_type).getAdapter().getItemCount());
        deck.onBackPressed();
        assertEquals("[cancel]", results.toString());

        // "list" is removed from the info object handed to setEnabled. The next pay is expected to
        // fail with -1 "Invalid List Info" and finish at once, with no event.
        info.remove("list");
        results.clear();
        FayDeckActivity bad = pay(499);
        assertEquals("[failed:-1:Invalid List Info]", results.toString());
        assertTrue(bad.isFinishing());
        // Neither pay in this test raised an event.
        assertTrue(events.isEmpty());
    }

    @Test
    public void rowsBoundAgainKeepTheColumnWidthAndShowOnlyTheirOwnIconAndLoadingCloses() throws Exception {
        JSONObject info = new JSONObject(FNPFeature.getInstance().getInfo().toString());
        // A long reward description widens the name label, which sets the column width checked
        // below.
        info.getJSONArray("firstPayRewards").getJSONObject(0)
                .put("desc", "+100 coins, a lucky spin every day for a whole week and a golden wheel on the weekend");
        // An empty "img" gives the second event no icon.
        info.getJSONArray("act").getJSONObject(1).put("img", "");
        FNPFeature.getInstance().setEnabled(true, info);
        FayDeckActivity deck = pay(499);

        // A holder made after the wide label was bound (the pool ran out) keeps its width.
        RecyclerView first = list(deck, R.id.fay_act_rv_first);
        // The label width of the first row bound to the long description is the width every row
        // must keep.
        int wide = first.findViewHolderForAdapterPosition(0).itemView
                .findViewById(R.id.fay_item_first_bonus_tv_name).getLayoutParams().width;
        RecyclerView.Adapter adapter = first.getAdapter();
        // A holder made and bound after the first layout stands in for one created when the pool
        // ran out; it must get the same width.
        RecyclerView.ViewHolder extra = adapter.createViewHolder(first, 0);
        adapter.bindViewHolder(extra, 1);
        assertEquals(wide, extra.itemView.findViewById(R.id.fay_item_first_bonus_tv_name).getLayoutParams().width);

        // A row that showed an icon, bound to an entry without one, shows none.
        RecyclerView events = list(deck, R.id.fay_act_rv_total_event);
        TestSupport.waitFor(() -> color(events, 0, R.id.fay_item_total_event_iv_icon) != 0);
        RecyclerView.ViewHolder row = events.findViewHolderForAdapterPosition(0);
        // Rebinding the holder that showed row 0's icon to row 1, which has none, must clear the
        // image, not leave the old one.
        events.getAdapter().bindViewHolder(row, 1);
        assertNull(((ImageView) row.itemView.findViewById(R.id.fay_item_total_event_iv_icon)).getDrawable());

        // A fast answer hides the loading before its posted show has run.
        FayActFragment methods = (FayActFragment) shown(deck);
        // showLoading posts its show to the main looper. Calling hideLoading before the looper
        // runs, then idling, must leave the dialog hidden.
        methods.showLoading();
        methods.hideLoading();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    /** The centre colour of an image in a list row, 0 while it shows none; a frame passes first. */
    private static int color(RecyclerView list, int position, int id) {
        // A 16 ms idle lets a frame pass, so posted image loads can land before the image is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
        Drawable image = ((ImageView) list.findViewHolderForAdapterPosition(position).itemView.findViewById(id)).getDrawable();
        // No image, or one that is not a bitmap, counts as 0. A fully transparent centre pixel
        // also reads as 0.
        if (!(image instanceof BitmapDrawable)) {
            return 0;
        }
        Bitmap bitmap = ((BitmapDrawable) image).getBitmap();
        // The centre pixel is enough to tell two images apart, as the logo check does.
        return bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2);
    }

    private static String text(FayDeckActivity deck, int id) {
        return ((android.widget.TextView) deck.findViewById(id)).getText().toString();
    }

    /**
     * Sends a form-encoded POST as the page's pay button would; a non-200 answer fails the test.
     */
    private static void post(String url, String body) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        try (OutputStream out = c.getOutputStream()) {
            out.write(body.getBytes(StandardCharsets.UTF_8));
        }
        assertEquals(200, c.getResponseCode());
        c.disconnect();
    }
}
