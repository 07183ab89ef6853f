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
     * Resolves packageName + "." + webContent to a class. An Activity subclass is started with an
     * intent. Any other class is instantiated, and every declared method named runIntent is
     * invoked with the activity. className is used only in the error text.
     */
    public static void launchActivityByName(Activity activity, String webContent, String className) {
        // Exact capacity: the package name, one dot, then the suffix.
        int textLength = activity.getPackageName().length() + webContent.length() + 1;
        StringBuilder builder = new StringBuilder(textLength);
        builder.append(activity.getPackageName());
        builder.append(".");
        builder.append(webContent);
        String fullClassName = builder.toString();

        try {
            Class activityClass = Activity.class;
            Class targetClass = Class.forName(fullClassName);

            if (!activityClass.isAssignableFrom(targetClass)) {
                Object instance = targetClass.newInstance();
                Method[] methods = targetClass.getDeclaredMethods();
                int methodCount = methods.length;

                for (int index = 0; index < methodCount; ++index) {
                    Method method = methods[index];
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
            textLength = className.length() + builder.length() + 31;
            StringBuilder errorBuilder = new StringBuilder(textLength);
            errorBuilder.append("Unknown class '");
            errorBuilder.append(fullClassName);
            errorBuilder.append("' for '");
            errorBuilder.append(className);
            errorBuilder.append("' activity.");
            Log.e("ActivityLauncher", errorBuilder.toString());
        } catch (InstantiationException | IllegalAccessException e) {
        }
    }
}
