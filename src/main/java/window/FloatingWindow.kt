/*
 * Acts as a MediaClock in two setups. The Context constructor builds a styled lyrics Dialog and
 * uses a BlurEnabledListener as the clock. The other constructor wraps a WindowHost and sets
 * overlayMode, so position and end-of-stream queries go to the host. attachRenderer can adopt a
 * single renderer clock, after which format calls pass through that clock before reaching the
 * host. applyStyle also sets overlayMode, which changes where getPositionUs and isEnded read from.
 */
package window

import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.os.Build
import android.view.WindowManager
import audio.AudioRenderer
import com.mesting.music.R
import common.HostConfig
import lyrics.overlay.BlurEnabledListener
import media.Format
import kotlin.math.roundToInt

class FloatingWindow : MediaClock {

    val host: Any
    @JvmField val windowManager: Any
    /**
     * Starts as the Dialog in the Context setup; attachRenderer replaces it with the adopted
     * renderer.
     */
    @JvmField var dialog: Any? = null
    /**
     * Selects the host or the clock as the source for getPositionUs and isEnded, and picks the
     * corner radius in applyStyle.
     */
    @JvmField var overlayMode = false

    /**
     * Null in the second setup until attachRenderer adopts a renderer clock.
     */
    @JvmField var clock: Any? = null
    @JvmField var active = false

    constructor(context: Context) {
        host = context
        windowManager = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
        dialog = Dialog(context, R.style.LyricsOverlayDialog)
        clock = BlurEnabledListener(this)
    }

    /**
     * dialog and clock stay null here, so only host-backed calls and attachRenderer are usable at
     * first.
     */
    constructor(
        listener: ParametersListener,
        hostConfig: HostConfig,
    ) {
        windowManager = listener
        host = WindowHost(hostConfig)
        overlayMode = true
    }

    override fun getPositionUs(): Long {
        if (overlayMode) {
            return (host as WindowHost).getPositionUs()
        }
        return (clock as MediaClock).getPositionUs()
    }

    /**
     * Blur is used only on API 31 or later when the window manager reports cross-window blur as
     * enabled. In that case the first gradient pair and a 40dp blur radius are used; otherwise the
     * second pair and a blur radius of 0. The corner radius is 28dp in overlay mode and 26dp
     * otherwise, with a 1dp stroke and 8dp elevation.
     */
    fun applyStyle(overlay: Boolean) {
        overlayMode = overlay
        val blurSupported = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && (windowManager as WindowManager).isCrossWindowBlurEnabled
        val radius = dpToPx(if (overlayMode) 28 else 26).toFloat()
        val windowBg = GradientDrawable(
            GradientDrawable.Orientation.TL_BR,
            if (blurSupported) {
                intArrayOf(
                    Color.parseColor("#A848535F"),
                    Color.parseColor("#9C18212E"),
                )
            } else {
                intArrayOf(
                    Color.parseColor("#EB35404B"),
                    Color.parseColor("#E61B2430"),
                )
            },
        ).apply {
            cornerRadius = radius
            setStroke(dpToPx(1), Color.parseColor("#40FFFFFF"))
        }
        (dialog as Dialog).window?.apply {
            setBackgroundDrawable(windowBg)
            // setBackgroundBlurRadius exists only from API 31, so it is guarded separately from
            // blurSupported.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                setBackgroundBlurRadius(if (blurSupported) dpToPx(40) else 0)
            }
            decorView.elevation = dpToPx(8).toFloat()
        }
    }

    /**
     * Rounds to the nearest pixel: at density 2.75, 26dp gives 71.5, which becomes 72.
     */
    fun dpToPx(dp: Int): Int = ((host as Context).resources.displayMetrics.density * dp).roundToInt()

    /**
     * A renderer with no clock, or whose clock is already held, changes nothing. A different clock
     * while one is set throws RendererException. Otherwise the clock is adopted, the renderer is
     * stored in dialog, and the clock receives the host's current format.
     */
    @Throws(RendererException::class)
    fun attachRenderer(renderer: Renderer) {
        val rendererClock = renderer.getMediaClock()
        if (rendererClock != null) {
            val current = clock as MediaClock?
            if (rendererClock !== current) {
                // Only one renderer may provide its own clock
                if (current != null) {
                    throw RendererException(2, IllegalStateException("Multiple renderer media clocks enabled."), 1000)
                }
                clock = rendererClock
                dialog = renderer
                (rendererClock as AudioRenderer).setFormat((host as WindowHost).format)
            }
        }
    }

    /**
     * Works only while dialog still holds a Dialog.
     */
    fun applyLayoutParams(params: WindowManager.LayoutParams) {
        (dialog as Dialog).window?.setAttributes(params)
    }

    /**
     * With a clock, the format goes to the clock first and the host then gets whatever format the
     * clock reports, so the host follows the clock. Without a clock, the host gets the format as
     * given.
     */
    override fun setFormat(format: Format?) {
        var applied = format
        val current = clock as MediaClock?
        if (current != null) {
            current.setFormat(applied)
            applied = (clock as MediaClock).getFormat()
        }
        (host as WindowHost).setFormat(applied)
    }

    override fun isEnded(): Boolean {
        if (overlayMode) {
            return (host as WindowHost).isEnded()
        }
        return (clock as MediaClock).isEnded()
    }

    /**
     * The clock's format takes precedence, and the host's format is used only when there is no
     * clock.
     */
    override fun getFormat(): Format? {
        val current = clock as MediaClock?
        if (current != null) {
            return current.getFormat()
        }
        return (host as WindowHost).format
    }
}
