/*
 * Starts the app as the launcher would, from the package's launch intent. It runs under
 * HomeTest.DeviceApp on a 360×640 dp xxhdpi device. It waits until the first shown RecyclerView
 * holds more than one item, then prints every non-empty visible text in depth-first order. Last,
 * it lays out the decor view and draws it into target/start.png.
 */
package com.calvotro.jewel;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * The start: `mvn -q test -Dtest=StartApp` starts the replacement server, launches the app as Android does
 * (the Application, on a device with an ANDROID_ID, then the manifest's launcher activity), lets the
 * first screen load, prints the texts shown and writes target/start.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xxhdpi", application = HomeTest.DeviceApp.class)
public class StartApp {
    @Test
    public void start() throws Exception {
        // Asks the package manager for the launch intent, so the manifest, not this test, decides
        // which activity opens.
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(launcher, launch).setup().visible().get();
        View root = activity.getWindow().getDecorView();
        // More than one item is required, and the wait allows 20 s because the first screen loads
        // over the network.
        Ui.waitUntil(() -> firstList(root) != null && firstList(root).getAdapter().getItemCount() > 1, 20000);
        List<String> texts = new ArrayList<>();
        collectTexts(root, texts);
        for (String text : texts) System.out.println(text);
        // 1080×1920 pixels is 360×640 dp at xxhdpi's scale factor of 3, the size set in @Config.
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 1920);
        Bitmap bitmap = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/start.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screenshot: target/start.png");
    }

    private static RecyclerView firstList(View view) {
        // Returns the first shown RecyclerView that has an adapter, searching depth-first; a
        // hidden list or one with no adapter is passed over.
        if (view instanceof RecyclerView && view.isShown() && ((RecyclerView) view).getAdapter() != null) return (RecyclerView) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                RecyclerView found = firstList(((ViewGroup) view).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    private static void collectTexts(View view, List<String> texts) {
        // A view that isn't shown cuts off its whole subtree, so texts on hidden pages or tabs are
        // left out.
        if (!view.isShown()) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) texts.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collectTexts(((ViewGroup) view).getChildAt(i), texts);
        }
    }
}
