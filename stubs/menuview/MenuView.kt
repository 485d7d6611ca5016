// Stands in for AppCompat's MenuItemHoverListener, MenuPresenter.Callback and a presenter's callback.
package menuview

import android.view.MenuItem
import menu.MenuCallback
import menu.MenuData
import menu.MenuItemData

interface HoverListener {
    fun onItemHoverEnter(item: MenuData?, ev: MenuItemData?)
    fun onItemHoverExit(item: MenuData?, v: MenuItem?)
}

interface PopupCallback : MenuCallback {
    fun onOpenSubMenu(item: MenuData?): Boolean
}

class ActionPresenter(@JvmField var callback: PopupCallback?)
