package haptics

import android.app.Activity

/** The activity whose vibrator and decor view give haptic feedback. */
class HapticHolder(@JvmField val activity: Activity)
