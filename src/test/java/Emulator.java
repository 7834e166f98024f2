import java.io.File;
import java.io.FileWriter;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Test harness: runs the MIDlet Main in MicroEmulator's headless device inside this JVM (one per
 * test class, see the surefire settings), starts the community server stand-in as a subprocess, and
 * sends keys through the emulator's display the way a phone's keypad does.
 */
final class Emulator {
	static int port;
	private static Process server;

	/** Starts the emulator with Main once; the JAD points the community server at the stand-in's port. */
	static synchronized void start() throws Exception {
		if (Main.midlet != null) {
			return;
		}
		if (port == 0) {
			ServerSocket s = new ServerSocket(0);
			port = s.getLocalPort();
			s.close();
		}
		File jad = File.createTempFile("game", ".jad");
		jad.deleteOnExit();
		FileWriter w = new FileWriter(jad);
		w.write("MIDlet-1: Game,,Main\nMIDlet-Name: Game\nMIDlet-Vendor: Game\nMIDlet-Version: 1.0\n"
				+ "Community-Server: http://localhost:" + port + "\nGame-Id: 1\nMore-Games-URL: http://localhost:" + port + "/more\n");
		w.close();
		Headless.main(new String[] { "--appclassloader", "system", "--propertiesjad", jad.getPath(), "Main" });
		for (int i = 0; i < 100 && (Main.canvas == null || current() == null); i++) {
			Thread.sleep(50);
		}
	}

	/** Starts stubs/CommunityServer.java on the port the JAD names, and waits until it answers. */
	static synchronized void startServer() throws Exception {
		if (server != null) {
			return;
		}
		if (port == 0) {
			ServerSocket s = new ServerSocket(0);
			port = s.getLocalPort();
			s.close();
		}
		String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
		server = new ProcessBuilder(java, "stubs/CommunityServer.java", String.valueOf(port)).inheritIO().start();
		Runtime.getRuntime().addShutdownHook(new Thread(() -> server.destroy()));
		for (int i = 0; i < 200; i++) {
			try {
				new Socket("localhost", port).close();
				return;
			} catch (Exception e) {
				Thread.sleep(100);
			}
		}
		throw new IllegalStateException("community server stand-in did not start");
	}

	static DisplayAccess display() {
		return MIDletBridge.getMIDletAccess(Main.midlet).getDisplayAccess();
	}

	static Displayable current() {
		return Display.getDisplay(Main.midlet).getCurrent();
	}

	/** Presses and releases a raw key code (soft keys: -6 left, -7 right) and waits until it has been handled. */
	static void key(int keyCode) throws Exception {
		display().keyPressed(keyCode);
		Thread.sleep(60);
		display().keyReleased(keyCode);
		settle();
	}

	/** Waits until the queued events have run and no load thread has shown the loading box for a while. */
	static void settle() throws Exception {
		CountDownLatch done = new CountDownLatch(1);
		Display.getDisplay(Main.midlet).callSerially(done::countDown);
		if (!done.await(10, TimeUnit.SECONDS)) {
			throw new IllegalStateException("the event thread is stuck");
		}
		for (int quiet = 0; quiet < 3; quiet = ScreenManager.loading ? 0 : quiet + 1) {
			Thread.sleep(30);
		}
	}

	/** Presses the key of a MIDP game action (Canvas.UP, LEFT, RIGHT, DOWN, FIRE) on the current canvas. */
	static void action(int gameAction) throws Exception {
		key(((Canvas) current()).getKeyCode(gameAction));
	}

	/** Chooses the command labelled label on the current screen (a TextBox's 确定, say), as its soft key does. */
	static void command(String label) throws Exception {
		java.lang.reflect.Method commands = Displayable.class.getDeclaredMethod("getCommands");
		commands.setAccessible(true);
		for (Object command : (java.util.Vector<?>) commands.invoke(current())) {
			if (((javax.microedition.lcdui.Command) command).getLabel().equals(label)) {
				display().commandAction((javax.microedition.lcdui.Command) command, current());
				Thread.sleep(60);
				return;
			}
		}
		throw new IllegalArgumentException("no command " + label);
	}
}
