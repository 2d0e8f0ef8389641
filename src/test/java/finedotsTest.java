/*
 * Drives the finedots applet without a browser. make turns key, value pairs into parameters, hosts
 * the applet in a Frame behind one dynamic proxy, and runs init. It also records each applet so
 * that close can stop it and dispose its Frame after every test. Tests read the applet's fields
 * directly, compare the arrays in dt with each other or with isle while the started thread runs,
 * and check the status and document calls the proxy logs. await polls, so timing checks wait for
 * the animation.
 */
import static org.junit.Assert.*;

import java.applet.AppletContext;
import java.applet.AppletStub;
import java.awt.Frame;
import java.lang.reflect.Proxy;
import java.net.URL;
import java.util.*;
import java.util.function.BooleanSupplier;
import org.junit.After;
import org.junit.Test;

// Each test does the host's part: a Frame holds the applet, and one stand-in answers as its
// AppletStub and AppletContext, recording showStatus and showDocument.
public class finedotsTest {
	/**
	 * The accepted info value; the last test shows that without it every line is replaced.
	 */
	static final String INFO = "Applet by Jane Doe,applets.example";
	List<String> status = new Vector<>(), docs = new Vector<>();
	List<finedots> apps = new ArrayList<>();

	// A text given without colorN gets a background of its own; one given as null stays missing.
	finedots make(String... kv) throws Exception {
		Map<String, String> p = new HashMap<>();
		// Arguments alternate key and value; an odd count throws on kv[k + 1].
		for (int k = 0; k < kv.length; k += 2) p.put(kv[k], kv[k + 1]);
		// Stops at the first absent textN; for n = 1 the default reads 302010 on white, for n = 2
		// it reads 604020.
		for (int n = 1; p.containsKey("text" + n); n++)
			if (!p.containsKey("color" + n))
				p.put("color" + n, Integer.toHexString(n * 0x302010) + ",ffffff");
		URL base = new URL("http://host.example/applets/");
		Object host = Proxy.newProxyInstance(getClass().getClassLoader(),
			new Class<?>[] {AppletStub.class, AppletContext.class}, (o, m, x) -> {
				switch (m.getName()) {
				case "getParameter": return p.get(x[0]);
				case "getCodeBase": return base;
				// Returning the proxy itself sends showStatus and showDocument to the same
				// handler.
				case "getAppletContext": return o;
				case "showStatus": status.add((String) x[0]); break;
				case "showDocument": docs.add(x[0] + " " + x[1]); break;
				}
				return null;
			});
		finedots a = new finedots();
		a.setStub((AppletStub) host);
		a.setSize(200, 40);
		Frame f = new Frame();
		f.add(a);
		// addNotify makes the frame and applet displayable without showing them.
		f.addNotify();
		// Recorded before init, so close still runs on it if init throws.
		apps.add(a);
		a.init();
		return a;
	}

	static void await(BooleanSupplier c) throws InterruptedException {
		// Polls every 2 ms and fails after 10 s instead of hanging.
		for (long end = System.currentTimeMillis() + 10000; !c.getAsBoolean(); Thread.sleep(2))
			assertTrue("timed out", System.currentTimeMillis() < end);
	}

	@After
	public void close() {
		for (finedots a : apps) {
			a.stop();
			((Frame) a.getParent()).dispose();
		}
	}

