/**
 * Receives a decoded frame: setSize once, before any setPixel, then one setPixel per pixel.
 */
public interface PixelSink {
	public void setSize(int width, int height);

	public void setPixel(int x, int y, int argb);
}
