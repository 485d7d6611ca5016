// Stands in for the engine's image decoding options.
package decoding

class DecodeOptions
