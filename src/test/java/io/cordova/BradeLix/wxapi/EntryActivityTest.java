/*
 * Checks that each of the two entry activities finishes on every launch. It covers a launch whose
 * intent carries command type 1, a new intent with type 5 delivered to the running instance, and a
 * launch with an empty intent.
 */
package io.cordova.BradeLix.wxapi;

import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** The WeChat entries take the callback intent (a first one, a second one, an empty one) and close. */
@RunWith(RobolectricTestRunner.class)
public class EntryActivityTest {

    @Test
    public void bothEntriesTakeTheCallbackAndClose() {
        for (Class<? extends Activity> entry : new Class[]{WXEntryActivity.class, WXPayEntryActivity.class}) {
            Intent callback = new Intent().putExtra("_wxapi_command_type", 1);
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(entry, callback).setup();
            assertTrue(entry.getSimpleName(), controller.get().isFinishing());

            Intent second = new Intent().putExtra("_wxapi_command_type", 5);
            // newIntent goes through onNewIntent, and assertSame expects the activity to adopt
            // that intent as its own.
            controller.newIntent(second);
            assertSame(second, controller.get().getIntent());
            assertTrue(controller.get().isFinishing());

            assertTrue(Robolectric.buildActivity(entry).setup().get().isFinishing());
        }
    }
}
