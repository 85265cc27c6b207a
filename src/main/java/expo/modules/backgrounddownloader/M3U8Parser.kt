/*
 * Fetches an HLS playlist through the caller's fetch function and turns it into lists of segment
 * URLs. fetchAndParse loads the first playlist, and if it has no EXT-X-STREAM-INF line it is read
 * directly as a media playlist and reported with bandwidth 0. Otherwise it picks one variant and
 * its audio group's rendition, fetches each media playlist, and parseMedia pulls the init segment
 * and media segments from each. The same headers go on every request.
 */
package expo.modules.backgrounddownloader

import java.net.URL
import okhttp3.Request

/**
 * Reads an HLS playlist: for a master playlist the variant with the highest BANDWIDTH and its
 * audio rendition (EXT-X-MEDIA, the group's default first), then their media playlists' init
 * segment (EXT-X-MAP) and media segments (EXTINF), with relative URIs resolved.
 */
object M3U8Parser {
    class Segment(val url: URL, val durationSec: Double)

    class FetchResult(
        val bandwidth: Int,
        val initSegmentUrl: URL?,
        val segments: List<Segment>,
        val audioInitSegmentUrl: URL?,
        val audioSegments: List<Segment>?,
    )

    private class MediaPlaylist(val initSegmentUrl: URL?, val segments: List<Segment>)

    /**
     * A quoted value may hold commas, and an unquoted one stops at the next comma:
     * BANDWIDTH=800000,CODECS="avc1,mp4a" gives BANDWIDTH to 800000 and CODECS to avc1,mp4a once
     * attributes strips the quotes.
     */
    private val attribute = Regex("""([A-Z0-9-]+)=("[^"]*"|[^,]*)""")

    private fun attributes(line: String): Map<String, String> =
        attribute.findAll(line.substringAfter(':')).associate { it.groupValues[1] to it.groupValues[2].trim('"') }

    suspend fun fetchAndParse(url: URL, headers: Map<String, String>, fetch: suspend (Request) -> String): FetchResult {
        suspend fun get(target: URL): List<String> {
            val builder = Request.Builder().url(target)
            headers.forEach { (k, v) -> builder.header(k, v) }
            // Lines are trimmed and blank ones dropped, so index i + 1 in the variant loop is the
            // next non-blank line.
            return fetch(builder.build()).lines().map { it.trim() }.filter { it.isNotEmpty() }
        }

        val lines = get(url)
        if (lines.none { it.startsWith("#EXT-X-STREAM-INF") }) {
            val media = parseMedia(url, lines)
            return FetchResult(0, media.initSegmentUrl, media.segments, null, null)
        }
        var bestAttributes: Map<String, String>? = null
        var bestUri: URL? = null
        lines.forEachIndexed { i, line ->
            if (!line.startsWith("#EXT-X-STREAM-INF")) return@forEachIndexed
            // A STREAM-INF that is followed by another tag, or by nothing, is skipped.
            val next = lines.getOrNull(i + 1)?.takeUnless { it.startsWith("#") } ?: return@forEachIndexed
            val attrs = attributes(line)
            // The strict comparison keeps the first of equal bandwidths, and a missing or
            // non-numeric BANDWIDTH counts as 0.
            if (bestAttributes == null || bandwidth(attrs) > bandwidth(bestAttributes!!)) {
                bestAttributes = attrs
                bestUri = URL(url, next)
            }
        }
        // This is reached only when no STREAM-INF line had a URI line after it.
        val variant = bestAttributes ?: throw IllegalStateException("No variant in playlist $url")
        // sortedByDescending on a Boolean puts DEFAULT=YES first, and the stable sort keeps
        // playlist order otherwise; with no AUDIO attribute or no matching rendition, the audio
        // fields stay null.
        val audio = variant["AUDIO"]?.let { group ->
            lines.filter { it.startsWith("#EXT-X-MEDIA") }.map { attributes(it) }
                .filter { it["TYPE"] == "AUDIO" && it["GROUP-ID"] == group && it["URI"] != null }
                .sortedByDescending { it["DEFAULT"] == "YES" }.firstOrNull()
        }
        val video = parseMedia(bestUri!!, get(bestUri!!))
        // The rendition URI is resolved against the master playlist's URL, not the variant's.
        val audioMedia = audio?.let { URL(url, it["URI"]) }?.let { parseMedia(it, get(it)) }
        return FetchResult(bandwidth(variant), video.initSegmentUrl, video.segments, audioMedia?.initSegmentUrl, audioMedia?.segments)
    }

    private fun bandwidth(attributes: Map<String, String>) = attributes["BANDWIDTH"]?.toIntOrNull() ?: 0

    private fun parseMedia(base: URL, lines: List<String>): MediaPlaylist {
        var init: URL? = null
        val segments = ArrayList<Segment>()
        var duration: Double? = null
        for (line in lines) {
            when {
                // When there are several EXT-X-MAP tags, the last one wins for the whole playlist.
                line.startsWith("#EXT-X-MAP") -> init = attributes(line)["URI"]?.let { URL(base, it) }
                // "#EXTINF:4.004,title" gives 4.004, and a duration that cannot be parsed becomes
                // 0.0.
                line.startsWith("#EXTINF:") -> duration = line.removePrefix("#EXTINF:").substringBefore(',').toDoubleOrNull() ?: 0.0
                line.startsWith("#") -> Unit
                // A URI line counts only after an EXTINF, and clearing duration pairs each EXTINF
                // with exactly one URI.
                duration != null -> {
                    segments.add(Segment(URL(base, line), duration!!))
                    duration = null
                }
            }
        }
        return MediaPlaylist(init, segments)
    }
}
