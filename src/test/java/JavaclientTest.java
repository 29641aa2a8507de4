/*
 * Drives the Javaclient MIDlet headlessly in MicroEmulator against a local HttpServer that counts
 * requests and serves a solid-colour JPEG chosen by mode. The test fills in the login form's
 * address, fires its first command and checks that an ImageCanvas shows. It then watches the
 * screen centre through three server behaviours and finally checks that Exit stops all further
 * requests.
 */
import static org.junit.Assert.*;

import com.sun.net.httpserver.HttpServer;
import java.awt.image.BufferedImage;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.Vector;
import java.util.concurrent.Callable;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;
import org.junit.Test;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.DeviceFactory;
import org.microemu.device.j2se.J2SEDeviceDisplay;

/** Runs Javaclient in MicroEmulator against a camera served on 127.0.0.1. */
public class JavaclientTest {
	/**
	 * A 64 x 48 single-colour frame, so the centre pixel identifies which frame is shown.
	 */
	static byte[] frame(int rgb) throws Exception {
		BufferedImage image = new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB);
		for (int i = 0; i < 64 * 48; i++) {
			image.setRGB(i % 64, i / 64, rgb);
		}
		return ImageDecoderTest.encode(image, 0);
	}

	static boolean centreShows(int rgb) {
		Image screen = ((J2SEDeviceDisplay) DeviceFactory.getDevice().getDeviceDisplay()).getDisplayImage();
		int[] pixel = new int[1];
		// Samples only the display's centre pixel, where ImageCanvas centres the frame, allowing
		// 16 per channel for JPEG loss.
		screen.getRGB(pixel, 0, 1, screen.getWidth() / 2, screen.getHeight() / 2, 1, 1);
		for (int shift = 0; shift < 24; shift += 8) {
			if (Math.abs((pixel[0] >> shift & 255) - (rgb >> shift & 255)) > 16) {
				return false;
			}
		}
		return true;
	}

	static void waitFor(Callable<Boolean> condition) throws Exception {
		// Polls every 100 ms for about 10 seconds, then asserts once more so a timeout fails the
		// test.
		for (int i = 0; i < 100 && !condition.call(); i++) {
			Thread.sleep(100);
		}
		assertTrue(condition.call());
	}

	@Test
	public void loginShowsFramesUntilExit() throws Exception {
		int[] requests = { 0 };
		int[] mode = { 0 };
		byte[] red = frame(0xFF0000);
		byte[][] frames = { red, red, frame(0x0000FF) };
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			requests[0]++;
			// Mode 0 cuts the body short of its Content-Length, mode 2 sends no Content-Length.
			// Only the form's admin and 1234 get frames.
			String auth = exchange.getRequestHeaders().getFirst("Authorization");
			byte[] frame = frames[mode[0]];
			// Length 0 makes HttpServer use chunked encoding, so mode 2 sends no Content-Length.
			exchange.sendResponseHeaders("Basic YWRtaW46MTIzNA==".equals(auth) ? 200 : 401,
					mode[0] == 2 ? 0 : frame.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(frame, 0, mode[0] == 0 ? frame.length - 2 : frame.length);
			}
		});
		server.start();
		System.setProperty("java.awt.headless", "true");
		// Fixes the locale so the form carries the English title checked below.
		System.setProperty("microedition.locale", "en-US");
		Headless.main(new String[] { "--rms", "memory", "--appclassloader", "system", "Javaclient" });
		waitFor(() -> MIDletBridge.getMIDletAccess().getDisplayAccess().getCurrent() instanceof Form);
		DisplayAccess access = MIDletBridge.getMIDletAccess().getDisplayAccess();
		Form form = (Form) access.getCurrent();
		assertEquals("DVR Client", form.getTitle());
		((TextField) form.get(0)).setString("http://127.0.0.1:" + server.getAddress().getPort() + "/");
		// Displayable's command list is not public, so it is read by reflection and its first
		// command fired.
		java.lang.reflect.Method commands = Displayable.class.getDeclaredMethod("getCommands");
		commands.setAccessible(true);
		access.commandAction((Command) ((Vector<?>) commands.invoke(form)).firstElement(), form);
		assertTrue(access.getCurrent() instanceof ImageCanvas);
		waitFor(() -> requests[0] >= 2);
		// After a truncated body the client is expected to retry, but fewer than 4 requests should
		// arrive by the time 2 have.
		assertTrue(requests[0] < 4);
		// A body cut short of its Content-Length must not be displayed.
		assertFalse(centreShows(0xFF0000));
		mode[0] = 1;
		waitFor(() -> centreShows(0xFF0000));
		mode[0] = 2;
		waitFor(() -> centreShows(0x0000FF));
		// After Exit no request reaches the camera any more.
		access.commandAction(new Command("Exit", Command.EXIT, 0), access.getCurrent());
		// The first sleep lets any request in flight finish; the count must then stay unchanged
		// over the second.
		Thread.sleep(500);
		int count = requests[0];
		Thread.sleep(500);
		assertEquals(count, requests[0]);
		server.stop(0);
	}
}
