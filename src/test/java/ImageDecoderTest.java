/*
 * Checks ImageDecoder against javax.imageio, which encodes the test images and decodes the
 * reference output. encode injects a restart interval into the writer's native metadata so
 * restart-marker handling is exercised. One test compares colour and grey images channel by
 * channel; the other checks that truncated or non-JPEG input throws IOException.
 */
import static org.junit.Assert.*;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Arrays;
import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageTypeSpecifier;
import javax.imageio.ImageWriter;
import javax.imageio.metadata.IIOMetadata;
import javax.imageio.metadata.IIOMetadataNode;
import javax.imageio.stream.ImageOutputStream;
import org.junit.Test;
import org.w3c.dom.Node;

public class ImageDecoderTest {
	/** Encodes with javax.imageio (4:2:0 for colour), with restart markers every interval MCUs. */
	static byte[] encode(BufferedImage image, int interval) throws Exception {
		ImageWriter writer = ImageIO.getImageWritersByFormatName("jpg").next();
		IIOMetadata metadata = writer.getDefaultImageMetadata(new ImageTypeSpecifier(image), null);
		String format = "javax_imageio_jpeg_image_1.0";
		Node tree = metadata.getAsTree(format);
		// The dri node goes immediately before sos, so the writer emits the interval ahead of the
		// scan.
		IIOMetadataNode restart = new IIOMetadataNode("dri");
		restart.setAttribute("interval", "" + interval);
		Node scan = ((IIOMetadataNode) tree).getElementsByTagName("sos").item(0);
		scan.getParentNode().insertBefore(restart, scan);
		metadata.setFromTree(format, tree);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageOutputStream stream = ImageIO.createImageOutputStream(out);
		writer.setOutput(stream);
		writer.write(new IIOImage(image, null, metadata));
		stream.close();
		return out.toByteArray();
	}

	@Test
	public void decodesLikeImageio() throws Exception {
		for (int type : new int[] { BufferedImage.TYPE_INT_RGB, BufferedImage.TYPE_BYTE_GRAY }) {
			// 37 x 29 is not a multiple of the MCU size, so edge padding and the crop back to the
			// frame are exercised.
			BufferedImage image = new BufferedImage(37, 29, type);
			for (int i = 0; i < 37 * 29; i++) {
				// Red rises along x, green along y and blue with x + y; for the grey image setRGB
				// folds these into one sample.
				image.setRGB(i % 37, i / 37, (i % 37) * 6 << 16 | (i / 37) * 8 << 8 | i % 37 + i / 37);
			}
			// Colour runs with interval 0, grey with restarts every 2 MCUs.
			byte[] data = encode(image, type == BufferedImage.TYPE_INT_RGB ? 0 : 2);
			BufferedImage expected = ImageIO.read(new ByteArrayInputStream(data));
			int[] pixels = new int[37 * 29];
			new ImageDecoder().decode(new ByteArrayInputStream(data), new PixelSink() {
				public void setSize(int width, int height) {
					assertEquals(37 * 29, width * height);
				}

				public void setPixel(int x, int y, int argb) {
					assertTrue(x < 37 && y < 29);
					pixels[x + y * 37] = argb;
				}
			});
			for (int i = 0; i < 37 * 29; i++) {
				int rgb = type == BufferedImage.TYPE_INT_RGB ? expected.getRGB(i % 37, i / 37)
						: expected.getRaster().getSample(i % 37, i / 37, 0) * 0x010101;
				for (int shift = 0; shift < 24; shift += 8) {
					// Each channel may differ from javax.imageio by up to 8.
					assertEquals(rgb >> shift & 255, pixels[i] >> shift & 255, 8);
				}
			}
		}
	}

	@Test
	public void rejectsTruncatedOrForeignInput() throws Exception {
		byte[] data = encode(new BufferedImage(16, 16, BufferedImage.TYPE_INT_RGB), 0);
		for (byte[] input : new byte[][] { Arrays.copyOf(data, data.length - 9), "GIF89a".getBytes() }) {
			try {
				// The null sink is never touched, since setSize is only called once the whole scan
				// has been decoded.
				new ImageDecoder().decode(new ByteArrayInputStream(input), null);
				fail();
			} catch (IOException expected) {
			}
		}
	}
}
