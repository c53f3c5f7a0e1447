/*
 * Stand-in for the phone that hosts the app: Android itself, the user at the permission dialog and
 * the home screen. It runs the app under Robolectric with CalendarProvider as the device calendar,
 * opens the launcher activity from the manifest, answers the read-permission request as a user
 * would, ticks every listed calendar and saves, places a Today and a Month widget through the
 * app-widget manager, sends them the update broadcast, then prints the text each widget shows and
 * saves a picture of each to target/home/. Started by the README's run command; not a test.
 * HomeScreen, beside it, merges partial widget updates as a launcher does.
 */
package stubs;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.appwidget.AppWidgetHost;
import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.provider.CalendarContract;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public final class Home {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test public void run() throws Exception {
        Robolectric.setupContentProvider(CalendarProvider.class, CalendarContract.AUTHORITY);
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity settings = Robolectric.buildActivity(
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch)
                .setup().get();
        settle(null);
        // The user taps the permission button and allows both calendar permissions.
        tap(settings.getWindow().getDecorView(), "캘린더 읽기 허용");
        shadowOf(app).grantPermissions(Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR);
        settings.onRequestPermissionsResult(12, new String[]{Manifest.permission.READ_CALENDAR},
                new int[]{PackageManager.PERMISSION_GRANTED});
        settle(null);
        // Every calendar the screen lists is ticked, then saved; the two option boxes stay.
        tick(settings.getWindow().getDecorView());
        tap(settings.getWindow().getDecorView(), "선택 저장");
        settle(null);

        AppWidgetManager manager = AppWidgetManager.getInstance(app);
        shadowOf(manager).setAllowedToBindAppWidgets(true);
        AppWidgetHost host = new AppWidgetHost(app, 1);
        String[] names = {"Today", "Month"};
        for (int n = 0; n < names.length; n++) {
            String name = names[n];
            ComponentName provider = new ComponentName(app.getPackageName(),
                    app.getPackageName() + "." + name);
            shadowOf(host).setAppWidgetIdToAllocate(n + 1);
            int id = host.allocateAppWidgetId();
            manager.bindAppWidgetIdIfAllowed(id, provider);
            settle(new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).setComponent(provider)
                    .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[]{id}));
            View view = shadowOf(manager).getViewFor(id);
            System.out.println("\n=== " + name + " widget ===");
            print(view);
            picture(view, name.toLowerCase());
        }
    }

    /**
     * Sends the broadcast, if any, as an ordered one whose result arrives only after the receiver
     * finished its work, and keeps the main thread running until then and until it is idle.
     */
    private void settle(Intent broadcast) throws InterruptedException {
        AtomicBoolean done = new AtomicBoolean(broadcast == null);
        if (broadcast != null) app.sendOrderedBroadcast(broadcast, null, new BroadcastReceiver() {
            @Override public void onReceive(Context c, Intent i) { done.set(true); }
        }, null, Activity.RESULT_OK, null, null);
        for (int quiet = 0; quiet < 20 || !done.get(); quiet++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(25);
        }
    }

    private static boolean tap(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText()))
            return view.performClick();
        if (view instanceof ViewGroup group)
            for (int i = 0; i < group.getChildCount(); i++) if (tap(group.getChildAt(i), text)) return true;
        return false;
    }

    private static void tick(View view) {
        if (view instanceof CheckBox box && !box.getText().toString().startsWith("약 5분")
                && !box.getText().toString().equals("일정 제목 숨기기")) box.setChecked(true);
        if (view instanceof ViewGroup group)
            for (int i = 0; i < group.getChildCount(); i++) tick(group.getChildAt(i));
    }

    private static void print(View view) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView text && text.getText().length() > 0)
            System.out.println(text.getText().toString().replace("\n", " / "));
        if (view instanceof ViewGroup group)
            for (int i = 0; i < group.getChildCount(); i++) print(group.getChildAt(i));
    }

    private static void picture(View view, String name) throws Exception {
        view.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(name.equals("month") ? 1200 : 480, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        File file = new File("target/home/" + name + ".png");
        file.getParentFile().mkdirs();
        try (var out = new FileOutputStream(file)) { bitmap.compress(Bitmap.CompressFormat.PNG, 100, out); }
        System.out.println("(picture: " + file + ")");
    }
}
