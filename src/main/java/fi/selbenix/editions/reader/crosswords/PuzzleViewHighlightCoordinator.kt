package fi.selbenix.editions.reader.crosswords

import android.content.Context
import fi.selbenix.common.utils.legacyPreferences
import fi.selbenix.editions.reader.EditionsReader

internal class PuzzleViewHighlightCoordinator(private val view: PuzzleView, private val context: Context) {

    companion object {
        /**
         * This is shared by all instances and lasts for the process lifetime, so a new process
         * counts as a new session.
         */
        private var hintShownInSession: Boolean = false
    }

    public fun userHasInteractedWithPuzzles() {
        val prefs = legacyPreferences(context)
        val editor = prefs.edit()
        editor.putBoolean("fi.selbenix.puzzles.user_has_interacted", true)
        editor.apply()
    }

    public fun opportunityToHighlight() {
        val prefs = legacyPreferences(context)
        if (prefs.getBoolean("fi.selbenix.puzzles.user_has_interacted", false)) {
            return
        }
        val numInteractiveReminders = prefs.getInt("fi.selbenix.puzzles.num_interactive_reminders", 0)
        val maxNumberOfReminders = EditionsReader.getInstance().editionsReaderConfiguration.crosswordsConfig.interactiveRemindersLimit ?: 10
        // Because the check is "greater than", the hint still shows while the stored count equals
        // the limit, so it can appear in up to limit + 1 sessions.
        if (numInteractiveReminders > maxNumberOfReminders) {
            return
        }
        if (!hintShownInSession) {
            val prefsEditor = prefs.edit()    // Only increment number of reminders once per session
            prefsEditor.putInt("fi.selbenix.puzzles.num_interactive_reminders", numInteractiveReminders + 1)
            prefsEditor.apply()
        }
        // Within one session the flash repeats on every call, but it is counted only once.
        hintShownInSession = true
        // Show the crossword highlight
        view.flash()
    }
}
