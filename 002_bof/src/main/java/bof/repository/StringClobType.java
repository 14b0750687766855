/*
 * Hibernate user type that maps a String property to one CLOB column, read as a character stream
 * and written through a StringReader. Strings are immutable, so copies, cached forms and merges
 * reuse the same object.
 */
package bof.repository;

import java.io.IOException;
import java.io.Reader;
import java.io.Serializable;
import java.io.StringReader;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;

import org.hibernate.HibernateException;
import org.hibernate.usertype.UserType;

/**
 * 以CLOB列保存的String属性
 */
public class StringClobType implements UserType {

	public int[] sqlTypes() {
		return new int[] { Types.CLOB };
	}

	public Class<?> returnedClass() {
		return String.class;
	}

	public boolean equals(Object x, Object y) throws HibernateException {
		// Two nulls are equal; a null and a non-null value are not.
		return x == null ? y == null : x.equals(y);
	}

	public int hashCode(Object x) throws HibernateException {
		return x.hashCode();
	}

	public Object nullSafeGet(ResultSet rs, String[] names, Object owner) throws HibernateException, SQLException {
		// Only the first column name is used because sqlTypes declares one column; SQL NULL gives
		// a null reader and so a null property.
		Reader reader = rs.getCharacterStream(names[0]);
		if (reader == null) {
			return null;
		}
		StringBuilder sb = new StringBuilder();
		char[] buff = new char[4096];
		try {
			// Reads 4096-character chunks until read returns -1; an empty CLOB gives an empty
			// string.
			for (int n = reader.read(buff); n >= 0; n = reader.read(buff)) {
				sb.append(buff, 0, n);
			}
			reader.close();
		} catch (IOException e) {
			throw new HibernateException(e);
		}
		return sb.toString();
	}

	public void nullSafeSet(PreparedStatement st, Object value, int index) throws HibernateException, SQLException {
		if (value == null) {
			st.setNull(index, Types.CLOB);
		} else {
			String s = (String) value;
			// The length passed is the string's char count, which matches what the reader will
			// supply.
			st.setCharacterStream(index, new StringReader(s), s.length());
		}
	}

	public Object deepCopy(Object value) throws HibernateException {
		// Returning the same instance is enough because a String cannot change.
		return value;
	}

	public boolean isMutable() {
		// With false, Hibernate does not keep snapshot copies to detect in-place changes.
		return false;
	}

	public Serializable disassemble(Object value) throws HibernateException {
		return (Serializable) value;
	}

	public Object assemble(Serializable cached, Object owner) throws HibernateException {
		return cached;
	}

	public Object replace(Object original, Object target, Object owner) throws HibernateException {
		return original;
	}
}
