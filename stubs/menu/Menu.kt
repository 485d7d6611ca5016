// Stands in for AppCompat's menu model (MenuBuilder, SubMenuBuilder, MenuItemImpl), its
// presenter callback and the cascading popup that shows one menu per level.
package menu

import android.os.Handler
import android.os.Looper

/** A menu; a submenu opened from one of its items is kept so that closing closes it too. */
open class MenuData {
    @JvmField
    var isOpen = true
    @JvmField
    val openSubMenus = ArrayList<SubMenuData>()

    open fun getRootMenu(): MenuData = this

    open fun close(allMenusAreClosing: Boolean) {
        openSubMenus.toList().forEach { it.close(allMenusAreClosing) }
        openSubMenus.clear()
        isOpen = false
    }

    /** Opens the item's submenu; false when it has none. */
    fun performItemAction(item: MenuItemData?): Boolean {
        val sub = item?.subMenu ?: return false
        sub.isOpen = true
        if (sub !in openSubMenus) openSubMenus.add(sub)
        return true
    }
}

class SubMenuData(@JvmField val parentMenu: MenuData, @JvmField val menuItem: MenuItemData) : MenuData() {
    init {
        isOpen = false
        menuItem.subMenu = this
    }

    override fun getRootMenu(): MenuData = parentMenu.getRootMenu()
}

class MenuItemData(@JvmField val title: String) {
    @JvmField
    var subMenu: SubMenuData? = null
}

/** A menu the popup shows. */
class MenuInfo(@JvmField val menu: MenuData)

/** The cascading popup: its handler and the menus it shows, outermost first. */
class CascadingPopup {
    @JvmField
    val handler = Handler(Looper.getMainLooper())
    @JvmField
    val showingMenus = ArrayList<MenuInfo>()
}

interface MenuCallback {
    fun onClose(item: MenuData?, reverse: Boolean)
}
