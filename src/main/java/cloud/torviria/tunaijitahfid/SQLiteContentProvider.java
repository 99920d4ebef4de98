package cloud.torviria.tunaijitahfid;

import android.content.ContentProvider;

/**
 * A {@link ContentProvider} based on a SQLite database backend.
 */
public abstract class SQLiteContentProvider extends ContentProvider
{
    /**
     * One flag per thread, so a transaction opened on one thread is not seen by another.
     */
    private final ThreadLocal<Boolean> inTransaction = new ThreadLocal<>();
}
