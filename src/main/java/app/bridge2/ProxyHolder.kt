/*
 * Routes calls from many callback and bridge interfaces to one untyped delegate. Each method casts
 * delegate to the type it needs and forwards to it, so a ProxyHolder works only for the methods
 * that match what its delegate actually is, and the others throw ClassCastException. The kind
 * field picks the delegate in the one-argument constructor and picks the branch in onListen and
 * onCancel. For kinds 9 and 10, onListen registers platform callbacks once and onCancel removes
 * them. The companion keeps a lazily created shared instance whose delegate is a HashMap, which is
 * the type putEntry expects.
 */
package app.bridge2

import actions.DeferredAction
import android.content.Context
import android.graphics.Bitmap
import android.graphics.ImageDecoder
import android.media.AudioManager
import android.media.MediaRouter
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.provider.Settings
import android.util.Log
import android.util.SparseIntArray
import android.view.MenuItem
import audio.AudioRouteManager
import audio.DeviceCallback
import callbacks.ResultCallback
import channels.ByteCodec
import collector.CheckedCollector
import datasource.DataSourceStream
import decoding.DecodeOptions
import errors.ParseError
import events.SinkHolder
import http.HeaderBuilder
import imaging.DecodeListener
import lyrics.overlay.RouteCallback
import manifest.ManifestReader
import media.volume.MediaVolumeController
import media.TaskQueue
import menu.CascadingPopup
import menu.MenuCallback
import menu.MenuData
import menu.MenuInfo
import menu.MenuItemData
import menu.SubMenuData
import menuview.ActionPresenter
import menuview.HoverListener
import menuview.PopupCallback
import messenger.ChannelMessenger
import multimap.Checks
import multimap.EntryMap
import multimap.ValueListBuilder
import observers.VolumeObserver
import operations.OperationCallback
import parsing.ResponseParser
import platform.MessageHandler
import platform.MessageTransport
import platform.MethodResult
import platform.Reply
import platform.StreamListener
import platform.StreamSink
import platform.TaskQueueOptions
import provider.ProviderAdapter
import proxies.PigeonResults
import registry.RegistryEntry
import tasks.HeaderParser
import text.KeyFormat
import java.io.IOException
import java.nio.ByteBuffer
import java.util.HashMap
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import org.chromium.support_lib_boundary.StaticsBoundaryInterface
import org.chromium.support_lib_boundary.WebSettingsBoundaryInterface
import org.chromium.support_lib_boundary.WebViewProviderFactoryBoundaryInterface
import org.chromium.support_lib_boundary.WebkitToCompatConverterBoundaryInterface
import org.xmlpull.v1.XmlPullParserException
import org.xmlpull.v1.XmlPullParserFactory

/**
 * Both properties are mutable. When the primary constructor is called directly, as with
 * ProxyHolder(10, controller), nothing ties kind to the delegate's type.
 */
