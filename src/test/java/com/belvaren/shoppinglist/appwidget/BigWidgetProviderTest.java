package com.belvaren.shoppinglist.appwidget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.database.Cursor;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.belvaren.android.shoplist.R;
import com.belvaren.shoppinglist.db.S;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BigWidgetProviderTest {

    @Test
    public void widgetShowsTheFirstList() {
        Application app = RuntimeEnvironment.getApplication();
        AppWidgetManager manager = AppWidgetManager.getInstance(app);
        int id = shadowOf(manager).createWidgets(BigWidgetProvider.class, R.layout.appwidget_big_layout, 1)[0];
        Intent started = shadowOf(app).getNextStartedService();
        while (!started.getComponent().getClassName().endsWith("WidgetService")) {
            started = shadowOf(app).getNextStartedService();
        }
        assertEquals(id, started.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1));

        Robolectric.buildIntentService(BigWidgetProvider.WidgetService.class, started).create().handleIntent();
        View widget = shadowOf(manager).getViewFor(id);
        Cursor lists = app.getContentResolver().query(S.uri.list, null, "changed != 2", null, "name ASC");
        lists.moveToFirst();
        assertEquals(lists.getString(lists.getColumnIndex("name")),
                ((TextView) widget.findViewById(R.id.list_name)).getText().toString());
        lists.close();
        assertTrue(widget.findViewById(R.id.widget_content) instanceof ViewGroup);
    }
}
