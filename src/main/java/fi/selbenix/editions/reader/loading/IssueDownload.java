package fi.selbenix.editions.reader.loading;

import android.os.Handler;
import android.os.Looper;

import fi.selbenix.common.Assertions;
import fi.selbenix.common.Log;
import fi.selbenix.common.MutableBoolean;
import fi.selbenix.common.interfaces.IUrlDownloadQueue;
import fi.selbenix.common.urldownload.URLDownload;

import java.io.File;
import java.net.URL;
import java.util.Locale;
import java.util.concurrent.Executor;

/**
 * A URL download with a specific destination file.
 */
public class IssueDownload
{
	private final IUrlDownloadQueue mURLDownloadQueue;
	private final Handler mMainThreadHandler;
	private final Executor mFileSystemExecutor;
	private final File mDestinationFile;
	private URLDownload mURLDownload;
	private long mRequiredContentLength;
	private long mProcessedBytesCount;
	private boolean mProcessingFoundFullFile;
	private Listener mListener;
	private boolean mCancelled;

	public static abstract class Listener
	{
		/**
		 * Called when download succeeds.
		 *
		 * @param download The download which succeeded.
		 */
		public void issueDownloadDidSucceed(IssueDownload download)
		{

		}

		/**
		 * Called when download has started. Called on main thread.
		 *
		 * @param download The download which started.
		 */
		public void issueDownloadDidStart(IssueDownload download)
		{

		}

		/**
		 * Called when download has received response. Called on main thread.
		 *
		 * @param download The download which is received response.
		 * @param isPartialResponse Whether the response is partial.
		 * @param contentOffset Content offset.
		 */
		public void issueDownloadReceivedResponse(IssueDownload download,
						boolean isPartialResponse, long contentOffset)
		{

		}

		/**
		 * Called when the download received a content length and it was saved as the
		 * required content length.
		 *
		 * This has a distinct benefit over {@link #issueDownloadReceivedResponse(IssueDownload,
		 * boolean, long)} in that the content length of resumed download will always be of
		 * full length and not just that of the partial response.
		 *
		 * @param download The download which is received response.
		 * @param requiredContentLength The content length used for comparison on subsequent
		 * 	downloads.
		 */
		public void issueDownloadReceivedRequiredContentLength(IssueDownload download,
						long requiredContentLength)
		{

		}

		/**
		 * Called when reading the file from file system and notifying completion has finished.
		 * Called on main thread.
		 *
		 * @param download The download to which the file belongs to.
		 */
		public void issueDownloadDidProcessExistingFile(IssueDownload download)
		{

		}

		/**
		 * Download progress.
		 */
		public void issueDownloadBytesReceived(IssueDownload download, long receivedLength,
						long contentLength)
		{

		}

		public void issueDownloadDidFailWithError(IssueDownload download, Exception error)
		{
		}
	}

