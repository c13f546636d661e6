package works.smithvarmint.btsmp1.util

import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import works.smithvarmint.btsmp1.ble.LogLine

/*
 * Log formatting + timestamp helpers.
 *
 * Android-free; this file produces the text content of an exported log.
 */

private val CLOCK: DateTimeFormatter =
    DateTimeFormatter.ofPattern("HH:mm:ss.SSS").withZone(ZoneId.systemDefault())

/**
 * The zone is fixed when this property is initialised, so later system zone changes aren't
 * reflected. "zzz" prints the zone's short name.
 */
private val CAPTURED_DTG: DateTimeFormatter =
    DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss zzz").withZone(ZoneId.systemDefault())

/**
 * This pattern has no colons or spaces, so the stamp can sit inside a filename.
 */
private val FILE_DTG: DateTimeFormatter =
    DateTimeFormatter.ofPattern("yyyyMMdd-HHmmss").withZone(ZoneId.systemDefault())

/** Date-time stamp with zone, e.g. for an export header. */
fun capturedDtg(epochMs: Long): String = CAPTURED_DTG.format(Instant.ofEpochMilli(epochMs))

/** Suggested save filename: btsmp1-log-<dtg>.txt. */
fun logFileName(epochMs: Long): String = "btsmp1-log-${FILE_DTG.format(Instant.ofEpochMilli(epochMs))}.txt"

/** Per-line epoch-ms timestamp column (HH:mm:ss.SSS), blank when the line has no timestamp. */
fun LogLine.clock(): String = if (epochMs <= 0L) "            " else CLOCK.format(Instant.ofEpochMilli(epochMs))

/** Render a single saved line as "HH:mm:ss.SSS  <text>". */
fun LogLine.render(): String = "${clock()}  $text"

/**
 * Build the full export text: a header block (the metadata lines), a separator, then every
 * transcript line. Empty transcript => "(log empty)" after the separator.
 */
fun buildLogExport(header: List<Pair<String, String>>, lines: List<LogLine>): String = buildString {
    append("=== BTS MP1 Provisioner log ===\n")
    // Header pairs are written in list order, one "key: value" line each.
    for ((k, v) in header) append("$k: $v\n")
    append("--------------------------------\n")
    if (lines.isEmpty()) {
        append("(log empty)\n")
    } else {
        // Lines with no timestamp get a 12-space clock column, the width of HH:mm:ss.SSS, so text
        // stays aligned.
        for (l in lines) append(l.render()).append('\n')
    }
}
