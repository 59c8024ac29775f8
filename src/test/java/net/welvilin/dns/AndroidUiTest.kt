/*
 * Exercises the bridge calls that fetch the server directory and that prepare and submit problem
 * reports, driving MainActivity through Host while StandInServer answers over HTTPS. Host is built
 * lazily, so StandInServer.start runs before the activity exists. StandInServer and the app's
 * statics outlive a test, so the After hook puts the directory back and stops the service.
 */
package net.welvilin.dns

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AndroidUiTest {
    private val host by lazy {
        StandInServer.start()
        Host()
    }
    /**
     * Keeps the directory text that was loaded at first use, so that restore can put it back after
     * a test swaps in other nodes.
     */
    private val nodes = StandInServer.nodes

    /**
     * The arguments are built by string interpolation, so a description with quotes or backslashes
     * would break the JSON; the tests pass only plain text and emoji.
     */
    private fun report(description: String, includeRecent: Boolean = true) =
        host.call("prepare_problem_report", """{"description": "$description", "includeRecent": $includeRecent}""")

    @After
    fun restore() {
        StandInServer.nodes = nodes
        host.stopService()
    }

    @Test
    fun fetchesTheServerDirectorySortedByLocationThenSid() {
        val directory = host.call("fetch_welvilin_nodes").getJSONArray("result")
        // The expected order sorts by location first and then by sid.
        val labels = (0 until directory.length()).map { directory.getJSONObject(it).run { "${getString("location")} #${getInt("sid")}" } }
        assertEquals(listOf("Amsterdam #1", "Amsterdam #2", "Oslo #3"), labels)
    }

    @Test
    fun refusesTheWholeDirectoryForOneBadEntry() {
        val good = """{"sid": 1, "ip": "192.0.2.1", "location": "Oslo", "hostname": "a.example"}"""
        // Each case pairs one good entry with one bad one: an octet of 256, a repeated sid 1 with
        // an empty hostname, and an empty list. Each case expects the whole call to fail with its
        // error rather than drop the bad entry.
        for ((list, error) in listOf(
            """[$good, {"sid": 2, "ip": "192.0.2.256", "location": "Oslo", "hostname": ""}]""" to "Invalid server IP",
            """[$good, {"sid": 1, "ip": "192.0.2.2", "location": "Rome", "hostname": ""}]""" to "Invalid server entry",
            "[]" to "Invalid server directory",
        )) {
            StandInServer.nodes = list
            assertEquals(error, host.call("fetch_welvilin_nodes").getString("error"))
        }
    }

    @Test
    fun preparesAReportWithDiagnostics() {
        // Leading and trailing spaces are expected to be trimmed from the description.
        val report = report("  No answers  ").getJSONObject("result")
        assertEquals("No answers", report.getString("description"))
        val diagnostics = report.getJSONObject("diagnostics")
        assertEquals("0.1.3", diagnostics.getString("version"))
        // No service was started in this test, so the status is expected to be stopped.
        assertEquals("stopped", diagnostics.getJSONObject("status").getString("state"))
    }

    @Test
    fun reportDescriptionIsOneTo4000CodePoints() {
        // 4000 emoji are 4000 code points but 8000 UTF-16 chars, and they pass, so the limit
        // counts code points. 4001 ASCII characters fail, and so does a blank description once
        // trimmed.
        assertTrue(report("😀".repeat(4000)).isNull("error"))
        assertEquals("Describe the problem in 1–4000 characters", report("   ").getString("error"))
        assertFalse(report("${"x".repeat(4000)}y").isNull("error"))
    }

    @Test
    fun recentDomainsAreBlankedUnlessIncluded() {
        ShadowNativeCore.recentDomains.add("example.org")
        // Starts the service so that the diagnostics carry the core's status, which lists
        // recentDomains.
        host.call("service_command", """{"command": {"kind": "start"}}""")
        val included = report("Slow", true).getJSONObject("result").getJSONObject("diagnostics")
        assertEquals("example.org", included.getJSONObject("status").getJSONArray("recent_domains").getString(0))
        val left = report("Slow", false).getJSONObject("result").getJSONObject("diagnostics")
        // With includeRecent false, an empty array is expected rather than a missing key.
        assertEquals(0, left.getJSONObject("status").getJSONArray("recent_domains").length())
        assertFalse(left.getBoolean("recent_domains_included"))
        ShadowNativeCore.recentDomains.clear()
    }

    @Test
    fun submitsTheReportAndChecksTheReceipt() {
        val report = report("No answers").getJSONObject("result")
        val receipt = host.call("submit_problem_report", """{"report": $report}""").getJSONObject("result")
        // report_id is a yyyyMMddHHmmss stamp, a dash and the MD5 of the posted body in hex.
        // topic_id is the 1-based count of stored reports, so minus one indexes the stored body.
        assertTrue(receipt.getString("report_id").matches(Regex("[0-9]{14}-[0-9a-f]{32}")))
        assertEquals(report.toString(), StandInServer.reports[receipt.getInt("topic_id") - 1].toString())
    }
}
