package bof.util;

import java.util.UUID;

/**
 * Makes unique ids for repository objects.
 */
public class UUIDGenerator {

	public static String generate() {
		return UUID.randomUUID().toString().replace("-", "");
	}
}
