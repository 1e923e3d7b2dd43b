/*
 * Resolves display text for the application. getDefaultId exposes the label's string id, and
 * getLabel turns an id into text, falling back to the label loaded through the PackageManager
 * whenever the id is absent or cannot be found.
 */
package com.teldeto.Irinarimescelmaibundj;

import android.content.Context;
import android.content.res.Resources;

/** The application label, used as share text when nothing better is known. */
final class AppLabels {
    private AppLabels() {
    }

    /** The string id of the app label; 0 when the label is a literal. */
    static int getDefaultId(Context c) {
        return c.getApplicationInfo().labelRes;
    }

    /** The string with the given id, or the app label when id is 0, -1 or unknown. Never null. */
    static String getLabel(Context c, int id) {
        // Both 0 and -1 mean no id was given, so no resource lookup is tried.
        if (id != 0 && id != -1) {
            try {
                return c.getString(id);
            } catch (Resources.NotFoundException e) {
                // falls back to the app label
            }
        }
        return c.getApplicationInfo().loadLabel(c.getPackageManager()).toString();
    }
}
