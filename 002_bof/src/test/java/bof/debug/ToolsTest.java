/*
 * Checks the text lines that Tools.getClassUrl builds for a class: its name, the file it was
 * loaded from, and the chain of class loaders between the nobr markers, root first.
 * setContextClassLoader changes which loader the lookup starts from. The second half runs under a
 * loader with no parent and resets it with null in finally, so the changed loader does not reach
 * later tests.
 */
package bof.debug;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.net.URL;
import java.net.URLClassLoader;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

public class ToolsTest {

	private static List<String> loaders(List<String> lines) {
		// Takes the lines strictly between the <nobr> and </nobr> markers; if </nobr> is absent,
		// indexOf gives -1 and subList throws.
		return lines.subList(lines.indexOf("<nobr>") + 1, lines.indexOf("</nobr>"));
	}

	@Test
	public void tracesClassFilesAndLoaderChains() throws Exception {
		List<String> lines = Tools.getClassUrl("bof.debug.Tools");
		assertEquals(Arrays.asList("classname：", "bof.debug.Tools", "", "加载类的文件路径："), lines.subList(0, 4));
		assertTrue(lines.get(4), lines.get(4).endsWith("bof/debug/Tools.class"));
		List<String> chain = loaders(lines);
		ClassLoader root = Tools.class.getClassLoader();
		while (root.getParent() != null) {
			root = root.getParent();
		}
		assertEquals(root.toString(), chain.get(0));
		assertTrue(chain.get(chain.size() - 1), chain.get(chain.size() - 1).endsWith("┗" + Tools.class.getClassLoader()));

		URL classes = Tools.class.getProtectionDomain().getCodeSource().getLocation();
		// A null parent leaves this loader alone in the chain, so the chain is a single line: the
		// loader followed by its URLs.
		try (URLClassLoader loader = new URLClassLoader(new URL[] { classes }, null)) {
			Tools.setContextClassLoader(loader);
			assertEquals(Collections.singletonList(loader + "<span style='color:#AAAAAA'>  URLs is [" + classes + "]</span>"),
					loaders(Tools.getClassUrl("bof.debug.Tools")));
			assertTrue(Tools.getClassUrl("java.lang.String").contains("Bootstrap加载器"));
			// An unknown class gives four lines ending in the not-found text, and an empty name
			// gives no lines at all.
			assertEquals(Arrays.asList("classname：", "bof.NoSuchClass", "", "没有找到"), Tools.getClassUrl("bof.NoSuchClass"));
			assertEquals(0, Tools.getClassUrl("").size());
		} finally {
			Tools.setContextClassLoader(null);
		}
	}
}
