/*
 * Stand-in for the home screen's side of partial widget updates, which Robolectric's app-widget
 * manager leaves out: like a launcher, it merges the given views into each widget already shown.
 * Registered for every run through src/test/resources/robolectric.properties.
 */
package stubs;

import android.appwidget.AppWidgetManager;
import android.widget.RemoteViews;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAppWidgetManager;

@Implements(AppWidgetManager.class)
public class HomeScreen extends ShadowAppWidgetManager {
    @Implementation
    protected void partiallyUpdateAppWidget(int[] ids, RemoteViews views) {
        for (int id : ids)
            if (getViewFor(id) != null) views.reapply(RuntimeEnvironment.getApplication(), getViewFor(id));
    }
}
