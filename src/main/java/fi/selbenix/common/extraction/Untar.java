/*
 * Adapts Apache Commons Compress tar reading to the Extractor contract: getCompressedStream wraps
 * the caller's stream in a TarArchiveInputStream, each tar record becomes an UntarCompressedEntry,
 * and read returns the current record's bytes until it returns -1. No decompression layer is added
 * here, so the stream is read as tar records directly.
 */
package fi.selbenix.common.extraction;

import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveInputStream;

public class Untar extends Extractor {
	@Override
	protected CompressedInputStream getCompressedStream(InputStream compressedStream) {
		return new UntarCompressedInputStream(compressedStream);
	}

	private class UntarCompressedInputStream extends CompressedInputStream {
		private TarArchiveInputStream mTarInputStream;

		UntarCompressedInputStream(InputStream inputStream) {
			super(inputStream);
			mTarInputStream = new TarArchiveInputStream(inputStream);
		}

		@Override
		protected CompressedEntry getNextEntry() throws IOException {
			// Moving to the next record skips any unread data of the previous one; null marks the
			// end of the archive.
			TarArchiveEntry archiveEntry = mTarInputStream.getNextEntry();
			if (archiveEntry == null) {
				return null;
			}

			return new UntarCompressedEntry(archiveEntry);
		}

		@Override
		protected int read(byte[] readBuffer, int offset, int length) throws IOException {
			return mTarInputStream.read(readBuffer, offset, length);
		}

		@Override
		public void close() throws IOException {
			// Closing the tar stream also closes the caller's stream it wraps.
			mTarInputStream.close();
		}
	}

	private class UntarCompressedEntry extends CompressedEntry {
		private TarArchiveEntry mTarEntry;

		private UntarCompressedEntry(TarArchiveEntry tarEntry) {
			mTarEntry = tarEntry;
		}

		@Override
		protected String getRelativePath() {
			return mTarEntry.getName();
		}

		@Override
		protected boolean isDirectory() {
			return mTarEntry.isDirectory();
		}

		@Override
		protected long getSize() {
			return mTarEntry.getSize();
		}
	}
}
