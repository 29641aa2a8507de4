/*
 * Runs a login form that, once submitted, starts a background thread which repeatedly fetches a
 * frame over HTTP with Basic authorization and publishes it in the shared image field for the
 * canvas to draw. Each response body is read whole and turned into an Image either natively or,
 * when native JPEG loading failed at login, by a decoder that reports size and pixels back through
 * setSize and setPixel. The worker field doubles as the run loop's flag, so clearing it on Exit
 * ends fetching. startApp must run before commandAction, because it builds the fields and the
 * string table that the handler uses.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemCommandListener;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public class Javaclient extends MIDlet implements PixelSink, Runnable,
		CommandListener, ItemCommandListener {
	private Display display;
	private Thread worker;
	private Form form;
	private boolean directImage = true;
	private ImageCanvas canvas;
	private ImageDecoder decoder;
	private Image image = null;
	private TextField urlField;
	private TextField accountField;
	private TextField passwordField;
	private Command exitCommand;
	private Command canvasExitCommand;
	private Command loginCommand;
	private String url = "";
	private String auth;
	private String label = "";
	
	private int[] pixels;
	private int width;
	private int height;
	
	public Javaclient() {
	}

	/**
	 * Allocates a fresh row-major buffer each call; it must come before any setPixel for a frame,
	 * since run nulls the buffer after every decoded image.
	 */
	public final void setSize(int width, int height) {
		this.width = width;
		this.height = height;
		pixels = new int[width * height];
	}

	/**
	 * Row-major index: with width 4, pixel (1, 2) lands at 1 + 2*4 = 9.
	 */
	public final void setPixel(int x, int y, int argb) {
		pixels[x + (y * width)] = argb;
	}
	

	protected void destroyApp(boolean unconditional)
			throws MIDletStateChangeException {
		decoder = null;
		image = null;
		pixels = null;
		
		urlField = null;
		accountField = null;
		passwordField = null;
		exitCommand = null;
		loginCommand = null;
		canvasExitCommand = null;
		canvas = null;
		worker = null;
		form = null;
	}

	protected void pauseApp() {
	}

	protected void startApp() {
		// The LocaleStrings constructor fills the static table, so it must run before any
		// getString call below; label is only a scratch variable.
		String locale = System.getProperty("microedition.locale");
		new LocaleStrings(locale);
		display = Display.getDisplay(this);
		label = LocaleStrings.getString(LocaleStrings.APP_TITLE);
		form = new Form(label);
		label = LocaleStrings.getString(LocaleStrings.URL_LABEL);
		urlField = new TextField(label, "", 60, TextField.URL);
		label = LocaleStrings.getString(LocaleStrings.ACCOUNT_LABEL);
		accountField = new TextField(label, "admin", 20, TextField.ANY);
		label = LocaleStrings.getString(LocaleStrings.PASSWORD_LABEL);
		passwordField = new TextField(label, "1234", 20,
				TextField.PASSWORD);
		label = LocaleStrings.getString(LocaleStrings.EXIT_LABEL);
		exitCommand = new Command(label, Command.EXIT, 1);
		label = LocaleStrings.getString(LocaleStrings.LOGIN_LABEL);
		loginCommand = new Command(label, Command.OK, 1);
		display.setCurrent(form);
		form.append(urlField);
		form.append(accountField);
		form.append(passwordField);
		form.addCommand(loginCommand);
		form.addCommand(exitCommand);
		form.setCommandListener(this);
	}

	public void run() {
		// Fetch frames until Exit clears worker; a failure closes the connection and retries a
		// second later.
		while (worker != null) {
			HttpConnection c = null;
			DataInputStream dis = null;
			try {
				while (true) {
					c = (HttpConnection) Connector.open(url);
					c.setRequestMethod(HttpConnection.GET);
					c.setRequestProperty("User-Agent", "Openwave");
					c.setRequestProperty("Cache-Control", "no-cache");
					c.setRequestProperty("Pragma", "no-cache");
					c.setRequestProperty("Authorization", auth);
					c.setRequestProperty("Connection", "Keep-Alive");
					c.setRequestProperty("Accept",
							"text/html, image/gif, image/jpeg, *; q=.2, */*; q=.2");
					// getLength returns -1 when the server sends no length, which makes readBody
					// read until end of stream.
					long len = c.getLength();
					dis = new DataInputStream(c.openInputStream());
					byte[] data = readBody(dis, len);
					if (directImage) {
						image = Image.createImage(data, 0, data.length);
					} else {
						ByteArrayInputStream bais = new ByteArrayInputStream(data);
						decoder.decode(bais, this);
						bais.close();
						// Builds the frame from the pixels the decoder filled, then drops the
						// buffer so the next frame starts from a new setSize.
						image = Image.createRGBImage(pixels, width, height, false);
						pixels = null;
					}
					dis.close();
					if (image != null) {
						canvas.repaint();
					}
					if (c != null) {
						c.close();
					}
				}
			} catch (Exception ex) {
				// Closing both streams on failure means the next attempt opens a new connection
				// rather than reusing a half-read one.
				try {
					if (dis != null) {
						dis.close();
					}
					if (c != null) {
						c.close();
					}
					Thread.sleep(1000);
				} catch (Exception e) {
				}
			}
		}
	}	
	
	public void commandAction(Command command, Displayable displayable) {
		// Login swaps the form for the canvas, chooses the image path, then captures url and auth
		// before starting the worker so run sees them from its first request.
		if (command == loginCommand) {
			form.deleteAll();
			label = LocaleStrings.getString(LocaleStrings.CAMERA_TITLE);
			form.setTitle(label);
			display.setCurrent(null);
			canvas = new ImageCanvas(this);
			label = LocaleStrings.getString(LocaleStrings.EXIT_LABEL);
			canvasExitCommand = new Command(label, Command.EXIT, 0);
			canvas.addCommand(canvasExitCommand);
			canvas.setCommandListener(this);
			display.setCurrent(canvas);
			// Probe native JPEG support; fall back to the software decoder if it fails.
			try {
				// If the platform cannot decode the bundled JPEG, every later frame goes through
				// the software decoder and setPixel instead.
				Image.createImage(this.getClass().getResourceAsStream("test.jpg"));
			} catch (Exception ex) {
				decoder = new ImageDecoder();
				directImage = false;
			}
			url = urlField.getString();
			auth = basicAuth(accountField.getString(), passwordField.getString());
			worker = new Thread(this);
			worker.start();
		} else if (command.getCommandType() == Command.EXIT) {
			decoder = null;
			image = null;
			pixels = null;
			
			urlField = null;
			accountField = null;
			passwordField = null;
			exitCommand = null;
			loginCommand = null;
			canvasExitCommand = null;
			canvas = null;
			worker = null;
			form = null;
			try {
				destroyApp(false);
			} catch (MIDletStateChangeException e) {
			}
			notifyDestroyed();
		}
	}	
	
	public void commandAction(Command command, Item item) {
	}

	private static byte[] readBody(DataInputStream dis, long length)
			throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[4096];
		// Example: length 5000 reads at most 4096 bytes, then at most 904; a negative length reads
		// until read returns -1.
		long remaining = length;
		while (length < 0 || remaining > 0) {
			int max = buf.length;
			if (length >= 0 && remaining < max) {
				max = (int) remaining;
			}
			int n = dis.read(buf, 0, max);
			if (n < 0) {
				if (length >= 0) {
					// With a known length, an early end of stream is an error, which sends run
					// into its close-and-retry path.
					throw new EOFException();
				}
				break;
			}
			out.write(buf, 0, n);
			remaining -= n;
		}
		return out.toByteArray();
	}

	/** Basic authorization: admin and 1234 give "Basic YWRtaW46MTIzNA==". */
	private static String basicAuth(String account, String password) {
		byte[] b = (account + ":" + password).getBytes();
		String digits = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/";
		StringBuffer out = new StringBuffer("Basic ");
		// Each pass packs three bytes into the 24-bit v, zero-filling past the end, and emits four
		// 6-bit digits, most significant first.
		for (int i = 0; i < b.length; i += 3) {
			int v = 0;
			for (int j = 0; j < 3; j++) {
				v = v << 8 | (i + j < b.length ? b[i + j] & 255 : 0);
			}
			for (int j = 0; j < 4; j++) {
				// Padding rule: for a 4-byte input, the second group (i=3) emits digits for j=0
				// and j=1 (3 and 4 are at most 4), and '=' for j=2 and j=3.
				out.append(i + j <= b.length ? digits.charAt(v >> 18 - 6 * j & 63) : '=');
			}
		}
		return out.toString();
	}

	static Image getImage(Javaclient client) {
		return client.image;
	}

	/**
	 * Drops the shared frame without reading the image argument; the next fetched frame sets it
	 * again.
	 */
	static void clearImage(Javaclient client, Image image) {
		client.image = null;
	}
}
