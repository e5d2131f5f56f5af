/*
 * Checks that a boot broadcast starts VoluMIUIService only once the start-after-boot preference is
 * stored as true.
 */
package com.pro.volumiui10pro.service;

import static com.pro.volumiui10pro.TestSupport.app;
import static com.pro.volumiui10pro.TestSupport.idle;
import static com.pro.volumiui10pro.TestSupport.nextStartedService;
import static com.pro.volumiui10pro.TestSupport.prefs;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Intent;

import com.pro.volumiui10pro.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BootReceiverTest {

    @Test
    public void bootStartsTheServiceOnlyWhenTheSettingIsOn() {
        // With the preference absent the receiver reads false and starts nothing.
        app().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        idle();
        assertNull(nextStartedService());

        prefs().edit().putBoolean(app().getString(R.string.start_after_boot_key), true).commit();
        app().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        idle();
        // nextStartedService removes each start it returns, so this sees only the start from the
        // second boot.
        assertEquals(VoluMIUIService.class.getName(), nextStartedService().getComponent().getClassName());
    }
}
