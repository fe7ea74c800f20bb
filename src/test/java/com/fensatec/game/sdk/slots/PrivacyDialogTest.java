/*
 * Shows PrivacyDialog over a launched MainActivity and drives it through its views. The app name
 * must be the bolded span, the link span must open LinkActivity on the privacy address while the
 * dialog stays up, and the button must close the dialog, save the consent flag and report success
 * once.
 */
package com.fensatec.game.sdk.slots;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.text.style.StyleSpan;
import android.view.ViewGroup;
import android.widget.TextView;

import com.fensatec.TestSupport;
import com.fensatec.callback.IFNCallback;
import com.fensatec.common.data.SharedPreUtil;
import com.fensatec.link.LinkActivity;
import com.fensatec.util.FNUtils;
import com.solvonex.spinaspell.MainActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PrivacyDialogTest {

    @After public void tearDown() { TestSupport.reset(); }

    @Test public void linkOpensPolicyAndContinueStoresConsent() {
        // launchMain would start the backend itself if none were running; starting it here sets
        // FN_PRIVACY_URL to the backend prefix plus /privacy.
        TestSupport.startBackend();
        MainActivity main = TestSupport.launchMain();
        List<String> got = new ArrayList<>();
        PrivacyDialog dialog = new PrivacyDialog(main, new IFNCallback<String>() {
            @Override public void onSuccess(String s) { got.add(s); }
            @Override public void onError(int code, String msg) { got.add("error"); }
            @Override public void onCancel() { got.add("cancel"); }
        });
        dialog.show();
        assertTrue(dialog.isShowing());

        // Walks a fixed nesting: the content view, its first child, then that child's first child,
        // whose children are the text at 0 and the button at 1; a layout change breaks these
        // casts.
        ViewGroup box = (ViewGroup) ((ViewGroup) dialog.findViewById(android.R.id.content)).getChildAt(0);
        box = (ViewGroup) box.getChildAt(0);
        TextView text = (TextView) box.getChildAt(0);
        Spanned spanned = (Spanned) text.getText();
        StyleSpan bold = spanned.getSpans(0, spanned.length(), StyleSpan.class)[0];
        assertEquals(Typeface.BOLD, bold.getStyle());
        assertEquals(FNUtils.getAppName(main),
                spanned.subSequence(spanned.getSpanStart(bold), spanned.getSpanEnd(bold)).toString());

        // Drains the intents queued while launching, so the next read returns only what the link
        // click starts.
        while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null) { }
        spanned.getSpans(0, spanned.length(), ClickableSpan.class)[0].onClick(text);
        Intent page = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(LinkActivity.class.getName(), page.getComponent().getClassName());
        assertEquals(FNUtils.getApplicationMetaData("FN_PRIVACY_URL"), page.getStringExtra(LinkActivity.INTENT_DATA_KEY_LINK));
        assertTrue(dialog.isShowing());

        TextView enter = (TextView) box.getChildAt(1);
        assertEquals("继续", enter.getText().toString());
        enter.performClick();
        // Idling runs anything the click posted before the dialog state and the preference are
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());
        assertTrue(SharedPreUtil.getBoolean(main, "isReadPrivacy", false));
        // onSuccess is expected once with an empty string, and neither onError nor onCancel.
        assertEquals(List.of(""), got);
    }
}
