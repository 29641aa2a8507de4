import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Draws the client's frame centred, then has the client drop it. With no frame it draws nothing.
 */
public class ImageCanvas extends Canvas {
	private Javaclient client;

	public ImageCanvas(Javaclient client) {
		this.client = client;
	}

	protected void paint(Graphics g) {
		Image image = Javaclient.getImage(client);
		if (image != null) {
			g.setColor(0xFFFFFF);
			g.fillRect(0, 0, getWidth(), getHeight());
			g.drawImage(image, getWidth() / 2, getHeight() / 2,
					Graphics.HCENTER | Graphics.VCENTER);
			Javaclient.clearImage(client, image);
		}
	}
}
