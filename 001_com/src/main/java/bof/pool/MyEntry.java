/*
 * A borrowed pool object, recorded with its key, the id of the session that borrowed it and the
 * request. Two entries are equal only when they hold the very same value instance and equal keys.
 */
package bof.pool;

/**
 * 对象池中借出的一个对象：键、对象、借出它的会话 id 和请求。相等只比较键（equals）和对象（同一实例），
 * 不比较会话和请求。
 */
public class MyEntry {

	private final Object key;

	private final Object value;

	private final String sessionId;

	private final Object request;

	public MyEntry(Object key, Object value, String sessionId, Object request) {
		this.key = key;
		this.value = value;
		this.sessionId = sessionId;
		this.request = request;
	}

	public Object getKey() {
		return key;
	}

	public Object getValue() {
		return value;
	}

	public String getSessionId() {
		return sessionId;
	}

	public Object getRequest() {
		return request;
	}

	public boolean equals(Object obj) {
		if (!(obj instanceof MyEntry)) {
			return false;
		}
		MyEntry other = (MyEntry) obj;
		// A null key matches only a null key.
		return value == other.value && (key == null ? other.key == null : key.equals(other.key));
	}

	public int hashCode() {
		// Hashing by the value's identity agrees with equals, since equal entries always share one
		// value instance.
		return System.identityHashCode(value);
	}
}
