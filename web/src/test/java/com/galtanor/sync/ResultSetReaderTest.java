/*
 * Checks that ResultSetReader returns a query's rows as CSV text over many rows without losing or
 * adding separators.
 */
package com.galtanor.sync;

import static org.junit.Assert.assertEquals;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;

import org.junit.Test;

public class ResultSetReaderTest {

	@Test
	public void rendersMoreThanOneChunkOfRowsAsCsvWithoutLosingDelimiters() throws Exception {
		Connection conn = DriverManager.getConnection("jdbc:hsqldb:mem:rsr", "SA", "");
		Statement st = conn.createStatement();
		st.execute("create table T (N int, S varchar(20))");
		StringBuilder expected = new StringBuilder();
		// Each of the 1001 rows is expected as N, a comma, S and a newline. The comma inside 'a,b'
		// is dropped, giving ab, and a null S becomes empty, so row 1 reads "1," plus a newline.
		for (int i = 0; i < 1001; i++) {
			st.execute("insert into T values (" + i + ", " + (i % 2 == 0 ? "'a,b'" : "null") + ")");
			expected.append(i).append(',').append(i % 2 == 0 ? "ab" : "").append('\n');
		}
		ResultSetReader reader = new ResultSetReader(conn, "select N, S from T order by N", 2);
		StringBuilder read = new StringBuilder();
		char[] one = new char[1];
		// Reading one character per call puts a read boundary at every position in every row.
		while (reader.read(one, 0, 1) > 0) {
			read.append(one[0]);
		}
		reader.close();
		assertEquals(expected.toString(), read.toString());
	}
}
