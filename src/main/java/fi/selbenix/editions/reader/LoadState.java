package fi.selbenix.editions.reader;

/**
 * Represents an object capturing the issue loading state.
 * Generally, there are four stages:
 * <p>
 * 1. {@code LoadState} is <code>INITIALIZED</code>. The issue has just been loaded
 * and has no associated archive information or page information.
 * <p>
 * 2. {@code LoadState} is <code>DOWNLOADING</code>. The archive information has been fetched but
 * the issue is not ready yet. The issue can now be downloaded as usual.
 * <p>
 * 3. {@code LoadState} is <code>PROCESSING</code>. Similar to <code>DOWNLOADING</code> in nature
 * but has associated page information and indicates that the issue can be processed as usual.
 * <p>
 * 4. {@code LoadState} is <code>PROCESSED</code>. The issue has been both downloaded and processed.
 * Associated page information is available. The issue is fully loaded and ready for reading.
 */
public class LoadState {

    /**
     * The class description covers four stages in declaration order. INVALID is not one of them.
     */
    protected enum State {
        INVALID,
        INITIALIZED,
        DOWNLOADING,
        PROCESSING,
        PROCESSED
    }

    /**
     * A new LoadState has a null state, not INITIALIZED, with zero counters and false flags until
     * the setters run.
     */
    private State mState;
    private boolean mIsDoneDownloading;
    private boolean mIsDoneExtracting;
    private boolean mIsDoneProcessing;
    private float mProcessingProgress;
    private boolean mHasDownloadBegun;
    private long mBytesDownloadedBeforeResume;
    private long mTotalBytesDownloaded;
    private long mExpectedTotalBytes;
    private int mMetadataVersion;
    private int mArchiveVersion;
    private long mArchiveDownloadSize;
    private long mMetadataDownloadSize;
    private boolean mAreMandatoryPagesProcessed;
    private boolean mHasUnprocessedAdPages;
    private float mCurrentDownloadSpeed;

    /**
     * Copies field by field without super.clone, so LoadState need not implement Cloneable. Any
     * new field must be copied here, or the clone keeps its default.
     */
    @Override
    protected Object clone() {
        LoadState state = new LoadState();
        state.mState = mState;
        state.mMetadataVersion = mMetadataVersion;
        state.mArchiveVersion = mArchiveVersion;
        state.mIsDoneDownloading = mIsDoneDownloading;
        state.mIsDoneExtracting = mIsDoneExtracting;
        state.mIsDoneProcessing = mIsDoneProcessing;
        state.mProcessingProgress = mProcessingProgress;
        state.mHasDownloadBegun = mHasDownloadBegun;
        state.mBytesDownloadedBeforeResume = mBytesDownloadedBeforeResume;
        state.mTotalBytesDownloaded = mTotalBytesDownloaded;
        state.mExpectedTotalBytes = mExpectedTotalBytes;
        state.mArchiveDownloadSize = mArchiveDownloadSize;
        state.mMetadataDownloadSize = mMetadataDownloadSize;
        state.mAreMandatoryPagesProcessed = mAreMandatoryPagesProcessed;
        state.mHasUnprocessedAdPages = mHasUnprocessedAdPages;
        state.mCurrentDownloadSpeed = mCurrentDownloadSpeed;

        return state;
    }

    /**
     * Readable within the package and by subclasses only. Outside callers use the flag and byte
     * getters.
     */
    protected State getState() {
        return mState;
    }

    /**
     * Setters are package-private, so only classes in fi.selbenix.editions.reader can change a
     * LoadState, while the public getters are open to all.
     */
    void setState(State state) {
        mState = state;
    }

    public int getMetadataVersion() {
        return mMetadataVersion;
    }

    void setMetadataVersion(int metadataVersion) {
        mMetadataVersion = metadataVersion;
    }

    public int getArchiveVersion() {
        return mArchiveVersion;
    }

    void setArchiveVersion(int archiveVersion) {
        mArchiveVersion = archiveVersion;
    }

    public boolean isDoneDownloading() {
        return mIsDoneDownloading;
    }

    void setDoneDownloading(boolean doneDownloading) {
        mIsDoneDownloading = doneDownloading;
    }

