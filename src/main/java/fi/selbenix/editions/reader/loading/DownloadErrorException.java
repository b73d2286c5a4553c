package fi.selbenix.editions.reader.loading;

/**
 * A download failed on the network (as opposed to bad data), so what is on disk may be kept and
 * the download continued later.
 */
public class DownloadErrorException extends Exception {
    public DownloadErrorException(String message) {
        super(message);
    }
}
