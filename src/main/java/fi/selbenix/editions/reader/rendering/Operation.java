package fi.selbenix.editions.reader.rendering;

import fi.selbenix.common.Orientation;
import fi.selbenix.editions.reader.model.Issue;
import fi.selbenix.editions.reader.model.Page;

/**
 * A unit of background work run by the RuleEngine. The listener hears the result or the error on
 * the engine's thread; a cancelled operation is not run and reports nothing.
 */
public abstract class Operation {
    public interface Listener {
        void operationDidFinish(Operation operation, Object result);
        void operationDidFailWithError(Operation operation, Exception error);
    }

    private final boolean mCancellable;
    private volatile boolean mCancelled;
    private Object mUserInfo;
    private Listener mListener;

    /** @param cancellable whether cancel() stops the operation before it runs */
    public Operation(boolean cancellable) {
        mCancellable = cancellable;
    }

    protected abstract OperationResults doOperation();

    public String getIssueID() {
        return null;
    }

    public Issue getIssue() {
        return null;
    }

    public int getPageIndex() {
        return -1;
    }

    public Page getPage() {
        return null;
    }

    public Orientation getOrientation() {
        return null;
    }

    /** Lower runs first among operations of the same page. */
    public int getIntraPagePriority() {
        return 0;
    }

    public Object getUserInfo() {
        return mUserInfo;
    }

    public void setUserInfo(Object userInfo) {
        mUserInfo = userInfo;
    }

    public void setListener(Listener listener) {
        mListener = listener;
    }

    public void cancel() {
        if (mCancellable) {
            mCancelled = true;
        }
    }

    public boolean isCancelled() {
        return mCancelled;
    }

    void run() {
        if (mCancelled) {
            return;
        }
        OperationResults results = doOperation();
        if (mListener == null || mCancelled) {
            return;
        }
        if (results.error != null) {
            mListener.operationDidFailWithError(this, results.error);
        } else {
            mListener.operationDidFinish(this, results.result);
        }
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[issue=" + getIssueID() + ", page=(" + getPageIndex() + ", " + getOrientation() + ")]";
    }
}
