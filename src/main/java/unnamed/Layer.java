package unnamed;

/**
 * Plain base of TileMap: javax.microedition.lcdui.game.Layer cannot be extended outside its
 * package. width is the layer's width in pixels.
 */
class Layer {
    /**
     * Stays 0 unless a subclass sets it.
     */
    int width;
}
