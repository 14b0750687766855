/*
 * Drives GbkJsp through the Fakes objects. Each case sets the DO-JSMIN init parameter and the name
 * and l request parameters, calls init and then doGet, and checks the bytes written and the
 * status. The expected texts come from files under the test classpath folder web, with their
 * language keys replaced for the chosen locale.
 */
package bof;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.servlet.http.Cookie;

import org.junit.Test;

public class GbkJspTest {

	/**
	 * init gets the config carrying DO-JSMIN before doGet handles the request; a fresh Fakes per
	 * call keeps body and status from earlier requests out of the result.
	 */
	private Fakes get(String name, boolean jsmin, String l) throws Exception {
		Fakes f = new Fakes();
		f.initParams.put("DO-JSMIN", String.valueOf(jsmin));
		f.params.put("name", name);
		f.params.put("l", l);
		GbkJsp servlet = new GbkJsp();
		servlet.init(f.config());
		servlet.doGet(f.request(), f.response());
		return f;
	}

	@Test
	public void servesResourceWithLanguageKeysReplaced() throws Exception {
		Fakes f = get("js/a.js", false, "zhCN");
		assertEquals("// comment\nvar text = '删除';\n", f.body.toString("UTF-8"));
		// A name with a leading slash is accepted as well, and a .txt file is served like a .js
		// one.
		f = get("/js/a.txt", false, "en");
		assertEquals("Order: Delete\n", f.body.toString("UTF-8"));
	}

	@Test
	public void minifiesJavaScriptUnlessTheCookieSaysNo() throws Exception {
		assertEquals("var text='Delete';", get("js/a.js", true, "en").body.toString("UTF-8"));
		Fakes f = new Fakes();
		f.initParams.put("DO-JSMIN", "true");
		f.params.put("name", "js/a.js");
		f.params.put("l", "en");
		// The cookie dojsmin=false turns minifying off for this request even though the init
		// parameter asks for it, so the comment line survives.
		f.cookies = new Cookie[] { new Cookie("dojsmin", "false") };
		GbkJsp servlet = new GbkJsp();
		servlet.init(f.config());
		servlet.doGet(f.request(), f.response());
		assertTrue(f.body.toString("UTF-8").startsWith("// comment"));
	}

	@Test
	public void refusesProtectedPathsAndOtherSuffixes() throws Exception {
		// Each name must give status 403 and the body FORBIDDEN: a path into WEB-INF with or
		// without extra slashes, a parent-directory step, and a .class suffix.
		for (String name : new String[] { "//WEB-INF/web.xml", "WEB-INF/a.js", "js/../a.js", "js/a.class" }) {
			Fakes f = get(name, false, "en");
			assertEquals(name, 403, f.status);
			assertEquals("FORBIDDEN", f.body.toString("UTF-8"));
		}
	}

	@Test
	public void answersNotFoundForMissingFileOrKey() throws Exception {
		assertTrue(get("js/none.js", false, "en").body.toString("UTF-8").startsWith("HTTP Status 404"));
		// A file whose language key cannot be resolved gets the same 404 answer as a missing file.
		assertTrue(get("js/badkey.txt", false, "en").body.toString("UTF-8").startsWith("HTTP Status 404"));
	}
}
