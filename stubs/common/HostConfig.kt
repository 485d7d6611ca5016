// Stands in for the media player library's playback configuration: the clock it reads time from
// and the duration of what plays.
package common

class HostConfig(@JvmField val durationUs: Long, @JvmField val timeSourceMs: () -> Long)
