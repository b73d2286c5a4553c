/*
 * Fetches an issue's metadata into memory through the shared download queue and turns it into a
 * parsed Issue. The completion callback checks the HTTP status and asks the listener for an
 * optional DataProcessor. Processing and XML parsing then run on the background executor, and the
 * outcome is posted back to the main thread. The cancelled flag is checked in each download
 * callback and again before the result is delivered, so cancel suppresses all later listener
 * calls. startDownload needs a listener set and a download that is not yet cancelled.
 */
package fi.selbenix.editions.reader.loading;

import android.os.Handler;
import android.os.Looper;

import fi.selbenix.common.Assertions;
import fi.selbenix.common.Log;
import fi.selbenix.common.interfaces.IUrlDownloadQueue;
import fi.selbenix.common.urldownload.URLDownload;
import fi.selbenix.editions.reader.model.Issue;
import fi.selbenix.editions.reader.model.IssueXMLParser;
import fi.selbenix.editions.reader.model.XMLParsingException;

import java.io.ByteArrayInputStream;
import java.net.URL;
import java.util.Locale;
import java.util.concurrent.Executor;

/**
 * Download specifically for getting the metadata.
 *
 * Downloads the metadata, runs a potential {@link DataProcessor},
 * and after that parses the processed data on a background thread.
 * The listener's methods are called on the main thread.
 */
public class MetadataDownload
{
	public interface Listener
	{
		void metadataDownloadDidStart(MetadataDownload download);

		void metadataDownloadProgressed(MetadataDownload download, long downloadedLength,
						long contentLength);

		void metadataDownloadDidSucceed(MetadataDownload download, byte[] processedData,
						Issue metadata);

		void metadataDownloadDidFailWithError(MetadataDownload download, Exception error);

		/**
		 * Asked once per successful completion. Returning null passes the downloaded bytes to the
		 * XML parser unchanged.
		 */
		DataProcessor metadataDownloadDataProcessor(MetadataDownload download);
	}

	private IUrlDownloadQueue mURLDownloadQueue;
	private Executor mBackgroundExecutor;
	private URLDownload mURLDownload;
	private boolean mCancelled;
	private Listener mListener;
	/**
	 * Minimum size the processed, not the raw, metadata must reach. Zero or a negative value
	 * disables the check.
	 */
	private long mRequiredContentLength;

	public MetadataDownload(IUrlDownloadQueue urlDownloadQueue, Executor backgroundExecutor)
	{
		mURLDownloadQueue = urlDownloadQueue;
		mBackgroundExecutor = backgroundExecutor;
	}

	public void setListener(Listener listener)
	{
		mListener = listener;
	}

	public boolean isCancelled()
	{
		return mCancelled;
	}

	/**
	 * Background work already under way still finishes, but its result is dropped by the cancelled
	 * check in the posted runnable.
	 */
	public void cancel()
	{
		if (mCancelled)
		{
			return;
		}

		mCancelled = true;

		if (mURLDownload != null)
		{
			mURLDownload.cancel();
			mURLDownload = null;
		}
	}

	/**
	 * Each call replaces mURLDownload with a fresh in-memory download and queues it.
	 */
	public void startDownload(URL metadataURL, long requiredContentLength)
	{
		Assertions.assertTrue(!mCancelled);
		Assertions.assertTrue(mListener != null);

		mRequiredContentLength = requiredContentLength;
		mURLDownload = mURLDownloadQueue.getUrlDownloadFactory().downloadToMemory(metadataURL);
		mURLDownload.setListener(new URLDownload.Listener() {
			@Override
			public void onStart(URLDownload urlDownload)
			{
				if (mCancelled || mListener == null)
				{
					return;
				}

				mListener.metadataDownloadDidStart(MetadataDownload.this);
			}

			@Override
			public void onDownloadProgress(URLDownload urlDownload)
			{
				if (mCancelled || mListener == null)
				{
					return;
				}

				mListener.metadataDownloadProgressed(MetadataDownload.this,
								urlDownload.getReceivedTotalLength(),
								urlDownload.getExpectedTotalContentLength());
			}

			@Override
			public void onCompletion(URLDownload download, boolean successful, Exception error)
			{
				if (mCancelled || mListener == null)
				{
					return;
				}

				if(!successful)
				{
					mListener.metadataDownloadDidFailWithError(MetadataDownload.this, new Exception("Download was not successful."));
					return;
				}

				// mURLDownload is read instead of the callback argument. It is non-null here
				// because cancel, the only place that clears it, also sets the flag checked above.
				int httpStatusCode = mURLDownload.getHttpStatusCode();

				// Only 200 and 206 count as success. Any other status is logged and reported as a
				// failure without processing the body.
				if (httpStatusCode != 200 && httpStatusCode != 206)
				{
					String message = String.format(Locale.US, "Download from URL '%s' failed HTTP status code %d.",
									mURLDownload.getURL(),
									httpStatusCode);
					Log.error(message);

					mListener.metadataDownloadDidFailWithError(MetadataDownload.this, new Exception(message));

					return;
				}

				byte[] downloadedBytes = download.getDownloadedBytes();

				// The processor is fetched on the callback thread and then used on the background
				// executor.
				DataProcessor dataProcessor = mListener.metadataDownloadDataProcessor(MetadataDownload.this);

				mBackgroundExecutor.execute(new Runnable() {
					@Override
					public void run()
					{
						byte[] processedData;
						if (dataProcessor != null)
						{
							processedData = dataProcessor.processOnlyChunk(downloadedBytes);
						}
						else
						{
							processedData = downloadedBytes;
						}

						Issue issue = null;
						Exception error = null;

						// Checks run in order: processing failure, then length, then parsing. With
						// a required length of 5000, processed data of 4800 bytes fails before
						// parsing, while 5200 bytes goes on to the parser.
						if (processedData == null)
						{
							error = new Exception("Processing metadata failed.");
						}
						else if (mRequiredContentLength > 0 && processedData.length < mRequiredContentLength)
						{
							error = new Exception("Metadata content length mismatch: expected " +
											mRequiredContentLength + ", got " + processedData.length);
						}
						else
						{
							IssueXMLParser xmlParser = new IssueXMLParser();
							try
							{
								issue = xmlParser.parse(new ByteArrayInputStream(processedData));
							}
							catch (XMLParsingException e)
							{
								Log.error("error parsing xml", e);

								error = new Exception("XML parsing error", e);
							}
						}

						// Effectively final copies, so the anonymous Runnable below can capture
						// them.
						Issue finalIssue = issue;
						Exception finalError = error;
						byte[] finalProcessedData = processedData;

						new Handler(Looper.getMainLooper()).post(new Runnable() {
							@Override
							public void run()
							{
								if (mCancelled || mListener == null)
								{
									return;
								}

								// Success requires a parsed Issue and no error. Otherwise the
								// error set above is reported.
								if (finalIssue != null && finalError == null)
								{
									mListener.metadataDownloadDidSucceed(MetadataDownload.this,
													finalProcessedData, finalIssue);
								}
								else
								{
									mListener.metadataDownloadDidFailWithError(MetadataDownload.this,
													finalError);
								}
							}
						});
					}
				});
			}
		});
		mURLDownloadQueue.queueDownload(mURLDownload);
	}
}
