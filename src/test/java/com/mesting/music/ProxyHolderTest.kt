/*
 * Checks the roles ProxyHolder takes on, which follow from its constructor arguments: building
 * headers, parsing manifests, menu and popup callbacks, method results, decoding images, webkit
 * boundary calls, collecting a flow and a shared registry. Most tests wrap a collaborator in a
 * ProxyHolder and read the effect back through that collaborator or through the holder's delegate.
 * The run helper starts suspend blocks without a dispatcher, so the flow tests complete
 * synchronously on the test thread.
 */
package com.mesting.music

import android.graphics.Bitmap
import android.net.Uri
import android.os.Looper
import app.bridge2.ProxyHolder
import datasource.DataSourceStream
import errors.ParseError
import http.HeaderBuilder
import manifest.Manifest
import menu.CascadingPopup
import menu.MenuData
import menu.MenuInfo
import menu.MenuItemData
import menu.SubMenuData
import menuview.ActionPresenter
import menuview.PopupCallback
import multimap.EntryMap
import multimap.ValueListBuilder
import org.chromium.support_lib_boundary.WebSettingsBoundaryInterface
import org.chromium.support_lib_boundary.WebViewProviderFactoryBoundaryInterface
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLog
import platform.MethodResult
import registry.RegistryEntry
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.InputStream
import java.lang.reflect.InvocationHandler
import java.nio.ByteBuffer
import java.time.Duration
import kotlin.coroutines.Continuation
import kotlin.coroutines.EmptyCoroutineContext
import kotlin.coroutines.startCoroutine
import kotlinx.coroutines.flow.FlowCollector

@RunWith(RobolectricTestRunner::class)
class ProxyHolderTest {
    /**
     * Reads the holder's header map out of its delegate, as each name mapped to its list of
     * values.
     */
    private fun headers(holder: ProxyHolder) =
        ((holder.delegate as HeaderBuilder).headers as EntryMap).mapValues { (it.value as ValueListBuilder).values }

    @Test
    fun headersKeepEveryValueUnderTheirNormalizedName() {
        val holder = ProxyHolder(2, "Player/1.0", "s1")
        // A line is split at its first colon, so "npt=0:30" stays whole. Names are lower-cased and
        // values trimmed, so both transport values collect under one name in order. A line with no
        // colon is dropped.
        holder.addHeaders(listOf("Range: npt=0:30", "no colon here", "Transport: a", "TRANSPORT:b"))
        assertEquals(mapOf("user-agent" to listOf("Player/1.0"), "cseq" to listOf("2"), "session" to listOf("s1"),
            "range" to listOf("npt=0:30"), "transport" to listOf("a", "b")), headers(holder))
        // A null session adds no session header.
        assertEquals(setOf("user-agent", "cseq"), headers(ProxyHolder(3, "ua", null)).keys)
    }

    /**
     * The URI is not fetched; it is only kept on the parsed manifest.
     */
    private fun parse(input: InputStream) = ProxyHolder(8).parse(Uri.parse("https://cdn.test/a.mpd"), DataSourceStream(input))

    @Test
    fun manifestsAreReadIntoTheirElementsOrRefused() {
        val xml = "<MPD type=\"static\"><Period id=\"p0\"><BaseURL>a/</BaseURL></Period></MPD>"
        val manifest = parse(ByteArrayInputStream(xml.toByteArray())) as Manifest
        assertEquals("https://cdn.test/a.mpd", manifest.uri)
        assertEquals("static", manifest.root.attributes["type"])
        assertEquals("a/", manifest.root.children[0].children[0].text)
        // An unclosed Period gives a ParseError flagged as malformed content.
        assertTrue(assertThrows(ParseError::class.java) { parse(ByteArrayInputStream("<MPD><Period></MPD>".toByteArray())) }.contentIsMalformed)
        val broken = object : InputStream() {
            override fun read(): Int = throw IOException("connection reset")
        }
        // An IOException from the stream reaches the caller unwrapped, with its message kept.
        assertEquals("connection reset", assertThrows(IOException::class.java) { parse(broken) }.message)
    }

