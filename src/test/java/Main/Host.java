/*
 * Starts MicroEmulator in this process once, caches the shown GameScreen, and gives the tests ways
 * to send keys and taps, read and write private fields, and record music calls. Tests get the
 * screen first, because every other helper works on the emulator it starts. Key and tap helpers
 * wait after acting so the game can respond before the caller asserts.
 */
package Main;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Display;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

import org.junit.Assert;
import org.microemu.DisplayAccess;
import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;

/**
 * Runs MicroEmulator in this process with no display, at 240x320 with records in memory, starts
 * the game's MIDlet in it once for all tests and drives it with the host's keys and taps.
 */
final class Host {
	static GameScreen screen;
	static int firstScene;

	static synchronized GameScreen screen() throws Exception {
		if (screen != null) return screen;
		// Lets AWT-based emulator classes load without a real display.
		System.setProperty("java.awt.headless", "true");
		Common common = new Common(new EmulatorContext() {
			DisplayComponent display = new NoUiDisplayComponent();
			InputMethod input = new J2SEInputMethod();
			DeviceDisplay deviceDisplay = new J2SEDeviceDisplay(this);
			FontManager fonts = new J2SEFontManager();
			public DisplayComponent getDisplayComponent() { return display; }
			public InputMethod getDeviceInputMethod() { return input; }
			public DeviceDisplay getDeviceDisplay() { return deviceDisplay; }
			public FontManager getDeviceFontManager() { return fonts; }
			public InputStream getResourceAsStream(String name) { return getClass().getResourceAsStream(name); }
			public boolean platformRequest(String url) { return false; }
		});
		// The resizable device can be set to landscape later. RMS in memory keeps records out of
		// files, so they live only for this run. The system class loader loads the MIDlet with the
		// same classes the tests use, which the GameScreen cast and the direct field access rely
		// on.
		common.initParams(new ArrayList<String>(Arrays.asList("--resizableDevice", "240", "320", "--rms", "memory",
				"--appclassloader", "system", "Main.GameMidlet")), null, J2SEDevice.class);
		common.initMIDlet(true);
		Display display = Display.getDisplay(MIDletBridge.getCurrentMIDlet());
		// Polls up to 100 times 50 ms, 5 s in all, for startApp to make the screen current.
		for (int i = 0; i < 100 && display.getCurrent() == null; i++) Thread.sleep(50);
		screen = (GameScreen) display.getCurrent();
		// Kept before any test changes the menu, so the scene the game opened with can still be
		// checked.
		firstScene = menu().nextScene;
		return screen;
	}

	static MenuScene menu() {
		// menu is read as a static field of GameScreen: a Class target means a null receiver in
		// get.
		return (MenuScene) get(GameScreen.class, "menu");
	}

	static DisplayAccess input() {
		return MIDletBridge.getMIDletAccess().getDisplayAccess();
	}

	static void key(int code) throws Exception {
		hold(code, 0);
	}

	static void hold(int code, long ms) throws Exception {
		input().keyPressed(code);
		Thread.sleep(ms);
		input().keyReleased(code);
		// The 150 ms after the release gives the game time to act on the key before the caller
		// checks anything.
		Thread.sleep(150);
	}

	static void tap(int x, int y) throws Exception {
		input().pointerPressed(x, y);
		input().pointerReleased(x, y);
		Thread.sleep(150);
	}

	/** Opens the main menu, as leaving play does. */
	static void toMenu() throws Exception {
		screen().state = 0;
		// Clearing paused makes the back key in a menu scene return to the main menu, not the
		// pause menu.
		menu().paused = false;
		menu().nextScene = 7;
		Thread.sleep(100);
	}

	/** Starts a play mode from its main menu row and waits until loading and the reset are over. */
	static void play(int row) throws Exception {
		toMenu();
		set(menu(), "selected", row);
		key(-5);
		// State 12 is set when the row is selected. So the wait ends only once the game has moved
		// past loading into a play state and its delay has run down to 0.
		waitFor(() -> screen.state != 0 && screen.state != 12 && (int) get(screen, "delay") == 0);
	}

	static void waitFor(BooleanSupplier condition) throws Exception {
		// Polls up to 200 times 50 ms, 10 s. The final assertion turns a timeout into a failure.
		for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) Thread.sleep(50);
		Assert.assertTrue(condition.getAsBoolean());
	}

	/** Reads a field, private or not; target is the object or, for a static field, its class. */
	static Object get(Object target, String name) {
		try {
			return field(target, name).get(target instanceof Class ? null : target);
		} catch (ReflectiveOperationException e) {
			// Unchecked, so get can be called inside BooleanSupplier lambdas, which cannot throw
			// checked exceptions.
			throw new AssertionError(e);
		}
	}

	static void set(Object target, String name, Object value) throws Exception {
		field(target, name).set(target instanceof Class ? null : target, value);
	}

	private static Field field(Object target, String name) throws ReflectiveOperationException {
		// getDeclaredField finds only fields declared on that exact class, not inherited ones.
		Field f = (target instanceof Class ? (Class<?>) target : target.getClass()).getDeclaredField(name);
		f.setAccessible(true);
		return f;
	}

	/** Puts a player in place of the music's that records what is asked of it. */
	static List<String> recordMusic() {
		// The player may be called from threads other than the test's while the test reads the
		// list.
		final List<String> calls = Collections.synchronizedList(new ArrayList<String>());
		final InvocationHandler volume = (proxy, method, args) -> {
			// Records calls such as "setLevel 60". 0 suits setLevel's int result.
			calls.add(method.getName() + " " + args[0]);
			return 0;
		};
		GameScreen.music.player = (Player) Proxy.newProxyInstance(Host.class.getClassLoader(), new Class[] {Player.class}, (proxy, method, args) -> {
			// Any getControl call gets the recording VolumeControl and is not itself recorded, so
			// lists show only player and volume calls.
			if (method.getName().equals("getControl"))
				return Proxy.newProxyInstance(Host.class.getClassLoader(), new Class[] {VolumeControl.class}, volume);
			calls.add(method.getName());
			// A proxy must return a boxed value for primitive results, or it fails when unboxing
			// null. Long and int results get 0, and all others get null.
			return method.getReturnType() == long.class ? (Object) 0L : method.getReturnType() == int.class ? (Object) 0 : null;
		});
		return calls;
	}
}
