// Stands in for the media player library's event builder and playback view statistics.
package stats

import player.ReplyInfo

class Builder

class ViewState {
    @JvmField
    var info: ReplyInfo? = null
    @JvmField
    var scrollX = 0
    @JvmField
    var scrollY = 0
    @JvmField
    var lastError = 0
}
