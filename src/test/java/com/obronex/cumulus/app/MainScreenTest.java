package com.obronex.cumulus.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import com.obronex.cumulus.app.firstuse.FirstUseActivity;
import com.obronex.smartapp.R;

import app.dominion.mapping.HeatingController;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class MainScreenTest {

    private static void run(int seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    /** Welcome > Demo, then the main screen it opens, settled on the demo house. */
    private static MainActivity startDemo() {
        FirstUseActivity welcome = Robolectric.buildActivity(FirstUseActivity.class).setup().get();
        welcome.findViewById(R.id.demo).performClick();
        Intent next = shadowOf(welcome).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        run(5);
        return main;
    }

    private static String text(MainActivity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static void screenshot(MainActivity activity, String name) throws Exception {
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File dir = new File("target/screens");
        dir.mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(dir, name))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    @Test
    public void demoStartShowsHouseModeAndCircle() throws Exception {
        MainActivity main = startDemo();
        assertEquals("Demo", text(main, R.id.main_screen_system_name));
        String mode = text(main, R.id.schedule_centerframe_title);
        System.out.println("MODE " + mode + " " + HeatingController.getInstance().getMode() + " entries " + HeatingController.getInstance().getEntryCount());
        assertTrue(mode, mode.equals("At home") || mode.equals("Away"));
        assertEquals(View.VISIBLE, main.findViewById(R.id.schedule_centerframe_title).getVisibility());
        assertTrue(main.findViewById(R.id.btn_mode_home).isEnabled());
        for (int id : new int[]{R.id.schedule_centerframe1, R.id.schedule_centerframe_title, R.id.schedule_centerframe_house, R.id.schedule_view, R.id.glassPane, R.id.main_root_navigation_view}) {
            View v = main.findViewById(id);
            int[] loc = new int[2]; v.getLocationOnScreen(loc);
            System.out.println("VIEW " + main.getResources().getResourceEntryName(id) + " vis=" + v.getVisibility() + " alpha=" + v.getAlpha() + " at " + loc[0] + "," + loc[1] + " " + v.getWidth() + "x" + v.getHeight() + " anim=" + v.getAnimation() + (v.getAnimation() != null ? " ended=" + v.getAnimation().hasEnded() + " started=" + v.getAnimation().hasStarted() : ""));
        }
        System.out.println("SCROLL " + ((View) main.findViewById(R.id.main_root_navigation_view)).getScrollX());
        screenshot(main, "main-screen.png");
    }
}
