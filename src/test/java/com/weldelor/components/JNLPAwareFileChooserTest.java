/*
 * Tests JNLPAwareFileChooser and SimpleFileFilter. Outside Web Start the chooser shows Swing
 * dialogs, so each blocking chooser call runs on a worker thread while user() finds the dialog and
 * acts on it. Under Web Start the chooser goes through the javax.jnlp services, which one test
 * fakes with dynamic proxies inside a separate class loader, then checks the recorded service
 * calls.
 */
package com.weldelor.components;

import static org.junit.Assert.*;

import com.weldelor.util.JNLP;

import java.awt.Window;
import java.awt.event.ActionEvent;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import javax.jnlp.ServiceManager;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.SwingUtilities;
import javax.swing.plaf.basic.BasicFileChooserUI;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Needs a display (DISPLAY=:99 under Xvfb).
 */
public class JNLPAwareFileChooserTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** Waits for the chooser's dialog and acts on it on the EDT, as the user would */
	public static void user(Consumer<JFileChooser> action) throws Exception {
		// Polls for about ten seconds (100 rounds of 100 ms), since the dialog opens on another
		// thread. The sleep sits in the loop's update, so it runs only after a round that found no
		// dialog.
		for(int i = 0; i < 100; i++, Thread.sleep(100)) {
			for(Window w : Window.getWindows()) if(w instanceof JDialog && w.isShowing()) {
				// The chooser is taken as the first component of the dialog's content pane; any
				// other layout there throws ClassCastException.
				JFileChooser fc = (JFileChooser)((JDialog)w).getContentPane().getComponent(0);
				// invokeAndWait runs the action on the EDT and returns once it is done, so a
				// failed assertion inside it makes user() throw and fails the test.
				SwingUtilities.invokeAndWait(() -> action.accept(fc));
				return;
			}
		}
		fail("No file dialog shown");
	}

	/** The user's click on Open/Save: takes the name in the dialog's text field */
	public static void approve(JFileChooser fc) {
		((BasicFileChooserUI)fc.getUI()).getApproveSelectionAction().actionPerformed(new ActionEvent(fc, ActionEvent.ACTION_PERFORMED, null));
	}

	@Test
	public void swingDialogsOutsideWebStart() throws Exception {
		assertFalse(JNLP.isAvailable());
		File dir = tmp.getRoot(), file = new File(dir, "game.ctdr");
		String exts[] = { "ctdr" };
		ExecutorService pool = Executors.newSingleThreadExecutor();
		try {
			Future<Boolean> saved = pool.submit(() -> JNLPAwareFileChooser.saveFile(dir.getPath(), exts, "game.ctdr", "DATA".getBytes()));
			user(fc -> approve(fc));
			assertTrue(saved.get(10, TimeUnit.SECONDS));
			assertEquals("DATA", new String(Files.readAllBytes(file.toPath())));

			Future<JNLPAwareFile> opened = pool.submit(() -> JNLPAwareFileChooser.openFile(dir.getPath(), exts));
			user(fc -> {
				// The dialog opens in the given directory, with a filter described from the
				// extension, as SimpleFileFilter does when given no description.
				assertEquals(dir, fc.getCurrentDirectory());
				assertEquals("CTDR file (*.ctdr)", fc.getFileFilter().getDescription());
				fc.setSelectedFile(file);
				approve(fc);
			});
			JNLPAwareFile f = opened.get(10, TimeUnit.SECONDS);
			assertEquals("game.ctdr", f.getName());
			try(InputStream in = f.getInputStream()) { assertEquals("DATA", new String(in.readAllBytes())); }

			opened = pool.submit(() -> JNLPAwareFileChooser.openFile(dir.getPath(), exts));
			user(fc -> fc.cancelSelection());
			assertNull(opened.get(10, TimeUnit.SECONDS));
		} finally {
			pool.shutdownNow();
		}
	}

	/**
	 * Makes a proxy for an interface loaded by name through the given loader, so the proxy matches
	 * that loader's copy of the type.
	 */
	private static Object proxy(ClassLoader cl, String type, InvocationHandler h) throws ClassNotFoundException {
		return Proxy.newProxyInstance(cl, new Class<?>[] { cl.loadClass(type) }, h);
	}

	/**
	 * ServiceManager keeps the first stub and its lookups for good, and JNLPAwareFileChooser looks
	 * for JNLP once, when its class loads. So, like a JVM that Web Start started, javax.jnlp and
	 * com.weldelor get a class loader of their own here, and the other tests keep theirs.
	 */
	@Test
	public void jnlpServicesUnderWebStart() throws Exception {
		URL jars[] = { JNLP.class.getProtectionDomain().getCodeSource().getLocation(), ServiceManager.class.getProtectionDomain().getCodeSource().getLocation() };
		ClassLoader ws = new URLClassLoader(jars, getClass().getClassLoader()) {
			protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
				// Only javax.jnlp and com.weldelor classes skip the parent-first lookup.
				// Everything else, JDK and JUnit included, stays shared with the test.
				if(!name.startsWith("javax.jnlp.") && !name.startsWith("com.weldelor.")) return super.loadClass(name, resolve);
				synchronized(getClassLoadingLock(name)) {
					// Returning a class this loader already defined, under its loading lock, keeps
					// a second request from defining it again, which would throw LinkageError.
					Class<?> c = findLoadedClass(name);
					return c != null ? c : findClass(name);
				}
			}
		};
		List<Object> calls = new ArrayList<Object>();
		InvocationHandler contents = (p, m, a) -> m.getName().equals("getName") ? "replay.ctdr"
				: m.getName().equals("getInputStream") ? new ByteArrayInputStream("REPLAY".getBytes()) : null;
		InvocationHandler services = (p, m, a) -> {
			// Each service call records its name, its first argument (the directory) and its
			// extension array as a list, so that equals can compare it.
			calls.addAll(Arrays.asList(m.getName(), a[0], Arrays.asList((String[])a[1])));
			// A save also records its fourth argument (the file name) and the stream's content,
			// which gives game.ctdr and DATA.
			if(m.getName().equals("saveFileDialog")) calls.addAll(Arrays.asList(a[3], new String(((InputStream)a[2]).readAllBytes())));
			// Like IcedTea-Web's, this FileContents is a proxy whose class lies in a package that its module does
			// not export; here because it also implements a method-less type of a non-exported JDK package
			return Proxy.newProxyInstance(ws, new Class<?>[] { ws.loadClass("javax.jnlp.FileContents"), Class.forName("sun.reflect.generics.tree.Tree") }, contents);
		};
		// The stub's lookup loads the looked-up name as an interface in the separate loader and
		// returns a proxy of it, so every service name asked for must be an interface name.
		Object stub = proxy(ws, "javax.jnlp.ServiceManagerStub", (p, m, a) -> m.getName().equals("lookup") ? proxy(ws, (String)a[0], services) : null);
		// Reflection is needed because the ServiceManager imported here is the test loader's copy,
		// not the one that JNLP inside the separate loader sees.
		ws.loadClass("javax.jnlp.ServiceManager").getMethod("setServiceManagerStub", ws.loadClass("javax.jnlp.ServiceManagerStub")).invoke(null, stub);

		assertEquals(true, ws.loadClass(JNLP.class.getName()).getMethod("isAvailable").invoke(null));
		Class<?> chooser = ws.loadClass(JNLPAwareFileChooser.class.getName());
		// Called through reflection, since the result belongs to the separate loader's
		// JNLPAwareFile type, which can't be cast to the test's own type.
		Object file = chooser.getMethod("openFile", String.class, String[].class).invoke(null, "replays", new String[] { "ctdr" });
		assertEquals("replay.ctdr", file.getClass().getMethod("getName").invoke(file));
		InputStream in = (InputStream)file.getClass().getMethod("getInputStream").invoke(file);
		assertEquals("REPLAY", new String(in.readAllBytes()));
		Object saved = chooser.getMethod("saveFile", String.class, String[].class, String.class, byte[].class).invoke(null, "replays", new String[] { "ctdr" }, "game.ctdr", "DATA".getBytes());
		assertEquals(true, saved);
		assertEquals(Arrays.asList("openFileDialog", "replays", Arrays.asList("ctdr"), "saveFileDialog", "replays", Arrays.asList("ctdr"), "game.ctdr", "DATA"), calls);
	}

	@Test
	public void simpleFileFilterAcceptsDirectoriesAndItsExtensions() throws Exception {
		// With a null description the filter builds one from its first extension and lists all
		// extensions, as the description assertion below shows.
		SimpleFileFilter filter = new SimpleFileFilter(new String[] { "ini", "txt" }, null);
		assertTrue(filter.accept(tmp.getRoot()));
		assertTrue(filter.accept(new File("OPTIONS.INI")));
		assertTrue(filter.accept(new File("notes.txt")));
		// Matching ignores case and counts only the last extension. A bare name equal to an
		// extension has no dot and is refused.
		assertFalse(filter.accept(new File("notes.txt.bak")));
		assertFalse(filter.accept(new File("ini")));
		assertFalse(filter.accept(null));
		assertEquals("INI file (*.ini, *.txt)", filter.getDescription());
		assertEquals("Replays (*.ctdr)", new SimpleFileFilter(new String[] { "ctdr" }, "Replays").toString());
	}

}
