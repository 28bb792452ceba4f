package org.zalbezo.android;

import static org.junit.Assert.assertNotNull;

import android.content.Intent;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class SmokeTest {
    @Test
    public void starts() {
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName("org.zalbezo.android", "org.zalbezo.android.ZalbezoActivity");
        ActivityController<ZalbezoActivity> c = Robolectric.buildActivity(ZalbezoActivity.class, intent).setup();
        assertNotNull(c.get().findViewById(R.id.pager));
    }
}
