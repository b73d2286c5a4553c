/*
 * Identifies a file by a root identifier plus a path relative to that root, with an optional
 * absolute path. Equality and hashing use only the root and relative path, and the dictionary form
 * stores only those two, so an instance rebuilt from a dictionary has a null absolute path until
 * setAbsolutePath is called.
 */
package fi.selbenix.common.files;

import java.util.HashMap;

public class RelativePath {

	private final String mRootIdentifier;
	private final String mRelativePath;
	private String mAbsolutePath; // Can be null

	private final String ROOT_ID_KEY = "rootIdentifier";
	private final String RELATIVE_PATH_KEY = "relativePath";

	public RelativePath(String rootIdentifier, String relativePath, String absolutePath) {
		mRootIdentifier = rootIdentifier;
		mRelativePath = relativePath;
		mAbsolutePath = absolutePath;
	}

	public RelativePath(HashMap<String, String> dictionary) {
		mRootIdentifier = dictionary.get(ROOT_ID_KEY);
		mRelativePath = dictionary.get(RELATIVE_PATH_KEY);
	}

	public void setAbsolutePath(String absolutePath) {
		mAbsolutePath = absolutePath;
	}

	public String relativePath() {
		return mRelativePath;
	}

	public String absolutePath() {
		return mAbsolutePath;
	}

	@Override
	public boolean equals(Object another) {
		if (this == another) {
			return true;
		}

		if (another == null || getClass() != another.getClass()) {
			return false;
		}

		RelativePath path = (RelativePath) another;
		// The absolute path is ignored, so two instances that differ only in it are equal.
		return path.mRootIdentifier.equals(mRootIdentifier) && path.mRelativePath.equals(mRelativePath);
	}

	@Override
	public int hashCode() {
		// Combines the same two fields that equals compares, keeping equal instances at equal
		// hashes.
		return mRootIdentifier.hashCode() ^ mRelativePath.hashCode();
	}

	public HashMap<String, String> dictionaryRepresentation() {
		HashMap<String, String> dictionary = new HashMap<String, String>();
		dictionary.put(ROOT_ID_KEY, mRootIdentifier);
		dictionary.put(RELATIVE_PATH_KEY, mRelativePath);

		return dictionary;
	}
}
