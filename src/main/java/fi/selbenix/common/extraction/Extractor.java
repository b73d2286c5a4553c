/*
 * Extracts an archive entry by entry into a FileReceiver, with an optional Listener that observes
 * progress and filters files. The public extract overloads route a File or a stream into
 * extract(InputStream, FileReceiver), which wraps the core loop in onStart and onComplete
 * callbacks. Subclasses supply only getCompressedStream, adapting a format-specific reader to
 * CompressedInputStream and CompressedEntry. FileSystemFileReceiver writes each file to a temp
 * file beside its target, renames it into place once complete, and rejects entry paths that
 * resolve outside the base directory. Any receiver method returning false stops extraction, which
 * then reports failure.
 */
package fi.selbenix.common.extraction;

import fi.selbenix.common.Assertions;
import fi.selbenix.common.Log;

import java.io.BufferedOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.io.IOUtils;

public abstract class Extractor {
	/**
	 * Size of the per-file read buffer and of the receiver's output buffer.
	 */
	private static final int BUFFER_MAX = 8192;

	/**
	 * Null means no callbacks, and every file entry is extracted.
	 */
	private Listener mListener;

	public void setListener(Listener listener) {
		mListener = listener;
	}

	public boolean extract(File compressedFile, File destinationBaseDir) {
		InputStream compressedStream = null;
		try {
			// If the file cannot be opened, false is returned before the listener sees onStart or
			// onComplete.
			compressedStream = new FileInputStream(compressedFile);
		} catch (IOException e) {
			Log.error(e);
			return false;
		}

		return extract(compressedStream, destinationBaseDir);
	}


	public boolean extract(InputStream compressedStream, File destinationDir) {
		// Writes straight to disk under destinationDir through a new FileSystemFileReceiver.
		return extract(compressedStream, new FileSystemFileReceiver(destinationDir));
	}

	/**
	 * Main entry point for inputting compressed file and destination.
	 * @param compressedStream The compressed file to decompress
	 * @param destination Where to put decompressed files
	 * @return true if extraction was successful
	 */
	public boolean extract(InputStream compressedStream, FileReceiver destination) {
		// onStart and onComplete bracket the whole extraction, so onComplete fires once with the
		// same result returned to the caller, whether the loop stopped early or finished.
		notifyListenerOnStart();
		boolean result = extractInternal(compressedStream, destination);
		notifyListenerOnComplete(this, result);
		return result;
	}

	protected abstract CompressedInputStream getCompressedStream(InputStream compressedStream);

	/**
	 * To implement a receiver of the received contents of this file.
	 *
	 * Data is always sent in the following order:
	 *
	 * 1) prepareReceiving
	 * 2) zero or more of:
	 *      a) foundDirectory, or
	 *      b) beginReceivingFile, then zero or more calls to takeEphemeralFileData,
	 *         then endReceivingFile
	 */
	public interface FileReceiver {
		boolean prepareReceiving();
		boolean foundDirectory(String relativePath);
		boolean beginReceivingFile(String relativePath);
		boolean takeEphemeralFileData(byte[] data, int offset, int length);
		boolean endReceivingFile();
	}

	/**
	 * Drives the receiver protocol: prepareReceiving once, then per entry either foundDirectory or
	 * the begin, data, end sequence. Returns true only when getNextEntry yields null; a false from
	 * the receiver or an IOException returns false.
	 */
	private boolean extractInternal(InputStream compressedStream, FileReceiver receiver) {
		if (!receiver.prepareReceiving()) {
			// The format wrapper does not exist yet, so the raw stream is closed directly here.
			IOUtils.closeQuietly(compressedStream);
			return false;
		}

		CompressedInputStream in = getCompressedStream(compressedStream);

		try {
			while (true) {
				CompressedEntry entry = in.getNextEntry();
				if (entry == null) {
					Log.verbose("no more entries in stream");
					// The finally block still runs and closes the stream; for a
					// FileSystemFileReceiver, abortReceivingFile then only reassigns fields that
					// are already null.
					return true; // done
				}

				file_loop:
				{
					String relPath = entry.getRelativePath();
					if (entry.isDirectory()) {
						if (!receiver.foundDirectory(relPath)) {
							return false;
						}
					} else {

						// A skipped file's data is never read; the next getNextEntry call moves
						// past it, as ZipInputStream and TarArchiveInputStream both do.
						if (!shouldExtractFileEntry(entry)) {
							Log.debug("Skipping file '" + entry.getRelativePath() + "'.");
							// Leaves only the labelled block, so the outer loop continues with the
							// next entry.
							break file_loop;
						}

						Log.debug("Extracting file '" + entry.getRelativePath() + "'.");

						// Open new file
						if (!receiver.beginReceivingFile(relPath)) {
							return false;
						}

						byte[] readBuffer = new byte[BUFFER_MAX];

						while (true) {
							// Fill buffer with data from the compressed file
							int bytesRead = in.read(readBuffer, 0, readBuffer.length);
							if (bytesRead == -1) {
								break; // end of stream
							}

							// Only the first bytesRead bytes are valid, and the buffer is refilled
							// by the next read, so the receiver must consume them before
							// returning.
							if (!receiver.takeEphemeralFileData(readBuffer, 0, bytesRead)) {
								return false;
							}
						}

						if (!receiver.endReceivingFile()) {
							return false;
						}

						// Fired only after endReceivingFile succeeds, so skipped files and
						// directories never produce it.
						notifyListenerOnExtractedFile(relPath);
					}
				}
			}
		} catch (IOException e) {
			Log.error("Extract failed: " + e.getMessage(), e);
		} finally {
			// Runs on success, receiver failure and IOException alike; aborting deletes a temp
			// file left half-written by a failure between beginReceivingFile and endReceivingFile.
			// Other receiver types get no cleanup call.
			IOUtils.closeQuietly(in);
			if (receiver instanceof FileSystemFileReceiver) {
				((FileSystemFileReceiver) receiver).abortReceivingFile();
			}
		}

		return false;
	}

