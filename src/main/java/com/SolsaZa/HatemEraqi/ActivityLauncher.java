package com.SolsaZa.HatemEraqi;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public final class ActivityLauncher {
    /**
     * prepare() is always called before post, here and in launchActivityByName.
     */
    public static void launchIntent(Activity activity, Intent intent) {
        LifecycleHelper.prepare();
        LifecycleHelper.post(activity, new LaunchIntentAction(activity, intent));
    }

    /**
     * Resolves packageName + "." + simpleName to a class. An Activity subclass is started with an
     * intent. Any other class is instantiated, and every declared method named runIntent is
     * invoked with the activity. label is used only in the error text.
     */
    public static void launchActivityByName(Activity activity, String simpleName, String label) {
        String fullClassName = activity.getPackageName() + "." + simpleName;

        try {
            Class targetClass = Class.forName(fullClassName);

            if (!Activity.class.isAssignableFrom(targetClass)) {
                Object instance = targetClass.newInstance();

                for (Method method : targetClass.getDeclaredMethods()) {
                    if (method.getName().equals("runIntent")) {
                        try {
                            // An exception thrown inside runIntent is swallowed, and the loop goes
                            // on to any further runIntent methods.
                            method.invoke(instance, activity);
                        } catch (InvocationTargetException e) {
                        }
                    }
                }
            } else {
                Intent intent = new Intent(activity, targetClass);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                LifecycleHelper.prepare();
                LifecycleHelper.post(activity, new LaunchIntentAction(activity, intent));
            }
        } catch (ClassNotFoundException e) {
            Log.e("ActivityLauncher",
                "Unknown class '" + fullClassName + "' for '" + label + "' activity.");
        } catch (InstantiationException | IllegalAccessException e) {
        }
    }
}
