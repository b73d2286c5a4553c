// Placeholder for the project's own Compose reader activity (src/main/java, still left out of the build) so the reader core that names it compiles; the issue that brings the Compose reader in deletes this file.
package fi.selbenix.editions.reader.editions;

import android.app.Activity;

public class EditionsReaderActivity extends Activity {
}
