/*
 * Keeps one instance that holds an Activity, plus four public static string fields. Each create()
 * call replaces that instance, and getInstance() returns null until create() has run.
 */
package brarinex.motionphotoeffect.draw;

import android.app.Activity;

public class Do {
    private static Do instance;
    private Activity activity;

    public static String codeOne = "123";
    public static String codeTwo = "123";
    public static String codeThree = "123";
    public static String codeFour = "123";
    private Do(Activity activity) {
        this.activity = activity;
    }

    public static Do getInstance() {
        return instance;
    }

    public static void create(Activity activity) {
        instance = new Do(activity);
    }
}
