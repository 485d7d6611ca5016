// Stands in for AppCompat's cascading popup hover action: closes the menu shown after the hovered
// one and opens the hovered item's submenu.
package actions

import menu.MenuData
import menu.MenuInfo
import menu.MenuItemData

class DeferredAction(
    val holder: Any?,
    val next: MenuInfo?,
    val item: MenuItemData?,
    val menu: MenuData?,
    val kind: Int,
) : Runnable {
    override fun run() {
        next?.menu?.close(false)
        // AppCompat performs the item action only for an enabled item that has a submenu; this
        // stub passes any item to performItemAction.
        menu?.performItemAction(item)
    }
}
