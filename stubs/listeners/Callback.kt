// Stands in for the audio library's SCO state callback.
package listeners

interface Callback
