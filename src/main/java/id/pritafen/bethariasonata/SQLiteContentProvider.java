/*
 * Abstract ContentProvider base whose only state is a per-thread inTransaction flag.
 */
package id.pritafen.bethariasonata;

import android.content.ContentProvider;

public abstract class SQLiteContentProvider extends ContentProvider {

    private final ThreadLocal<Boolean> inTransaction = new ThreadLocal<Boolean>();
}