class ProxyHolder(var kind: Int, var delegate: Any?) : HoverListener, MenuCallback, PopupCallback, ProviderAdapter,
    StreamListener, Flow<Any?>, ResponseParser, ResultCallback, OperationCallback, MessageTransport {
    companion object {
        @JvmField
        var instance: ProxyHolder? = null

        /**
         * Creates the instance on the first call with kind 24, so its delegate is a HashMap; later
         * calls return that same object.
         */
        @JvmStatic
        fun getInstance(): ProxyHolder {
            if (instance == null) {
                instance = ProxyHolder(24)
            }
            return instance!!
        }

        /**
         * Counts whole groups of chunkPermits among chunks items. chunkHeight climbs by one per
         * item and resets to 0 on reaching chunkPermits, which adds one group. For chunkPermits of
         * 1 or more, the result is chunks / chunkPermits rounded down: 5 and 2 give 2, 4 and 2
         * give 2, and chunks of 0 or less gives 0. The greater-than branch and the final check
         * only matter when chunkPermits is 0 or less. Then every item adds a group and the final
         * check adds one more, so 3 and 0 give 4.
         */
        @JvmStatic
        fun countChunks(chunks: Int, chunkPermits: Int): Int {
            var chunkHeight = 0
            var acquiredChunks = 0
            var counter = 0
            while (counter < chunks) {
                chunkHeight++
                if (chunkHeight == chunkPermits) {
                    chunkHeight = 0
                    acquiredChunks++
                } else if (chunkHeight > chunkPermits) {
                    acquiredChunks++
                    chunkHeight = 1
                }
                counter++
            }
            if (chunkHeight + 1 > chunkPermits) {
                acquiredChunks++
            }
            return acquiredChunks
        }
    }

    @Throws(IOException::class)
    override fun parse(uri: Uri, input: DataSourceStream?): Any {
        try {
            val parser = (delegate as XmlPullParserFactory).newPullParser()
            parser.setInput(input, null)
            return ManifestReader(uri.toString()).read(parser)
        } catch (e: XmlPullParserException) {
            val cause = e.detail
            // An I/O failure wrapped inside the pull-parser exception is rethrown as the original
            // IOException, so callers still see an IOException. Any other parse fault becomes
            // ParseError.malformed, with the exception as its cause.
            throw if (cause is IOException) cause else ParseError.malformed(null, e)
        }
    }

    /**
     * Each string is split at its first colon, and the split also consumes at most one whitespace
     * character after it. So "CSeq: 3" gives CSeq and 3, and "a:b:c" gives a and b:c. Strings
     * without a colon are skipped.
     */
    fun addHeaders(list: List<String>) {
        for (i in list) {
            val separator = HeaderParser.separator
            val header = i.split(Regex(":\\s?"), 2)
            if (header.size == 2) {
                addHeader(header[0], header[1])
            }
        }
    }

    /**
     * Both arguments must be non-null, because the !! calls throw otherwise. Trimming drops
     * leading and trailing characters up to the space code, and the map is keyed on the normalized
     * key rather than on the text as passed.
     */
    fun addHeader(key: String?, value: String?) {
        val service = delegate as HeaderBuilder
        val trimmedKey: String = KeyFormat.normalize(key!!.trim { it <= ' ' })
        var trimmedValue = value!!.trim { it <= ' ' }
        Checks.checkEntry(trimmedKey, trimmedValue)
        var headers = service.headers as EntryMap?
        if (headers == null) {
            headers = EntryMap.create()
            service.headers = headers
        }
        var values = headers.get(trimmedKey)

        // Check if the key exists
        if (values == null) {
            Checks.checkNonNegative("expectedSize", 4)
            // A new key gets a list sized for 4 values, and the list is stored under the key
            // before the value is appended. Later calls with the same key therefore append to it,
            // and repeated values are all kept in insertion order.
            values = ValueListBuilder(4)
            var headers = service.headers as EntryMap?
            if (headers == null) {
                headers = EntryMap.create()
                service.headers = headers
            }
            headers.put(trimmedKey, values)
        }

        values.add(trimmedValue)
    }

    /**
     * Closing a submenu also closes its whole root menu before the presenter's callback, if one is
     * set, is told. The delegate must be an ActionPresenter.
     */
    override fun onClose(item: MenuData?, reverse: Boolean) {
        if (item is SubMenuData) {
            item.parentMenu.getRootMenu().close(false)
        }
        val callback = (delegate as ActionPresenter).callback
        callback?.onClose(item, reverse)
    }

    override fun onOpenSubMenu(item: MenuData?): Boolean {
        val presenter = delegate as ActionPresenter
        // A null item reports false without consulting the callback.
        if (item == null) {
            return false
        }
        (item as SubMenuData).menuItem.javaClass
        // The cast above makes any item that is not a SubMenuData throw before the callback is
        // reached. Without a callback, the result is false.
        val callback = presenter.callback
        return callback?.onOpenSubMenu(item) == true
    }

    override fun onItemHoverEnter(item: MenuData?, ev: MenuItemData?) {
        val popup = delegate as CascadingPopup
        val handler = popup.handler
        // Passing null clears every pending callback and message on the popup handler, so an
        // action scheduled by an earlier hover is dropped.
        handler.removeCallbacksAndMessages(null)
        val menus = popup.showingMenus
        var current: MenuInfo? = null
        var lastId = -1
        for (index in 0 until menus.size) {
            if (item === menus[index].menu) {
                lastId = index
                break
            }
        }
        if (lastId == -1) {
            return
        }
        // The menu one level deeper, if open, is passed to the action as current. For example,
        // with menus root, sub1 and sub2, hovering in sub1 gives lastId 1 and current sub2, while
        // hovering in sub2 leaves current null.
        if (lastId + 1 < menus.size) {
            current = menus[lastId + 1]
        }
        // The action runs 200 ms later and is posted with item as its token, which lets
        // onItemHoverExit cancel it if the pointer leaves first.
        handler.postAtTime(DeferredAction(this, current, ev, item, 2), item, SystemClock.uptimeMillis() + 200L)
    }

    override fun onItemHoverExit(item: MenuData?, v: MenuItem?) {
        val popup = delegate as CascadingPopup
        popup.handler.removeCallbacksAndMessages(item)
    }

    /**
     * The error code is fixed; the message and details are passed on.
     */
    override fun error(details: Any?, message: String?) {
        (delegate as MethodResult).error(
            "sqlite_error",
            message,
            details
        )
    }

    override fun success(result: Any?) {
        (delegate as MethodResult).success(result)
    }

    /**
     * This overload, like the two-argument send, passes null for the missing task queue or reply
     * callback.
     */
    override fun setMessageHandler(channel: String?, handler: MessageHandler?) {
        (delegate as ChannelMessenger).setMessageHandler(channel, handler, null)
    }

    override fun send(channel: String?, message: ByteBuffer?, callback: Reply?) {
        (delegate as ChannelMessenger).send(channel, message, callback)
    }

    override fun makeTaskQueue(options: TaskQueueOptions?): TaskQueue {
        return (delegate as ChannelMessenger).makeTaskQueue(options)
    }

    override fun setMessageHandler(channel: String?, handler: MessageHandler?, taskQueue: TaskQueue?) {
        (delegate as ChannelMessenger).setMessageHandler(channel, handler, taskQueue)
    }

    override fun send(channel: String?, message: ByteBuffer?) {
        (delegate as ChannelMessenger).send(channel, message, null)
    }

    /**
     * For kinds 9 and 10, the sink is stored and the platform callbacks are registered only on the
     * first listen, guarded by a flag. A current value is then emitted at once, so a new listener
     * need not wait for a change. Any other kind needs a SinkHolder delegate.
     */
    override fun onListen(events: StreamSink?) {
        when (kind) {
            9 -> {
                val manager = delegate as AudioRouteManager
                manager.settingsObserver = events
                if (!manager.registered) {
                    manager.registered = true
                    (manager.mediaRouter as MediaRouter).addCallback(
                        MediaRouter.ROUTE_TYPE_LIVE_AUDIO,
                        manager.routeCallback as RouteCallback
                    )
                    (manager.audioManager as AudioManager).registerAudioDeviceCallback(
                        manager.deviceCallback as DeviceCallback, Handler(
                            Looper.getMainLooper()
                        )
                    )
                    // On API 30 (Build.VERSION_CODES.R) and later, a RouteState for the manager is
                    // also kept as currentRoute.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                        manager.currentRoute = RouteState(manager)
                    }
                }
                AudioRouteManager.emitRoutes(manager)
            }
            10 -> {
                val c = delegate as MediaVolumeController
                c.eventSink = events
                if (!c.observing) {
                    (c.context as Context).contentResolver.registerContentObserver(
                        Settings.System.CONTENT_URI,
                        true,
                        c.volumeObserver as VolumeObserver
                    )
                    c.observing = true
                }
                // Clearing the last sent value makes pushVolume send even when the volume is
                // unchanged, because pushVolume skips values equal to lastVolume.
                c.lastVolume = null
                MediaVolumeController.pushVolume(c)
            }
            else -> (delegate as SinkHolder).sink = events
        }
    }

    /**
     * The delegate must be a HashMap, as kind 24 or getInstance provides, and the unchecked cast
     * does not verify its type parameters. A null entry removes the key instead of storing null.
     */
    fun putEntry(item: String?, entryData: RegistryEntry?) {
        @Suppress("UNCHECKED_CAST")
        val holder = delegate as HashMap<String?, RegistryEntry?>
        if (entryData != null) {
            holder[item] = entryData
        } else {
            holder.remove(item)
        }
    }

    /**
     * ImageDecoder needs API 28 or later, and DecodeListener receives this holder for the
     * decoder's callbacks. Only IOException is caught: it is logged and null is returned.
     */
    fun decodeImage(
        encodedData: ByteBuffer,
        config: DecodeOptions?
    ): Bitmap? {
        val source = ImageDecoder.createSource(encodedData)
        try {
            return ImageDecoder.decodeBitmap(
                source,
                DecodeListener(this)
            )
        } catch (ex: IOException) {
            Log.e("FlutterImageDecoderImplDefault", "Failed to decode image", ex)
        }
        return null
    }

    override fun getSupportedFeatures(): Array<String> {
        return (delegate as WebViewProviderFactoryBoundaryInterface).getSupportedFeatures()
    }

    override fun getStatics(): StaticsBoundaryInterface {
        return PigeonResults.castTo(
            StaticsBoundaryInterface::class.java, (delegate as WebViewProviderFactoryBoundaryInterface).getStatics()
        ) as StaticsBoundaryInterface

    }

    override fun getWebkitToCompatConverter(): WebkitToCompatConverterBoundaryInterface {
        return PigeonResults.castTo(
            WebkitToCompatConverterBoundaryInterface::class.java,
            (delegate as WebViewProviderFactoryBoundaryInterface).webkitToCompatConverter
        ) as WebkitToCompatConverterBoundaryInterface
    }

    fun setPaymentEnabled(enable: Boolean) {
        (delegate as WebSettingsBoundaryInterface).setPaymentRequestEnabled(enable)
    }

    override fun onCancel() {
        when (kind) {
            9 -> (delegate as AudioRouteManager).unregisterCallbacks()
            10 -> {
                val c = delegate as MediaVolumeController
                c.eventSink = null
                // The observer is unregistered only if onListen registered it. Clearing observing
                // lets the next onListen register it again, and lastVolume keeps its value until
                // that listen resets it.
                if (c.observing) {
                    (c.context as Context).contentResolver.unregisterContentObserver(c.volumeObserver as VolumeObserver)
                }
                c.observing = false
            }
            else -> (delegate as SinkHolder).sink = null
        }
    }

    override suspend fun collect(collector: FlowCollector<Any?>) {
        // Wraps the downstream collector with the caller's coroutine context and runs the delegate
        // block on it; the block comes from the block constructor with kind 11. The wrapper is
        // released in finally, even when the block throws or is cancelled.
        val c = CheckedCollector(collector, coroutineContext)
        try {
            @Suppress("UNCHECKED_CAST")
            (delegate as suspend (FlowCollector<Any?>) -> Unit)(c)
        } finally {
            c.release()
        }
    }

    /**
     * Picks the delegate from kind: 3 gives a HeaderBuilder, 8 a XmlPullParserFactory (a creation
     * failure is wrapped in RuntimeException), 15 a ByteCodec, 18 a CopyOnWriteArrayList and 24 a
     * HashMap. Any other kind, including 9 and 10, gives a SparseIntArray.
     */
    constructor(kind: Int) : this(kind, null) {
        when (kind) {
            3 -> delegate = HeaderBuilder(1)
            8 -> try {
                delegate = XmlPullParserFactory.newInstance()
            } catch (e: XmlPullParserException) {
                throw RuntimeException("Couldn't create XmlPullParserFactory instance", e)
            }
            15 -> delegate = ByteCodec(10)
            18 -> delegate = CopyOnWriteArrayList<Any>()
            24 -> delegate = HashMap<String, Any>()
            else -> delegate = SparseIntArray()
        }
    }

    /**
     * Leaves delegate null, so it must be set before any forwarding method is called.
     */
    constructor(kind: Int, b: Boolean) : this(kind, null)

    /**
     * Builds a kind 3 header set holding User-Agent and CSeq, and adds Session only when sessionId
     * is given; each header goes through addHeader.
     */
    constructor(cSeq: Int, ua: String, sessionId: String?) : this(3) {
        this.addHeader("User-Agent", ua)
        this.addHeader("CSeq", cSeq.toString())
        if (sessionId != null) this.addHeader("Session", sessionId)
    }

    constructor(block: suspend (FlowCollector<Any?>) -> Unit) : this(11, block)
}
