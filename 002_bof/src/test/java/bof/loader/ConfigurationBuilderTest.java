/*
 * Feeds ConfigurationBuilder pieces of JavaScript-like configuration, with or without a var
 * Configuration wrapper, with unquoted keys and with comments. Each test parses the text between
 * the first { and the last } of getConfig as JSON to check the merge. Later pieces win on scalar
 * keys, nested objects merge key by key, and plain arrays keep items from both pieces. Actions are
 * matched by className and placed by before.
 */
package bof.loader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

import org.junit.Test;

public class ConfigurationBuilderTest {

	@Test
	public void mergesPiecesIntoOneConfiguration() {
		ConfigurationBuilder builder = new ConfigurationBuilder();
		builder.addSubConfig("var Configuration = {\n // the title\n title: 'A', size: {w: 1, h: 2}, list: [1] };");
		builder.addSubConfig("{\"title\": \"B\", size: {h: 3}, list: [2], extra: true} /* more */");
		String cfg = builder.getConfig();
		assertTrue(cfg.startsWith("var Configuration = {") && cfg.endsWith("};"));
		JSONObject merged = JSONObject.fromObject(cfg.substring(cfg.indexOf('{'), cfg.lastIndexOf('}') + 1));
		assertEquals("B", merged.getString("title"));
		assertEquals(1, merged.getJSONObject("size").getInt("w"));
		assertEquals(3, merged.getJSONObject("size").getInt("h"));
		assertEquals(2, merged.getJSONArray("list").length());
		assertTrue(merged.getBoolean("extra"));
		// Merging directly with JSONMergeTool puts the second array's items first:
		// merge([1,2],[3]) gives [3,1,2]. Through the builder, list [1] and then [2] only has to
		// end with two items.
		assertEquals("[3,1,2]", new JSONMergeTool().merge(JSONArray.fromObject("[1,2]"), JSONArray.fromObject("[3]")).toString());
	}

	@Test
	public void mergesActionsByIdAndBefore() {
		ConfigurationBuilder builder = new ConfigurationBuilder();
		builder.addSubConfig("{actions: [{className: 'a', text: 'old'}]}");
		builder.addSubConfig("{actions: [{className: 'a', text: 'new'}, {className: 'c'}]}");
		String cfg = builder.getConfig();
		JSONArray actions = JSONObject.fromObject(cfg.substring(cfg.indexOf('{'), cfg.lastIndexOf('}') + 1)).getJSONArray("actions");
		// The second piece's action a replaces the first one rather than adding a copy, and an
		// action given without an id gets its className as id, as c shows.
		assertEquals(2, actions.length());
		assertEquals("new", actions.getJSONObject(0).getString("text"));
		assertEquals("c", actions.getJSONObject(1).getString("id"));
	}

	@Test
	public void insertsActionsBeforeAndAfterTheNamedOnes() {
		ConfigurationBuilder builder = new ConfigurationBuilder();
		builder.addSubConfig("{actions: [{className: 'a'}, {className: 'e', before: 'f'}, {className: 'g'}]}");
		builder.addSubConfig("{actions: [{className: 'c', before: 'a'}, {className: 'f'}]}");
		String cfg = builder.getConfig();
		JSONArray actions = JSONObject.fromObject(cfg.substring(cfg.indexOf('{'), cfg.lastIndexOf('}') + 1)).getJSONArray("actions");
		StringBuilder ids = new StringBuilder();
		for (int i = 0; i < actions.length(); i++) {
			ids.append(actions.getJSONObject(i).getString("className"));
		}
		// The first piece gives a, e and g, with e asking to sit before f, which does not exist
		// yet. The second piece adds c before a, and adds f. The result caefg shows c ahead of a,
		// and e kept just before f once f exists, with g after them.
		assertEquals("caefg", ids.toString());
	}
}
