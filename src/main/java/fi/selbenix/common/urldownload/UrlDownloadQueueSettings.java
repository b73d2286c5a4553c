package fi.selbenix.common.urldownload;

/**
 * Enum singleton: one flag for the whole process, false until set.
 */
enum UrlDownloadQueueSettings {
    INSTANCE;

    /**
     * Whether to not perform any public key pinning to SSL URLs.
     */
    private boolean mCertificatePinningDisabled;

    public boolean isCertificatePinningDisabled() {
        return mCertificatePinningDisabled;
    }

    void setCertificatePinningDisabled(boolean certificatePinningDisabled) {
        mCertificatePinningDisabled = certificatePinningDisabled;
    }

}
