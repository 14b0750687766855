/*
 * Resource pack with an id and a match test over string context values.
 */
package bof.macro;

import java.util.Map;

/**
 * 资源包：按条件匹配到资源上。
 */
public interface IResourcePack {

	String getId();

	/** context 的键：SIMPLEREPORTID、DATESOURCEID、BUSINESSVIEWID */
	boolean matches(Map<String, String> context);
}
