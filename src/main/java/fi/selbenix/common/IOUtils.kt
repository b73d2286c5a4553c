package fi.selbenix.common

import java.io.File

/** Folder removal that never throws: failures are only logged. */
object IOUtils {
    fun interface DeleteCompletion {
        fun onDeletionCompleted()
    }

    @JvmStatic
    fun deleteDirQuietly(dir: File) {
        if (!dir.deleteRecursively()) Log.warn("Could not delete all of $dir")
    }

    /** Deletes on the file-system executor; [completion] then runs there. */
    @JvmStatic
    fun deleteDirQuietlyInBackground(dir: File, completion: DeleteCompletion?) = ExecutorPool.fsExecutor.execute {
        deleteDirQuietly(dir)
        completion?.onDeletionCompleted()
    }
}
