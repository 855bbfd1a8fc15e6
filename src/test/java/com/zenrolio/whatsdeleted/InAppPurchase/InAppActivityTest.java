/*
 * Checks the purchase status screen against PurchaseStore. The screen shows Status: (No) with the
 * Buy button visible until a purchase is recorded. After that it shows Status: (Yes) with the
 * button gone, both on resume of the same activity and on a fresh start.
 */
package com.zenrolio.whatsdeleted.InAppPurchase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.zenrolio.whatsdeleted.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class InAppActivityTest {

    /**
     * The label text and the Buy button's visibility are checked together, since the two must
     * change as one.
     */
    private static void assertStatus(InAppActivity activity, String status, int buttonVisibility) {
        assertEquals(status, ((TextView) activity.findViewById(R.id.txtpurchasee)).getText().toString());
        assertEquals(buttonVisibility, activity.findViewById(R.id.btnPurchase).getVisibility());
    }

    @Test
    public void showsNoUntilAPurchaseIsRecorded() {
        ActivityController<InAppActivity> controller = Robolectric.buildActivity(InAppActivity.class).setup();
        InAppActivity activity = controller.get();
        // Idles so work the activity posted during setup has finished before the status is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertStatus(activity, "Status: (No)", View.VISIBLE);

        // With no store, pressing Buy records nothing.
        activity.findViewById(R.id.btnPurchase).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(new PurchaseStore(activity).isPurchased());
        assertStatus(activity, "Status: (No)", View.VISIBLE);

        // Writes the flag through PurchaseStore on the application context. The existing activity
        // shows it only after the pause and resume that follow, so the screen must refresh on
        // resume.
        new PurchaseStore(RuntimeEnvironment.getApplication()).setPurchased(true);
        controller.pause().resume();
        assertStatus(activity, "Status: (Yes)", View.GONE);

        // A new instance shows the flag is persisted, not just held by the old activity.
        controller.pause().stop().destroy();
        InAppActivity again = Robolectric.buildActivity(InAppActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertStatus(again, "Status: (Yes)", View.GONE);
    }
}
