/*
 * Checks that after Fixture.sales() the exported catalog of DS.sales contains the SALES table
 * element, which shows the import took effect.
 */
package bof.web;

import static org.junit.Assert.assertTrue;


import org.junit.Test;

import bof.sdk.ClientConnector;

public class FixtureTest {

	@Test
	public void importsSalesDataSource() throws Exception {
		ClientConnector c = Fixture.sales();
		String xml = (String) c.remoteInvoke("CatalogTreeModule", "exportCatalogElements", new Object[] { new String[] { Fixture.DATA_SOURCE } }).getResult();
		assertTrue(xml.contains("TAB.sales.PUBLIC.SALES"));
	}
}
