package ru.prirelix.ui;

import android.content.Context;

import com.github.kevinsawicki.wishlist.AsyncLoader;

import ru.prirelix.util.Ln;

/**
 * Load failures never escape the background thread. The exception is stored and the seed data is
 * returned instead.
 */
public abstract class ThrowableLoader<D> extends AsyncLoader<D> {
    private final D data;

    private Exception exception;
    
    private int objectId;

    /**
     * Create loader for context and seeded with initial data
     * 
     * @param context
     * @param data
     */
    public ThrowableLoader(Context context, D data) {
        super(context);

        this.data = data;
    }
    
    public int getObjectId() {
		return objectId;
	}
    public void setObjectId(int objectId) {
		this.objectId = objectId;
	}
    
    @Override
    public D loadInBackground() {
        // Reset first so an error from an earlier load is not reported for this one.
        exception = null;
        try {
            return loadData();
        } catch (Exception e) {
            Ln.d(e, "Exception loading data");
            exception = e;
            // On failure the caller gets the constructor's seed data, so use getException() to
            // tell success from failure.
            return data;
        }
    }

    /**
     * Get exception thrown during load (if any)
     * 
     * @return exception
     */
    public Exception getException() {
        return exception;
    }

    /**
     * Clear currently held exception parameter
     * 
     * @return previous exception
     */
    public Exception clearException() {
        // Read-and-clear, so each stored error is handled once.
        Exception throwable = exception;
        exception = null;
        return throwable;
    }

    /**
     * Load data implementation. Any uncaught exceptions will be caught in
     * {@link #loadInBackground()} and set as the exception for this loader
     * 
     * @return data
     * @throws Exception
     */
    public abstract D loadData() throws Exception;
}