    public boolean isDoneExtracting() {
        return mIsDoneExtracting;
    }

    void setDoneExtracting(boolean doneExtracting) {
        mIsDoneExtracting = doneExtracting;
    }

    public boolean isDoneProcessing() {
        return mIsDoneProcessing;
    }

    void setDoneProcessing(boolean doneProcessing) {
        mIsDoneProcessing = doneProcessing;
    }

    public float getProcessingProgress() {
        return mProcessingProgress;
    }

    void setProcessingProgress(float processingProgress) {
        mProcessingProgress = processingProgress;
    }

    public boolean hasDownloadBegun() {
        return mHasDownloadBegun;
    }

    void setHasDownloadBegun(boolean hasDownloadBegun) {
        mHasDownloadBegun = hasDownloadBegun;
    }

    public long getBytesDownloadedBeforeResume() {
        return mBytesDownloadedBeforeResume;
    }

    void setBytesDownloadedBeforeResume(long bytesDownloadedBeforeResume) {
        mBytesDownloadedBeforeResume = bytesDownloadedBeforeResume;
    }

    public long getTotalBytesDownloaded() {
        return mTotalBytesDownloaded;
    }

    void setTotalBytesDownloaded(long totalBytesDownloaded) {
        this.mTotalBytesDownloaded = totalBytesDownloaded;
    }

    public long getExpectedTotalBytes() {
        return mExpectedTotalBytes;
    }

    void setExpectedTotalBytes(long expectedTotalBytes) {
        this.mExpectedTotalBytes = expectedTotalBytes;
    }

    public long getArchiveDownloadSize() {
        return mArchiveDownloadSize;
    }

    void setArchiveDownloadSize(long archiveDownloadSize) {
        mArchiveDownloadSize = archiveDownloadSize;
    }

    public long getMetadataDownloadSize() {
        return mMetadataDownloadSize;
    }

    void setMetadataDownloadSize(long metadataDownloadSize) {
        mMetadataDownloadSize = metadataDownloadSize;
    }

    boolean areMandatoryPagesProcessed() {
        return mAreMandatoryPagesProcessed;
    }

    void setMandatoryPagesProcessed(boolean areMandatoryPagesProcessed) {
        mAreMandatoryPagesProcessed = areMandatoryPagesProcessed;
    }

    boolean hasUnprocessedAdPages() {
        return mHasUnprocessedAdPages;
    }

    void setHasUnprocessedAdPages(boolean hasUnprocessedAdPages) {
        mHasUnprocessedAdPages = hasUnprocessedAdPages;
    }

    public float getCurrentDownloadSpeed() {
        return mCurrentDownloadSpeed;
    }

    void setCurrentDownloadSpeed(float currentDownloadSpeed) {
        mCurrentDownloadSpeed = currentDownloadSpeed;
    }

    /**
     * Lists every field. Keep it in step with clone when fields change.
     */
    @Override
    public String toString() {
        return "LoadState{" +
                "mState=" + mState +
                ", mMetadataVersion=" + mMetadataVersion +
                ", mArchiveVersion=" + mArchiveVersion +
                ", mIsDoneDownloading=" + mIsDoneDownloading +
                ", mIsDoneExtracting=" + mIsDoneExtracting +
                ", mIsDoneProcessing=" + mIsDoneProcessing +
                ", mProcessingProgress=" + mProcessingProgress +
                ", mHasDownloadBegun=" + mHasDownloadBegun +
                ", mBytesDownloadedBeforeResume=" + mBytesDownloadedBeforeResume +
                ", mTotalBytesDownloaded=" + mTotalBytesDownloaded +
                ", mExpectedTotalBytes=" + mExpectedTotalBytes +
                ", mArchiveDownloadSize=" + mArchiveDownloadSize +
                ", mMetadataDownloadSize=" + mMetadataDownloadSize +
                ", mAreMandatoryPagesProcessed=" + mAreMandatoryPagesProcessed +
                ", mHasUnprocessedAdPages=" + mHasUnprocessedAdPages +
                ", mCurrentDownloadSpeed=" + mCurrentDownloadSpeed +
                '}';
    }
}
