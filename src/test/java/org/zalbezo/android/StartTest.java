/*
 * Starts the main activity, saves a picture of its start screen and checks the action bar tabs and
 * the tabs on which the filter panel shows. The native graphics mode lets the window's decor view
 * draw real pixels into the bitmap. The FreshDb rule wraps each test run.
 */
package org.zalbezo.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.ListView;

import androidx.appcompat.app.ActionBar;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartTest {

    @Rule
    public final FreshDb db = new FreshDb();

    /**
     * The launcher opens the four tabs; the filter panel, switched on from the menu, shows on
     * Costs and Income only. The start screen is also saved as target/start.png.
     */
    @Test
    public void launcherShowsTabsAndFilterPanelOnCostsAndIncome() throws Exception {
        ZalbezoActivity a = Screens.start();
        // The picture is taken before any tab or menu change, so it shows the screen exactly as
        // launched.
        screenshot(a, new File("target/start.png"));

        ActionBar bar = a.getSupportActionBar();
        assertEquals(4, bar.getTabCount());
        String[] titles = {"Accounts", "Costs", "Income", "Budgets"};
        for (int i = 0; i < titles.length; i++) {
            assertEquals(titles[i], bar.getTabAt(i).getText().toString());
        }
        // The panel is looked up once and read again after each tab switch, so the same view has
        // its visibility changed as tabs change.
        View panel = a.findViewById(R.id.main_filter_panel);

        // The filter is switched on from the menu only after Costs (tab 1) is selected, because
        // the check that follows expects it to show on that tab.
        bar.selectTab(bar.getTabAt(1));
        Screens.idle();
        shadowOf(a).clickMenuItem(R.id.menu_filter);
        Screens.idle();
        assertEquals(View.VISIBLE, panel.getVisibility());
        ListView rows = (ListView) panel.findViewById(R.id.filter_list_button);
        assertEquals(5, rows.getAdapter().getCount());

        // With the filter still on, Income (tab 2) keeps the panel visible and Accounts (tab 0)
        // hides it.
        bar.selectTab(bar.getTabAt(2));
        Screens.idle();
        assertEquals(View.VISIBLE, panel.getVisibility());
        bar.selectTab(bar.getTabAt(0));
        Screens.idle();
        assertEquals(View.GONE, panel.getVisibility());
    }

    /**
     * Draws the decor view at its laid-out width and height into an ARGB_8888 bitmap and writes it
     * as PNG; the quality value 100 has no effect on PNG, which is lossless.
     */
    private static void screenshot(ZalbezoActivity a, File file) throws Exception {
        View root = a.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // FileOutputStream cannot create a file in a directory that does not exist, so the target
        // directory is made first.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        assertTrue(file.length() > 0);
    }
}