    @Test
    fun menuCallbacksCloseTreesAndOpenHoveredSubmenus() {
        val told = ArrayList<Any?>()
        val callback = object : PopupCallback {
            override fun onClose(item: MenuData?, reverse: Boolean) { told.add(item) }
            // Returns what add returns, which is true, so the callback reports that it handled the
            // submenu.
            override fun onOpenSubMenu(item: MenuData?): Boolean = told.add(item)
        }
        val root = MenuData()
        val sub = SubMenuData(root, MenuItemData("More"))
        root.performItemAction(sub.menuItem)
        val presenter = ProxyHolder(1, ActionPresenter(callback))
        // Closing the submenu must leave neither it nor the root open.
        presenter.onClose(sub, true)
        assertFalse(root.isOpen || sub.isOpen)
        assertFalse(presenter.onOpenSubMenu(null))
        // onOpenSubMenu(null) answered false without reaching the callback; the only entry is the
        // item passed on by the close.
        assertEquals(listOf<Any?>(sub), told)
        // A real submenu reaches the callback, which answers true.
        assertTrue(presenter.onOpenSubMenu(sub))

        val popup = CascadingPopup()
        val shown = SubMenuData(root, MenuItemData("Shown")).also { it.isOpen = true }
        val hovered = MenuItemData("Hovered")
        val next = SubMenuData(root, hovered)
        // Root is shown first and then shown, so a hover over an item of root closes shown, the
        // menu after it.
        popup.showingMenus.addAll(listOf(MenuInfo(root), MenuInfo(shown)))
        val hover = ProxyHolder(1, popup)
        hover.onItemHoverEnter(root, hovered)
        // Leaving the item cancels the pending hover action, so shown is still open after 300 ms.
        hover.onItemHoverExit(root, null)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300))
        assertTrue(shown.isOpen)
        // A hover over a menu that is not among showingMenus is expected to leave shown alone.
        hover.onItemHoverEnter(MenuData(), hovered)
        hover.onItemHoverEnter(root, hovered)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(199))
        // The hover action fires exactly 200 ms after entering: shown is still open at 199 ms and
        // closed at 200 ms.
        assertTrue(shown.isOpen)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1))
        assertFalse(shown.isOpen)
        // The same action opens the hovered item's submenu.
        assertTrue(next.isOpen)
    }

    @Test
    fun resultsHandOnWithTheSqliteErrorCode() {
        val got = ArrayList<Any?>()
        val result = object : MethodResult {
            override fun success(result: Any?) { got.add(result) }
            override fun error(code: String, message: String?, details: Any?) { got.addAll(listOf(code, message, details)) }
        }
        ProxyHolder(1, result).success(42)
        ProxyHolder(1, result).error("SELECT 1", "no such table")
        // success passes 42 on; error replaces the code with sqlite_error, keeps the message and
        // puts the first argument, the SQL, in details.
        assertEquals(listOf(42, "sqlite_error", "no such table", "SELECT 1"), got)
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun imagesDecodeOrGiveNull() {
        val bitmap = Bitmap.createBitmap(3, 2, Bitmap.Config.ARGB_8888)
        // NATIVE graphics mode makes Robolectric run real graphics code, so compress writes real
        // PNG bytes that decode back to 3 by 2.
        val png = ByteArrayOutputStream().also { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }.toByteArray()
        val decoded = ProxyHolder(1).decodeImage(ByteBuffer.wrap(png), null)!!
        assertEquals(listOf(3, 2), listOf(decoded.width, decoded.height))
        // The log is cleared first so that only lines from the failed decode below are counted.
        ShadowLog.clear()
        assertNull(ProxyHolder(1).decodeImage(ByteBuffer.wrap(byteArrayOf(1, 2, 3)), null))
        // Three bytes are no image: the decoder gives null and logs exactly one line under this
        // tag.
        assertEquals(1, ShadowLog.getLogsForTag("FlutterImageDecoderImplDefault").size)
    }

    @Test
    fun webkitBoundaryCallsReachTheProvider() {
        val calls = ArrayList<String>()
        // The handler records each method name and answers "header" for methods returning String
        // and null for all others.
        val handler = InvocationHandler { _, method, _ -> calls.add(method.name); if (method.returnType == String::class.java) "header" else null }
        val factory = object : WebViewProviderFactoryBoundaryInterface {
            override fun getSupportedFeatures() = arrayOf("PAYMENT_REQUEST")
            override fun getStatics() = handler
            override fun getWebkitToCompatConverter() = handler
        }
        val adapter = ProxyHolder(1, factory)
        assertArrayEquals(arrayOf("PAYMENT_REQUEST"), adapter.getSupportedFeatures())
        assertEquals("header", adapter.getStatics().variationsHeader)
        assertNull(adapter.getWebkitToCompatConverter().convertSettings(null))
        // Only calls made through the returned typed objects reach the handler, so getStatics and
        // getWebkitToCompatConverter are not recorded themselves.
        assertEquals(listOf("getVariationsHeader", "convertSettings"), calls)
        var enabled = false
        // setPaymentEnabled must reach the single method of the settings interface.
        ProxyHolder(1, WebSettingsBoundaryInterface { enabled = it }).setPaymentEnabled(true)
        assertTrue(enabled)
    }

    private fun run(block: suspend () -> Unit) {
        var result: Result<Unit>? = null
        // With no dispatcher and blocks that never suspend, the continuation has already run when
        // startCoroutine returns; a block that suspended would leave result null.
        block.startCoroutine(Continuation(EmptyCoroutineContext) { result = it })
        result!!.getOrThrow()
    }

    @Test
    fun collectForwardsEmissionsUntilReleased() {
        val got = ArrayList<Any?>()
        var leaked: FlowCollector<Any?>? = null
        // The producer gets the collector and emits into it, and each value reaches collect's
        // action in order.
        run { ProxyHolder { c -> leaked = c; c.emit(1); c.emit("two") }.collect { got.add(it) } }
        assertEquals(listOf(1, "two"), got)
        // Emitting through a collector kept after collect ended throws IllegalStateException.
        assertThrows(IllegalStateException::class.java) { run { leaked!!.emit(3) } }
        // A producer's exception reaches the caller, and its collector is still released: a later
        // emit also throws.
        assertThrows(ArithmeticException::class.java) { run { ProxyHolder { c -> leaked = c; throw ArithmeticException() }.collect { } } }
        assertThrows(IllegalStateException::class.java) { run { leaked!!.emit(4) } }
    }

    @Test
    fun registryEntriesAndChunkCounts() {
        val registry = ProxyHolder.getInstance()
        // getInstance always returns the same shared instance.
        assertSame(registry, ProxyHolder.getInstance())
        assertEquals(24, registry.kind)
        registry.putEntry("db", RegistryEntry("db", 1))
        assertEquals(1, (registry.delegate as Map<*, *>).size)
        registry.putEntry("db", null)
        // putEntry with null removes the key instead of storing a null.
        assertTrue((registry.delegate as Map<*, *>).isEmpty())
        assertEquals(2, ProxyHolder.countChunks(5, 2))
    }
}
