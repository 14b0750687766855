package bof.util;

import bof.CommonConfiguration;

import java.util.HashMap;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * 按类读取本地化消息：资源文件与类同名同包（如ExportMessage.properties）。
 */
public class MessageHelper {
	private static final Map<Class<?>, MessageHelper> helpers = new HashMap<Class<?>, MessageHelper>();

	private final Class<?> owner;

	private MessageHelper(Class<?> owner) {
		this.owner = owner;
	}

	public static synchronized MessageHelper getInstance(Class<?> owner) {
		MessageHelper helper = helpers.get(owner);
		if (helper == null) {
			helper = new MessageHelper(owner);
			helpers.put(owner, helper);
		}
		return helper;
	}

	/**
	 * 返回key对应的消息，资源中没有该key时返回key本身
	 */
	public String getMessage(String key) {
		try {
			return ResourceBundle.getBundle(owner.getName(), CommonConfiguration.getInstance().getLocale(),
					owner.getClassLoader()).getString(key);
		} catch (MissingResourceException e) {
			return key;
		}
	}
}
