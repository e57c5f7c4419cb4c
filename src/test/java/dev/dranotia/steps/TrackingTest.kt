package dev.dranotia.steps

import android.Manifest
import android.app.NotificationManager
import android.content.Intent
import android.os.Looper
import androidx.work.WorkManager
import com.getcapacitor.JSObject
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class TrackingTest {
    private lateinit var activity: MainActivity
    /**
     * Fixed when the test object is made, in the default zone, which is the same zone walk uses.
     */
    private val today = LocalDate.now()
    /**
     * Both getters fetch a new shadow on each use, so they always see the current started services
     * and notifications.
     */
    private val app get() = shadowOf(activity.application)
    private val notifications get() = shadowOf(activity.getSystemService(NotificationManager::class.java))

    @Before
    fun start() {
        activity = Start.boot().get()
    }

    private fun call(target: String, options: String = "{}", allow: Boolean = true) =
        Start.settle(activity, target, JSObject(options), allow)

    private fun resolve(target: String, options: String = "{}") =
        call(target, options).let { assertNotNull(Start.describe(it), it.result); it.result }

    /** Steps walked on a day, written into Health Connect in its first minute. */
    private fun walk(day: LocalDate, steps: Long) {
        // The first minute after local midnight, so the record always counts for that local day.
        val start = day.atStartOfDay(ZoneId.systemDefault()).toInstant()
        HealthSteps.write(activity, start, start.plusSeconds(60), steps)
    }

    private fun days() = resolve("StepsStore.snapshot").getJSONArray("days").toString()

    private fun session(date: LocalDate, turnaround: Int) =
        resolve("StepsStore.saveSession", """{"session":{"date":"$date","turnaround":$turnaround}}""")

    /**
     * sample suspends, so it runs blocking. The tests read its Boolean result.
     */
    private fun sample() = runBlocking { StepMonitor.sample(activity) }

    @Test
    fun importRecentStoresPastDaysAsHealthRowsAndKeepsManualRows() {
        // Trace: three days ago totals 3000 + 1500 = 4500. Two days ago has 700, but also the
        // manual 100 imported below. Today's 50 is not imported because only past days are.
        walk(today.minusDays(3), 3000)
        walk(today.minusDays(3), 1500)
        walk(today.minusDays(2), 700)
        walk(today, 50)
        resolve("StepsStore.importHistory", """{"days":[{"date":"${today.minusDays(2)}","steps":100}]}""")
        val result = resolve("StepHistory.importRecent")
        // Both past days with data count as imported, although two days ago keeps its manual row
        // of 100.
        assertEquals(2, result.getInt("importedDays"))
        assertEquals(0, result.getInt("failedDays"))
        assertEquals(
            """[{"date":"${today.minusDays(2)}","steps":100,"source":"manual"},{"date":"${today.minusDays(3)}","steps":4500,"source":"health"}]""",
            days(),
        )
    }

    @Test
    fun prepareSchedulesDailyStepsAndTheWorkerStoresTodaysTotal() {
        walk(today, 3000)
        resolve("Tracking.prepare")
        // Exactly one job is queued under the unique name "daily-steps".
        val work = WorkManager.getInstance(activity).getWorkInfosForUniqueWork("daily-steps").get()
        assertEquals(1, work.size)
        // Robolectric's clock stands still, so the wait counts real sleeps.
        for (i in 1..400) if (days().contains(""""steps":3000""")) break else Thread.sleep(50)
        assertEquals("""[{"date":"$today","steps":3000,"source":"health"}]""", days())
    }

    @Test
    fun prepareRejectsWithoutActivityRecognitionOrTheHealthConnectGrant() {
        // With every request denied, physical activity is checked first. Once it is granted
        // directly, the denied Health Connect grant gives the second message.
        assertEquals("Physical activity access is required.", call("Tracking.prepare", allow = false).errorMessage)
        app.grantPermissions(Manifest.permission.ACTIVITY_RECOGNITION)
        assertEquals("Allow background access to steps in Health Connect.", call("Tracking.prepare", allow = false).errorMessage)
    }

    @Test
    fun startSessionRunsReturnServiceInTheForegroundAndStopSessionStopsIt() {
        resolve("Tracking.startSession")
        val intent = app.nextStartedService
        assertEquals(ReturnService::class.java.name, intent.component!!.className)
        // Creating the started service from its own intent puts it in the foreground with
        // notification 401.
        val service = Robolectric.buildService(ReturnService::class.java, intent).create().get()
        assertEquals(401, shadowOf(service).lastForegroundNotificationId)
        resolve("Tracking.stopSession")
        assertEquals(ReturnService::class.java.name, app.nextStoppedService.component!!.className)
    }

    @Test
    fun sampleStoresTodayReconcilesYesterdayOnceAndPostsEachMilestoneOnce() {
        // Granted directly, so the milestone notifications can post without a request.
        app.grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        resolve("StepsStore.saveDay", """{"date":"${today.minusDays(1)}","steps":100}""")
        walk(today.minusDays(1), 800)
        walk(today, 2000)
        // First sample: yesterday is saved at 100 against 800 in Health Connect, and today has
        // 2000. This sample only sets the baseline, so notification 125 is not posted.
        sample()
        assertNull("the first sample is the baseline", notifications.getNotification(125))
        walk(today.minusDays(1), 1)
        walk(today, 3200)
        // Yesterday's extra step is ignored because yesterday was already reconciled to 800. Today
        // goes from 2000 to 5200 and posts notification 150.
        sample()
        assertEquals(
            """[{"date":"$today","steps":5200,"source":"health"},{"date":"${today.minusDays(1)}","steps":800,"source":"health"}]""",
            days(),
        )
        assertNotNull(notifications.getNotification(150))
        // After clearing, a third sample at unchanged counts posts nothing, so each milestone is
        // posted once.
        activity.getSystemService(NotificationManager::class.java).cancelAll()
        sample()
        assertEquals(0, notifications.size())
    }

    @Test
    fun returnSessionTurnsOnceThenEndsAtTenThousandOrOnAnotherDay() {
        app.grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        session(today, 3000)
        walk(today, 4000)
        // 4000 steps reach the 3000 turnaround: the sample returns true, posts notification 200
        // and marks the session as notified.
        assertTrue(sample())
        assertNotNull(notifications.getNotification(200))
        assertTrue(resolve("StepsStore.snapshot").getJSONObject("returnSession").getBoolean("notified"))
        activity.getSystemService(NotificationManager::class.java).cancelAll()
        // The next sample keeps the session running but does not notify a second time.
        assertTrue(sample())
        assertNull(notifications.getNotification(200))
        // 6000 more steps make 10,000 today, which ends the session and clears it.
        walk(today, 6000)
        assertFalse(sample())
        assertNull(resolve("StepsStore.snapshot").opt("returnSession"))
        // A session dated yesterday ends at the next sample whatever the count.
        session(today.minusDays(1), 3000)
        assertFalse(sample())
        assertNull(resolve("StepsStore.snapshot").opt("returnSession"))
    }

    @Test
    fun returnServiceStopsItselfWhenTheSessionEnds() {
        session(today, 3000)
        // 10,500 is past 10,000, so the service finds the session over and stops itself. The loop
        // below polls for up to 20 s.
        walk(today, 10_500)
        val service = Robolectric.buildService(ReturnService::class.java).create().get()
        for (i in 1..400) if (shadowOf(service).isStoppedBySelf) break else Thread.sleep(50)
        assertTrue(shadowOf(service).isStoppedBySelf)
        assertNull(resolve("StepsStore.snapshot").opt("returnSession"))
    }

    @Test
    fun restartReceiverRestartsTheServiceOnlyAtBootForTodaysSession() {
        session(today.minusDays(1), 3000)
        activity.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED))
        // Idling delivers the broadcast. Yesterday's session means nothing is started.
        shadowOf(Looper.getMainLooper()).idle()
        assertNull(app.nextStartedService)
        session(today, 3000)
        // Today's session, but another action: the receiver starts nothing.
        RestartReceiver().onReceive(activity, Intent(Intent.ACTION_TIME_CHANGED))
        assertNull(app.nextStartedService)
        activity.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED))
        shadowOf(Looper.getMainLooper()).idle()
        // Only a boot broadcast with today's session starts ReturnService.
        assertEquals(ReturnService::class.java.name, app.nextStartedService.component!!.className)
    }

    @Test
    fun stepLogicRules() {
        // Counts run toward 10,000 and the highest quarter crossed wins: 4900 to 7600 crosses 50
        // and 75, giving 75.
        assertEquals(75, StepLogic.milestone(4_900, 7_600, false))
        // With no earlier count, true measures from zero (2500 gives 25) and false gives 0.
        assertEquals(25, StepLogic.milestone(null, 2_500, true))
        assertEquals(0, StepLogic.milestone(null, 9_000, false))
        // 2500 to 4999 stops short of 5000, so no quarter is crossed.
        assertEquals(0, StepLogic.milestone(2_500, 4_999, true))
        assertEquals(100, StepLogic.milestone(9_999, 10_000, true))
        // A session whose date is not today always ends.
        assertEquals(StepLogic.SessionAction.END, StepLogic.session("2026-01-01", "2026-01-02", 0, 1, false))
        // 10,000 steps end the session even though the turnaround is 20,000.
        assertEquals(StepLogic.SessionAction.END, StepLogic.session("d", "d", 10_000, 20_000, true))
        assertEquals(StepLogic.SessionAction.RETURNING, StepLogic.session("d", "d", 5_000, 3_000, true))
        // Reaching the turnaround exactly gives TURN, and one step short gives WAIT. After the
        // turn, the session is RETURNING.
        assertEquals(StepLogic.SessionAction.TURN, StepLogic.session("d", "d", 3_000, 3_000, false))
        assertEquals(StepLogic.SessionAction.WAIT, StepLogic.session("d", "d", 2_999, 3_000, false))
    }
}
