package com.obronex.cumulus.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import com.obronex.cumulus.app.firstuse.FirstUseActivity;
import com.obronex.smartapp.R;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class ZzStatusShots {
    @Test
    public void shots() throws Exception {
        Robolectric.buildActivity(FirstUseActivity.class).setup().get().findViewById(R.id.demo).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        write(Robolectric.setupActivity(StatusActivity.class), "status");
        OnOffDeviceListActivity list = Robolectric.setupActivity(OnOffDeviceListActivity.class);
        shadowOf(Looper.getMainLooper()).idle();
        write(list, "onoff-list");
        ListView lv = (ListView) list.findViewById(R.id.list);
        shadowOf(lv).performItemClick(0);
        Intent open = shadowOf(list).getNextStartedActivity();
        write(Robolectric.buildActivity(OnOffDeviceMoreInformationActivity.class, open).setup().get(), "onoff-info");
        write(Robolectric.setupActivity(TroubleShootActivity.class), "troubleshoot");
        write(Robolectric.setupActivity(com.obronex.cumulus.app.systemdebug.SystemDebugActivity.class), "sysinfo");
    }

    private static void write(Activity activity, String name) throws Exception {
        shadowOf(Looper.getMainLooper()).idle();
        new File("target/screens").mkdirs();
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(new File("target/screens", name + ".png"))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
