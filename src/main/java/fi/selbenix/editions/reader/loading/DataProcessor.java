package fi.selbenix.editions.reader.loading;

import java.util.Arrays;

/**
 * Class for processing data in chunks, for example for decryption.
 */
public abstract class DataProcessor
{
	/**
	 * Returns the key for decrypting the material.
	 */
	public abstract String getKey();

	/**
	 * Returns the initial vector for decrypting the material.
	 *
	 * @see	#getKey()
	 */
	public abstract String getIv();

	/**
	 * Process data.
	 *
	 * @param data Data to be processed.
	 * @param offset Offset.
	 * @param length Length.
	 * @param outProcessedOffsetAndLength Offset/length of processed data. To be provided by
	 * 	the {@link DataProcessor}.
	 *
	 * @return Processed data or null in case of error.
	 */
	public abstract byte[] process(byte[] data, int offset, int length,
					int[] outProcessedOffsetAndLength);

	/**
	 * Called when all data is done. Time to finalize the operation and return the
	 * final block of data.
	 */
	public abstract byte[] processFinal();

	/**
	 * Processes the given data, adding the final data block to output and returning the
	 * whole processed data. Convenience for when the complete amount of
	 * data to be processed is available.
	 *
	 * @param data Data to be processed.
	 *
	 * @return Processed data or null in case of error.
	 */
	public byte[] processOnlyChunk(byte[] data)
	{
		int[] processedOffsetAndLength = new int[2];

		byte[] processed = process(data, 0, data.length, processedOffsetAndLength);

		if (processed == null)
		{
			return null;
		}

		int processedOffset = processedOffsetAndLength[0];
		int processedLength = processedOffsetAndLength[1];

		if (processedOffset != 0 || processedLength != processed.length)
		{
			processed = Arrays.copyOfRange(processed, processedOffset, processedOffset + processedLength);
		}

		byte[] finalChunk = processFinal();

		if (finalChunk == null)
		{
			return null;
		}

		if (finalChunk.length > 0)
		{
			byte[] newProcessed = new byte[processed.length + finalChunk.length];

			System.arraycopy(processed, 0, newProcessed, 0, processed.length);

			System.arraycopy(finalChunk, 0, newProcessed, processed.length, finalChunk.length);

			processed = newProcessed;
		}

		return processed;
	}
}