	public IssueDownload(IUrlDownloadQueue urlDownloadQueue, Executor fileSystemExecutor,
					URL url, File destinationFile, long requiredContentLength)
	{
		mURLDownloadQueue = urlDownloadQueue;
		mFileSystemExecutor = fileSystemExecutor;
		mMainThreadHandler = new Handler(Looper.getMainLooper());
		mRequiredContentLength = requiredContentLength;
		mDestinationFile = destinationFile;
		mCancelled = false;

		mURLDownload = urlDownloadQueue.getUrlDownloadFactory().downloadToFile(url,
						destinationFile);
		mURLDownload.setConnectTimeout(60 * 1000);
		mURLDownload.setReadTimeout(60 * 1000);

		MutableBoolean hasRetriedNetworkError = new MutableBoolean(false);

		mURLDownload.setListener(new URLDownload.Listener()
		{
			@Override
			public void onStart(URLDownload urlDownload)
			{
				Assertions.assertMainThread();

				if (mCancelled)
				{
					return;
				}

				if (mListener != null)
				{
					mListener.issueDownloadDidStart(IssueDownload.this);
				}
			}

			@Override
			public void onCompletion(URLDownload urlDownload, boolean successful, Exception error)
			{
				Assertions.assertMainThread();

				if (mCancelled)
				{
					return;
				}

				if(!successful)
				{
					if (!hasRetriedNetworkError.getValue())
					{
						// A failed download is retried once before reporting the failure.
						continueDownload();
						hasRetriedNetworkError.setValue(true);
					}
					else
					{
						if (mListener != null)
						{
							mListener.issueDownloadDidFailWithError(IssueDownload.this, new DownloadErrorException("Download was not successful."));
						}
						hasRetriedNetworkError.setValue(false);
					}
					return;
				}

				hasRetriedNetworkError.setValue(false);

				int statusCode = urlDownload.getHttpStatusCode();
				if (statusCode != 200 && statusCode != 206 && statusCode != 416)
				{
					String errorMessage = String.format(Locale.US, "Download from URL '%s' failed" +
									" HTTP status code %d.", urlDownload.getURL(), statusCode);
					Log.error(errorMessage);

					if (mListener != null)
					{
						mListener.issueDownloadDidFailWithError(IssueDownload.this, new Exception(errorMessage));
					}
					return;
				}

				if (mListener != null)
				{
					mListener.issueDownloadDidSucceed(IssueDownload.this);
				}
			}

			@Override
			public void onDownloadProgress(URLDownload urlDownload)
			{
				if (mListener != null)
				{
					mListener.issueDownloadBytesReceived(IssueDownload.this,
									urlDownload.getReceivedTotalLength(),
									urlDownload.getExpectedTotalContentLength());
				}
			}

			@Override
			public void onReceivedResponse(URLDownload urlDownload)
			{
				Assertions.assertMainThread();

				if (mCancelled)
				{
					return;
				}

				int statusCode = urlDownload.getHttpStatusCode();
				if (statusCode != 200 && statusCode != 206 && statusCode != 416)
				{
					urlDownload.cancel();
					mURLDownload = null;

					if (mListener != null)
					{
						mListener.issueDownloadDidFailWithError(IssueDownload.this, new Exception(
										"Received HTTP status code: " +
														statusCode));
					}

					return;
				}

				boolean isResponsePartial = statusCode == 206;

				if (urlDownload.getRangeBeginValue() > 0 && !isResponsePartial)
				{
					// We tried getting a partial range, but it seems the response contains a
					// full range starting from 0.
					Log.warn("Server didn't resume download for url " + urlDownload.getURL());
				}

				long contentLength = urlDownload.getExpectedTotalContentLength();

				if (contentLength > 0)
				{
					if (mRequiredContentLength < 0)
					{
						// No required length yet, store the received one.
						mRequiredContentLength = contentLength;

						if (mListener != null)
						{
							mListener.issueDownloadReceivedRequiredContentLength(
											IssueDownload.this, mRequiredContentLength);
						}
					}
					else if (mRequiredContentLength != contentLength && mRequiredContentLength > 0)
					{
						String errorMessage = String.format(Locale.US,
										"Received expected content length %d doesn't match" +
														" required length %d for URL '%s'.",
										contentLength, mRequiredContentLength,
										urlDownload.getURL());
						Log.error(errorMessage);

						urlDownload.cancel();
						mURLDownload = null;

						if (mListener != null)
						{
							mListener.issueDownloadDidFailWithError(IssueDownload.this,
											new Exception(errorMessage));
						}

						return;
					}
				}

				long contentOffset = isResponsePartial ? urlDownload.getRangeBeginValue() : 0;

				if (mListener != null)
				{
					mListener.issueDownloadReceivedResponse(IssueDownload.this,
									isResponsePartial, contentOffset);
				}
			}
		});
	}

	public void setListener(Listener listener)
	{
		mListener = listener;
	}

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

	private void readAndNotifyDataForExistingFile()
	{
		Assertions.assertNotMainThread();

		mProcessedBytesCount = mDestinationFile.length();

		mProcessingFoundFullFile =
						mRequiredContentLength > 0 &&
										mRequiredContentLength == mProcessedBytesCount;

		if (mCancelled)
		{
			return;
		}

		mMainThreadHandler.post(() -> {
			if (mListener != null)
			{
				mListener.issueDownloadDidProcessExistingFile(IssueDownload.this);
			}
		});
	}

	public long getTotalDownloadedLength()
	{
		if (mProcessingFoundFullFile)
		{
			return mProcessedBytesCount;
		}
		else if (mURLDownload != null)
		{
			return mURLDownload.getReceivedTotalLength();
		}
		else
		{
			return 0;
		}
	}

	/**
	 * Starts processing the data for existing file on the file system executor.
	 *
	 * @return false if the destination file does not exist.
	 *
	 * @see IssueDownload.Listener#issueDownloadDidProcessExistingFile(IssueDownload)
	 */
	public boolean startProcessingExistingFile()
	{
		if (!mDestinationFile.exists())
		{
			return false;
		}
		else
		{
			mFileSystemExecutor.execute(this::readAndNotifyDataForExistingFile);

			return true;
		}
	}

	public void startDownload()
	{
		if (mURLDownload == null)
		{
			return;
		}

		mCancelled = false;
		mURLDownloadQueue.queueDownload(mURLDownload);

	}

	/**
	 * Continues the download. If the file is already downloaded completely
	 * it notifies about being successfully downloaded.
	 */
	public void continueDownload()
	{
		if (mProcessingFoundFullFile)
		{
			if (mListener != null)
			{
				mListener.issueDownloadReceivedResponse(this, true, mProcessedBytesCount);
				mListener.issueDownloadDidSucceed(this);
			}
		}
		else
		{
			startDownload();
		}
	}
}
