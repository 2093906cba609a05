/*
 * Chooses which tutorial to open from a value read from the app database and returns a ready
 * intent for TutorialActivity, or null when no tutorial applies.
 */
package ru.prirelix.util;

import android.content.Context;
import android.content.Intent;

import ru.prirelix.ui.tutorial.TutorialActivity;
import ru.prirelix.utils.DB;

public class TutorialHelper {
    public static Intent getTutorialIntent(Context context) {
        DB db = new DB(context);
        Intent intent = null;
        // A stored 2 opens tutorial 1 and a 3 opens tutorial 2; any other value leaves the intent
        // null, so callers must check for null before starting it.
        switch (db.GetTutorialNew()) {
            case 2: intent = new Intent(context, TutorialActivity.class);
                    intent.putExtra("tutorial", 1);
                    break;
            case 3: intent = new Intent(context, TutorialActivity.class);
                    intent.putExtra("tutorial", 2);
                    break;
        }
        return intent;
    }
}
