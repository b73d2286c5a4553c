// Placeholder for the project's own view-based reader activity (src/main/java, still left out of the build) so the reader core that names it compiles; the issue that brings the view-based reader in deletes this file.
package fi.selbenix.editions.reader;

import android.app.Activity;

public class IssueReadingActivity extends Activity {
}
