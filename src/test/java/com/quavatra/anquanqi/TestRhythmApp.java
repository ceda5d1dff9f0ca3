/*
 * Puts two static fields of Glide's ViewTarget back to their starting values through reflection,
 * then runs RhythmApp's own startup, so each Robolectric test sees them as a fresh process would.
 */
package com.quavatra.anquanqi;

import com.bumptech.glide.request.target.ViewTarget;

import java.lang.reflect.Field;

/**
 * The app under test (robolectric.properties). Robolectric creates the application again for every test in one
 * JVM, where Android starts a new process: Glide's one-time tag id is cleared first, then RhythmApp runs whole.
 */
public class TestRhythmApp extends RhythmApp {
    @Override
    public void onCreate() {
        try {
            for (String name : new String[]{"tagId", "isTagUsedAtLeastOnce"}) {
                Field field = ViewTarget.class.getDeclaredField(name);
                field.setAccessible(true);
                // tagId goes back to 0 and isTagUsedAtLeastOnce to false; both fields are static,
                // so null stands for the target object.
                field.set(null, name.equals("tagId") ? (Object) 0 : (Object) false);
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        super.onCreate();
    }
}
