/*
 * Queues operations on a one-thread executor whose priority queue orders jobs by a rank fixed when
 * each job is added. The engine also tracks, per issue, two reasons for a rendering context: being
 * read and being downloaded. Listeners hear the begin event when the first reason appears and the
 * end event when the last one goes. State changes and notifications all run under the engine's
 * lock.
 */
package fi.selbenix.editions.reader.rendering;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Runs render operations one at a time on a background thread, those of the issue being read
 * first, then by page and intra-page priority. An issue has a rendering context while it is being
 * read or downloaded; lifecycle listeners hear when that begins and ends.
 */
public class RuleEngine {
    private final List<IssueRenderingLifecycleListener> mListeners = new ArrayList<>();
    private final Set<String> mDownloadingIssues = new HashSet<>();
    private String mCurrentlyReadingIssue;
    private final ThreadPoolExecutor mExecutor;

    public RuleEngine() {
        Comparator<Runnable> order = Comparator.comparingInt(job -> ((Job) job).rank);
        // One core and one maximum thread means jobs run one at a time. The unbounded queue never
        // rejects a job, and queued jobs run lowest rank first; a job submitted while the thread
        // is not yet started bypasses the queue.
        mExecutor = new ThreadPoolExecutor(1, 1, 0, TimeUnit.SECONDS, new PriorityBlockingQueue<>(11, order));
    }

    private synchronized int rank(Operation operation) {
        boolean reading = operation.getIssueID() != null && operation.getIssueID().equals(mCurrentlyReadingIssue);
        // Example: in the issue being read, page 3 with intra priority 2 ranks 50, while page 0 of
        // another issue ranks 1<<30. The default page index -1 ranks ahead of page 0, and an intra
        // priority above 15 overlaps the next page. Changing the reading issue later does not
        // reorder queued jobs.
        return (reading ? 0 : 1 << 30) + operation.getPageIndex() * 16 + operation.getIntraPagePriority();
    }

    private static class Job implements Runnable {
        final Operation operation;
        final int rank;

        Job(Operation operation, int rank) {
            this.operation = operation;
            this.rank = rank;
        }

        @Override
        public void run() {
            operation.run();
        }
    }

    public void addOperation(Operation operation) {
        mExecutor.execute(new Job(operation, rank(operation)));
    }

    public synchronized void addRenderingLifecycleListener(IssueRenderingLifecycleListener listener) {
        mListeners.add(listener);
    }

    public synchronized void removeRenderingLifecycleListener(IssueRenderingLifecycleListener listener) {
        mListeners.remove(listener);
    }

    public synchronized void setCurrentlyReadingIssue(String issueID) {
        String previous = mCurrentlyReadingIssue;
        mCurrentlyReadingIssue = issueID;
        // Begin is sent before end, so switching from issue A to issue B notifies B's begin and
        // then A's end, unless A is still downloading.
        if (issueID != null && !issueID.equals(previous)) {
            began(issueID);
        }
        if (previous != null && !previous.equals(issueID)) {
            ended(previous);
        }
    }

    public synchronized void downloadBegan(String issueID) {
        // Set.add returns false for a duplicate, so a repeated downloadBegan notifies only once.
        if (mDownloadingIssues.add(issueID)) {
            began(issueID);
        }
    }

    public synchronized void downloadDidEnd(String issueID) {
        if (mDownloadingIssues.remove(issueID)) {
            ended(issueID);
        }
    }

    /** Only the first reason to render an issue begins its context. */
    private void began(String issueID) {
        // Reasons are counted after the new one is recorded. An issue already downloading and then
        // opened for reading counts 2, so no second begin is sent.
        if ((issueID.equals(mCurrentlyReadingIssue) ? 1 : 0) + (mDownloadingIssues.contains(issueID) ? 1 : 0) == 1) {
            // Iterating a copy lets a listener add or remove listeners during the callback on the
            // same thread.
            for (IssueRenderingLifecycleListener listener : new ArrayList<>(mListeners)) {
                listener.issueRenderingContextDidBeginForIssue(issueID);
            }
        }
    }

    /** The context ends when no reason is left. */
    private void ended(String issueID) {
        // This runs after the reason has been removed, so end is sent only when neither reason
        // remains.
        if (!issueID.equals(mCurrentlyReadingIssue) && !mDownloadingIssues.contains(issueID)) {
            for (IssueRenderingLifecycleListener listener : new ArrayList<>(mListeners)) {
                listener.issueRenderingContextDidEndForIssue(issueID);
            }
        }
    }
}