	@Test
	public void drawsEachTextInItsColoursLinesAndPlace() throws Exception {
		finedots a = make("text1", "Ab#Cd", "font1", "Dialog,1,12", "color1", "ff0000,0000ff",
			"text2", "X", "color2", "red,blue", "text3", "Y", "font3", "Serif", "color3", null,
			"text_align", "right", "text_valign", "bottom", "applet_width", "60", "applet_height", "80",
			"info", INFO);
		// Sized 60 by 80 from applet_width and applet_height, not the 200 by 40 set in make.
		assertEquals(60 * 80, a.dt[1].length);
		assertEquals(0xffff0000, a.dt[1][0]);
		int top = 80, bottom = 0;
		for (int k = 0; k < a.dt[1].length; k++)
			if (a.dt[1][k] == 0xff0000ff) {
				// Index k maps to row k / 60 and column k % 60, so every foreground pixel is in
				// the right and lower halves.
				assertTrue("right and bottom", k % 60 >= 30 && k / 60 >= 40);
				top = Math.min(top, k / 60);
				bottom = Math.max(bottom, k / 60);
			}
		// The # splits text1, so its pixels span more than one line's ascent plus descent.
		assertTrue("two lines", bottom - top > a.maxas[1] + a.maxdes[1]);
		// A missing or short font or colour takes its defaults; text2 has no font.
		for (int n = 2; n <= 3; n++) {
			assertEquals(0xffffffff, a.dt[n][0]);
			assertTrue(Arrays.stream(a.dt[n]).anyMatch(c -> c == 0xff000000));
		}
		// font1 gave style 1 and size 12; font3's bare name takes style 0 and size 12.
		assertEquals(new java.awt.Font("Serif", 0, 12), a.nf[3]);
	}

	@Test
	public void numbersFallBackToTheirDefaults() throws Exception {
		finedots a = make("text1", "A", "delay", "soon", "transition_delay", "7", "info", INFO);
		// Only transition_delay parses; the unparsable delay and absent step_count keep defaults.
		assertEquals(1000, a.wp);
		assertEquals(20, a.sc);
		assertEquals(7, a.dly);
	}

	@Test
	public void dissolvesEachTextIntoTheNextAndWraps() throws Exception {
		finedots a = make("text1", "One", "text2", "Two", "text3", "Three", "delay", "300",
			"transition_delay", "1", "step_count", "4", "info", INFO);
		a.start();
		// Captured now so the thread can be joined after stop.
		Thread t = a.rn;
		// Ending on 1 checks the wrap from the last text back to the first.
		for (int n : new int[] {2, 3, 1}) await(() -> Arrays.equals(a.isle, a.dt[n]));
		a.stop();
		t.join(2000);
		assertFalse(t.isAlive());
	}

	@Test
	public void clickOpensTheShownTextsLink() throws Exception {
		finedots a = make("text1", "A", "link1", "docs/a.html", "text2", "B", "link2",
			"http://example.com/x", "text3", "C", "link3", "no", "text4", "D", "target_frame", "_blank",
			"delay", "200", "transition_delay", "1", "step_count", "4", "info", INFO);
		a.start();
		// Link "no" and a missing link open nothing; the relative link resolves against the code
		// base, and target_frame supplies the target.
		for (int n : new int[] {2, 3, 4, 1}) {
			await(() -> Arrays.equals(a.isle, a.dt[n]));
			a.mouseUp(null, 0, 0);
		}
		assertEquals(Arrays.asList("http://example.com/x _blank",
			"http://host.example/applets/docs/a.html _blank"), docs);
	}

	@Test
	public void mouseOverShowsTheUnregisteredNotice() throws Exception {
		finedots a = make("text1", "A", "status_bar_msg1", "Hello", "delay", "5000", "info", INFO);
		a.start();
		await(() -> a.durum == 1);
		a.mouseEnter(null, 0, 0);
		// The notice takes the place of status_bar_msg1.
		assertTrue(status.get(status.size() - 1).contains("Unregistered version"));
		assertFalse(status.contains("Hello"));
		a.mouseExit(null, 0, 0);
		assertEquals("", status.get(status.size() - 1));
	}

	@Test
	public void missingOrWrongInfoReplacesEveryLine() throws Exception {
		String error = "Info parameter error!";
		// Expected image: the error text on two lines with valid info.
		int[] shown = make("text1", error + "#" + error, "info", INFO).dt[1];
		assertArrayEquals(shown, make("text1", "Hi#There").dt[1]);
		assertArrayEquals(shown, make("text1", "Hi#There", "info", "Applet by someone").dt[1]);
	}
}