	/**
	 * Gives the listener the entry's path and declared size; without a listener every file is
	 * extracted.
	 */
	private boolean shouldExtractFileEntry(CompressedEntry entry) {
		if (mListener != null) {
			return mListener.shouldExtractFile(entry.getRelativePath(), entry.getSize());
		}
		return true;
	}

	private void notifyListenerOnStart() {
		if (mListener != null) {
			mListener.onStart();
		}
	}

	private void notifyListenerOnExtractedFile(String fileEntryPath) {
		if (mListener != null) {
			mListener.onExtractedFile(fileEntryPath);
		}
	}

	private void notifyListenerOnComplete(Extractor extractor, boolean success) {
		if (mListener != null) {
			mListener.onComplete(extractor, success);
		}
	}

	abstract static class CompressedInputStream implements Closeable {
		/**
		 * The stream argument is not stored here; each subclass wraps it itself.
		 */
		CompressedInputStream(InputStream inputStream) {
		}

		@Override
		public abstract void close() throws IOException;

		protected abstract CompressedEntry getNextEntry() throws IOException;

		protected abstract int read(byte[] readBuffer, int offset, int length) throws IOException;
	}

	abstract static class CompressedEntry {
		protected abstract String getRelativePath();

		protected abstract boolean isDirectory();

		protected abstract long getSize();

		/**
		 * Returns the text after the last platform separator, or the whole path when there is
		 * none: with '/' as separator, "docs/a/readme.txt" gives "readme.txt".
		 */
		protected String getFileName() {
			String path = getRelativePath();
			int lastSeparator = path.lastIndexOf(File.separatorChar);
			if (lastSeparator == -1) {
				return path;
			}

			return path.substring(lastSeparator + 1);
		}
	}

	/**
	 * Every callback has a no-op default and shouldExtractFile accepts all files, so subclasses
	 * override only what they need.
	 */
	public abstract static class Listener {
		public void onStart() {
		}

		public void onExtractedFile(String filePath) {
		}

		public void onComplete(Extractor source, boolean wasSuccessful) {
		}

		public boolean shouldExtractFile(String filePath, long fileSize) {
			return true;
		}
	}


	/**
	 * Writes entries under one base directory on disk and holds state for at most one open file at
	 * a time.
	 */
	public static class FileSystemFileReceiver implements FileReceiver {
		// During file extraction
		File mTempFile = null;
		/**
		 * The three per-file fields are set by beginReceivingFile and cleared by endReceivingFile
		 * or abortReceivingFile; the assertions check that no file is open when a directory or a
		 * new file begins.
		 */
		File mDestinationFile = null;
		BufferedOutputStream mFileOutputStream = null;

		final File mDestinationBaseDir;

		public FileSystemFileReceiver(File destinationBaseDir) {
			mDestinationBaseDir = destinationBaseDir;
		}

		@Override
		public boolean prepareReceiving() {
			// An existing regular file at the base path cannot serve as the directory; an existing
			// directory is reused.
			if (mDestinationBaseDir.exists() && mDestinationBaseDir.isFile()) {
				Log.error("Cannot extract to destination - path exists and is a file: " + mDestinationBaseDir);
				return false;
			}

			if (!mDestinationBaseDir.exists() && !mDestinationBaseDir.mkdirs()) {
				Log.error("Couldn't create destination directory at " + mDestinationBaseDir);
				return false;
			}

			Log.debug("Extracting to " + mDestinationBaseDir);

			return true;
		}

