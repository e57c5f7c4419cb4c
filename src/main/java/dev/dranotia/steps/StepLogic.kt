/*
 * Pure decision helpers for step milestones and session state.
 */
package dev.dranotia.steps

object StepLogic {
    /**
     * Largest milestone crossed wins: previous 4_900 and total 7_600 returns 75. With no previous
     * and no start, floor equals total, so the result is 0.
     */
    fun milestone(previous: Long?, total: Long, started: Boolean): Int {
        val floor = previous ?: if (started) 0L else total
        return listOf(100, 75, 50, 25).firstOrNull { floor < it * 100L && total >= it * 100L } ?: 0
    }

    fun session(sessionDate: String, today: String, total: Long, turnaround: Long, notified: Boolean): SessionAction {
        // Checked first, so END overrides a pending turn notice.
        if (sessionDate != today || total >= 10_000) return SessionAction.END
        if (notified) return SessionAction.RETURNING
        if (total >= turnaround) return SessionAction.TURN
        return SessionAction.WAIT
    }

    enum class SessionAction { END, WAIT, TURN, RETURNING }
}
