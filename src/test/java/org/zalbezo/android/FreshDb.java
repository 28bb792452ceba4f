package org.zalbezo.android;

import java.lang.reflect.Field;

import org.junit.rules.ExternalResource;
import org.robolectric.RuntimeEnvironment;
import org.zalbezo.android.sqlite.DataSQLHelper;

/**
 * DataSQLHelper keeps one helper for the process, and Robolectric keeps that static from test to
 * test. This rule drops it before and after each test, so the test starts on an empty zalbezo.db
 * and leaves none behind.
 */
public final class FreshDb extends ExternalResource {

    private App app;

    public App app() {
        return app;
    }

    @Override
    protected void before() throws Throwable {
        app = reset();
    }

    @Override
    protected void after() {
        try {
            reset();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static App reset() throws Exception {
        App app = (App) RuntimeEnvironment.getApplication();
        Field f = DataSQLHelper.class.getDeclaredField("sInstance");
        f.setAccessible(true);
        DataSQLHelper old = (DataSQLHelper) f.get(null);
        if (old != null) old.close();
        f.set(null, null);
        app.deleteDatabase("zalbezo.db");
        return app;
    }
}
