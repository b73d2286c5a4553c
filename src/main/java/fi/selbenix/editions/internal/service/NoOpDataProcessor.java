package fi.selbenix.editions.internal.service;

import fi.selbenix.editions.reader.loading.DataProcessor;

import java.util.Arrays;

/**
 * DataProcessor that doesn't process the data at all.
 */
class NoOpDataProcessor extends DataProcessor {
    /**
     * Stateless, so this single instance can be shared by all issues.
     */
    public static final NoOpDataProcessor INSTANCE = new NoOpDataProcessor();

    /**
     * Don't process data at all, just put it right back where it came from :)
     *
     * @param data   Bytes to process.
     * @param start  Offset to start reading from.
     * @param length Number of bytes to read.
     * @param state  offset in [0] & length in [1] of the result.
     * @return Returns a copy of the original data.
     */
    @Override
    public byte[] process(byte[] data, int start, int length, int[] state) {
        // The result is a fresh copy, so it begins at 0 and not at start. For example, start=10
        // and length=4 copy bytes 10..13 and set state to {0, 4}.
        state[0] = 0; // Start
        state[1] = length; // Length
        // A start past data.length throws. An end past data.length pads the copy with zero bytes.
        return Arrays.copyOfRange(data, start, start + length);
    }

    /**
     * Returns empty byte[] since nothing was done to begin with ;-)
     *
     * @see DataProcessor#processFinal()
     */
    @Override
    public byte[] processFinal() {
        // Nothing is buffered between calls, so nothing is left to emit.
        return new byte[0];
    }

    /**
     * Don't process anything -> return null
     *
     * @see DataProcessor#getIv()
     */
    @Override
    public String getIv() {
        return null;
    }

    /**
     * Don't process anything -> return null
     *
     * @see DataProcessor#getKey()
     */
    @Override
    public String getKey() {
        return null;
    }
}
