// Stands in for the media player library's holder of the video output's render target.
package display

import render.RenderTarget

class ContextHolder(@JvmField val context: RenderTarget)
