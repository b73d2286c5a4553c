/*
 * Saves a puzzle's fill map, box id to character, to a single file and reads it back. File work
 * runs on fileSystemExecutor, and callbacks are handed to mainThreadExecutor. Whether the file
 * exists also tells a caller if anything has been saved before.
 */
package fi.selbenix.editions.reader.crosswords

import fi.selbenix.common.Helpers
import java.io.File
import java.util.concurrent.Executor

class PuzzleStore(private val path: String, private val fileSystemExecutor: Executor, private val mainThreadExecutor: Executor) {
    inline fun <reified T> cast(any: Any?):T? {
        return any as? T
    }

    fun exists(completion: (Boolean) -> Unit) {
        fileSystemExecutor.execute {
            val exists = File(path).exists()
            mainThreadExecutor.execute {
                completion(exists)
            }
        }
    }

    fun saveState(viewModel: PuzzleViewModel) {
        // The fill map is taken on the calling thread, so the file gets the state from the moment
        // of the call, not from when the executor runs.
        val fillState:Map<String, String?> = viewModel.fillState()
        fileSystemExecutor.execute {
            val f = File(path)
            val archivedState = Helpers.serialize(fillState)
            if (archivedState != null) {
                Helpers.saveBytesToDisk(f, archivedState)
            }
        }
    }

    fun loadState(viewModel:PuzzleViewModel, completion: (PuzzleViewModel) -> Unit) {
        fileSystemExecutor.execute {
            if (File(path).exists())
            {
                val fillState = Helpers.loadBytesFromDisk(File(path))
                if (fillState != null) {
                    val deserialized = Helpers.deserialize(fillState)
                    // The as? cast gives null instead of throwing; because of erasure it checks
                    // only that the value is a Map, not its key and value types.
                    val dz = cast<Map<String, String>>(deserialized)
                    // If the file exists but cannot be read or cast, completion is never called,
                    // and the caller keeps its current model.
                    if (dz != null) {
                        mainThreadExecutor.execute {
                            // The passed view model is changed in place on the main thread, and
                            // that same object is returned.
                            viewModel.setFillState(dz)
                            completion(viewModel)
                        }
                    }
                }
            }
            else {
                mainThreadExecutor.execute{
                    completion(viewModel)
                }
            }
        }
    }
}