		@Override
		public boolean foundDirectory(String relativePath) {

			Assertions.assertTrue(mTempFile == null);
			Assertions.assertTrue(mDestinationFile == null);
			Assertions.assertTrue(mFileOutputStream == null);

			File directory = new File(mDestinationBaseDir, relativePath);

			if (!isInsideDestination(directory)) {
				Log.error("Entry path is outside the destination directory: " + relativePath);
				return false;
			}

			// A directory entry creates its whole path with mkdirs; an already existing directory
			// is accepted.
			if (!directory.exists() && !directory.mkdirs()) {
				Log.error("Couldn't create destination directory for file: " + directory);
				return false;
			}

			return true;
		}

		/**
		 * Open destination file for writing into.
		 * Writes into a temp file, which will get renamed to the actual destination path
		 * once we know the file was completely written.
		 * @return true if everything seems to be in place.
		 */
		@Override
		public boolean beginReceivingFile(String relativePath) {

			Assertions.assertTrue(mTempFile == null);
			Assertions.assertTrue(mDestinationFile == null);
			Assertions.assertTrue(mFileOutputStream == null);


			mDestinationFile = new File(mDestinationBaseDir, relativePath);

			// Checked before any directory or temp file is created, so a path such as "../x"
			// leaves nothing on disk.
			if (!isInsideDestination(mDestinationFile)) {
				Log.error("Entry path is outside the destination directory: " + relativePath);
				return false;
			}

			// Create parent directory if needed
			File parentDir = mDestinationFile.getParentFile();
			if (!createDirectoriesIfNeeded(parentDir)) {
				Log.error("Could not create directory: " + parentDir.getAbsolutePath());
				return false;
			}

			try {
				// The temp file sits in the target's own directory so the later renameTo stays
				// within one file system; its name starts with the target name and a dash, and the
				// null suffix gives the default ".tmp".
				mTempFile = File.createTempFile(mDestinationFile.getName() + "-", null, parentDir);
				mFileOutputStream = new BufferedOutputStream(new FileOutputStream(mTempFile), BUFFER_MAX);
			} catch (IOException e) {
				Log.error("Couldn't create temp file", e);
				return false;
			}

			return true;
		}

		@Override
		public boolean takeEphemeralFileData(byte[] data, int offset, int length) {
			Assertions.assertTrue(mFileOutputStream != null);
			try {
				// The bytes are copied into the buffered stream here, so the caller may reuse data
				// after this returns.
				mFileOutputStream.write(data, offset, length);
			} catch (IOException e) {
				Log.error("Couldn't create write data to file", e);
				return false;
			}

			return true;
		}

		@Override
		public boolean endReceivingFile() {

			Assertions.assertTrue(mFileOutputStream != null);
			Assertions.assertTrue(mDestinationFile != null);

			// Closing flushes the buffered bytes into the temp file before the rename.
			IOUtils.closeQuietly(mFileOutputStream);

			// Remove old destination file if it exists
			mDestinationFile.delete();

			// Copy potential references locally before nulling them to match the init
			File tempFile = mTempFile;
			File destinationFile = mDestinationFile;
			
			// Cleared before the rename so the assertions in the next beginReceivingFile or
			// foundDirectory hold whether or not the rename succeeds.
			mTempFile = null;
			mDestinationFile = null;
			mFileOutputStream = null;

			// Data extracted, rename temp file to destination
			if (tempFile != null && !tempFile.renameTo(destinationFile)) {
				Log.error("failed to rename " + tempFile + " -> " + destinationFile + ", exiting extractInternal");
				return false;
			}

			return true;
		}

		// Rejects entry paths that would resolve outside the destination directory
		private boolean isInsideDestination(File file) {
			try {
				String basePath = mDestinationBaseDir.getCanonicalPath();
				String path = file.getCanonicalPath();
				// Canonical paths resolve "..", and the separator is required after the base: with
				// base /out, "sub/a" gives /out/sub/a and passes, "../x" gives /x and fails, and
				// /outside fails because it does not start with "/out/". The base itself is
				// allowed.
				return path.equals(basePath) || path.startsWith(basePath + File.separator);
			} catch (IOException e) {
				Log.error("Couldn't resolve path: " + file, e);
				return false;
			}
		}

		// Closes and deletes a partly written temp file, if any, and clears the per-file fields
		private void abortReceivingFile() {
			// With no file open, this only reassigns fields that are already null.
			IOUtils.closeQuietly(mFileOutputStream);
			if (mTempFile != null) {
				mTempFile.delete();
			}
			mTempFile = null;
			mDestinationFile = null;
			mFileOutputStream = null;
		}

		private static boolean createDirectoriesIfNeeded(File dir) {
			return dir.exists() || dir.mkdirs();
		}
	}
}
