/*
 * Adapts java.util.zip reading to the Extractor contract: the caller's stream is buffered and
 * wrapped in a ZipInputStream, each entry becomes an UnzipCompressedEntry, and read returns the
 * current entry's decompressed bytes until -1 marks its end.
 */
package fi.selbenix.common.extraction;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class Unzip extends Extractor {
	@Override
	protected CompressedInputStream getCompressedStream(InputStream compressedStream) {
		return new UnzipCompressedInputStream(compressedStream);
	}

	private class UnzipCompressedInputStream extends CompressedInputStream {
		private ZipInputStream mZipInputStream;

		UnzipCompressedInputStream(InputStream inputStream) {
			super(inputStream);
			mZipInputStream = new ZipInputStream(new BufferedInputStream(inputStream));
		}

		@Override
		protected CompressedEntry getNextEntry() throws IOException {
			// Closes the previous entry first, skipping whatever of it was not read; null means no
			// entries remain.
			ZipEntry zipEntry = mZipInputStream.getNextEntry();
			if (zipEntry == null) {
				return null;
			}

			return new UnzipCompressedEntry(zipEntry);
		}

		@Override
		protected int read(byte[] readBuffer, int offset, int length) throws IOException {
			return mZipInputStream.read(readBuffer, offset, length);
		}

		@Override
		public void close() throws IOException {
			mZipInputStream.close();
		}
	}

	private class UnzipCompressedEntry extends CompressedEntry {
		private ZipEntry mZipEntry;

		private UnzipCompressedEntry(ZipEntry zipEntry) {
			mZipEntry = zipEntry;
		}

		@Override
		protected String getRelativePath() {
			return mZipEntry.getName();
		}

		@Override
		protected boolean isDirectory() {
			return mZipEntry.isDirectory();
		}

		@Override
		protected long getSize() {
			// A ZipEntry read from a stream may report -1 when its size is not known from the
			// entry header, and that value reaches Listener.shouldExtractFile unchanged.
			return mZipEntry.getSize();
		}
	}
}
