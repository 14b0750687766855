package bof.util;

import bof.BOFException;

import java.io.OutputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.lang.reflect.Method;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.sax.SAXTransformerFactory;
import javax.xml.transform.sax.TransformerHandler;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;
import org.xml.sax.helpers.AttributesImpl;

/**
 * XML工具类
 */
public class XmlUtility {

	private static DocumentBuilder newBuilder() throws Exception {
		return DocumentBuilderFactory.newInstance().newDocumentBuilder();
	}

	public static Document newDocument() {
		try {
			return newBuilder().newDocument();
		} catch (Exception e) {
			throw new BOFException(CommonErrorCode.XML_ERROR, e);
		}
	}

	/**
	 * 解析XML文本，元素之间只含空白的文本结点被去掉
	 */
	public static Document parse(String xml) {
		try {
			Document doc = newBuilder().parse(new InputSource(new StringReader(xml)));
			removeBlankText(doc.getDocumentElement());
			return doc;
		} catch (Exception e) {
			throw new BOFException(CommonErrorCode.XML_ERROR, e);
		}
	}

	private static void removeBlankText(Element el) {
		if (getChildElements(el).isEmpty()) {
			return;
		}
		Node child = el.getFirstChild();
		while (child != null) {
			Node next = child.getNextSibling();
			if (child.getNodeType() == Node.TEXT_NODE && child.getNodeValue().trim().length() == 0) {
				el.removeChild(child);
			} else if (child instanceof Element) {
				removeBlankText((Element) child);
			}
			child = next;
		}
	}

	public static String save(Document doc) {
		try {
			Transformer transformer = TransformerFactory.newInstance().newTransformer();
			transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
			StringWriter writer = new StringWriter();
			transformer.transform(new DOMSource(doc), new StreamResult(writer));
			return writer.toString();
		} catch (Exception e) {
			throw new BOFException(CommonErrorCode.XML_ERROR, e);
		}
	}

	public static TransformerHandler newTransformerHandler(OutputStream out, String encoding) {
		try {
			TransformerHandler handler = ((SAXTransformerFactory) TransformerFactory.newInstance()).newTransformerHandler();
			handler.getTransformer().setOutputProperty(OutputKeys.ENCODING, encoding);
			handler.setResult(new StreamResult(out));
			return handler;
		} catch (Exception e) {
			throw new BOFException(CommonErrorCode.XML_ERROR, e);
		}
	}

	public static String getTextContent(Node node) {
		return node.getTextContent();
	}

	public static void setTextContent(Element elem, String value) {
		elem.setTextContent(value);
	}

	/**
	 * 添加属性，同名属性已存在时替换其值；null写为空串
	 */
	public static void addAttribute(AttributesImpl attrs, String name, Object value) {
		String text = value == null ? "" : String.valueOf(value);
		int index = attrs.getIndex(name);
		if (index >= 0) {
			attrs.setValue(index, text);
		} else {
			attrs.addAttribute("", "", name, "CDATA", text);
		}
	}

	public static Element getChildElementByTagName(Element parent, String tagName) {
		for (Element child : getChildElements(parent)) {
			if (child.getTagName().equals(tagName)) {
				return child;
			}
		}
		return null;
	}

	public static List<Element> getChildElements(Element parent) {
		List<Element> list = new ArrayList<Element>();
		for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n instanceof Element) {
				list.add((Element) n);
			}
		}
		return list;
	}

	/**
	 * 把元素的配置装入bean：每个属性及每个子元素按名称（不分大小写）调用bean的setter。
	 * 子元素的文本作为简单值；List类型属性的值为该子元素的各个子元素
	 * （String列表取其文本，其他类型新建对象后递归装入）；其他类型新建对象后递归装入。
	 */
	public static void loadObject(Element element, Object bean) {
		if (element == null) {
			return;
		}
		try {
			NamedNodeMap attrs = element.getAttributes();
			for (int i = 0; i < attrs.getLength(); i++) {
				Attr attr = (Attr) attrs.item(i);
				Method setter = findSetter(bean.getClass(), attr.getName());
				if (setter != null) {
					setter.invoke(bean, toValue(setter.getParameterTypes()[0], attr.getValue()));
				}
			}
			for (Element child : getChildElements(element)) {
				Method setter = findSetter(bean.getClass(), child.getTagName());
				if (setter == null) {
					continue;
				}
				Class<?> type = setter.getParameterTypes()[0];
				Object value;
				if (List.class.isAssignableFrom(type)) {
					Type generic = setter.getGenericParameterTypes()[0];
					Class<?> itemType = String.class;
					if (generic instanceof ParameterizedType) {
						itemType = (Class<?>) ((ParameterizedType) generic).getActualTypeArguments()[0];
					}
					List<Object> list = new ArrayList<Object>();
					for (Element item : getChildElements(child)) {
						list.add(toObject(itemType, item));
					}
					value = list;
				} else {
					value = toObject(type, child);
				}
				setter.invoke(bean, value);
			}
		} catch (BOFException e) {
			throw e;
		} catch (Exception e) {
			throw new BOFException(CommonErrorCode.XML_ERROR, e).setDetail(element.getTagName());
		}
	}

	private static Method findSetter(Class<?> clazz, String name) {
		for (Method m : clazz.getMethods()) {
			if (m.getParameterTypes().length == 1 && m.getName().equalsIgnoreCase("set" + name)) {
				return m;
			}
		}
		return null;
	}

	private static Object toObject(Class<?> type, Element el) throws Exception {
		if (isSimple(type)) {
			return toValue(type, el.getTextContent().trim());
		}
		Object obj = type.newInstance();
		loadObject(el, obj);
		return obj;
	}

	private static boolean isSimple(Class<?> type) {
		return type.isPrimitive() || type == String.class || Number.class.isAssignableFrom(type)
				|| type == Boolean.class || type.isEnum();
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	private static Object toValue(Class<?> type, String text) {
		if (type == String.class || type == Object.class) {
			return text;
		}
		if (type == int.class || type == Integer.class) {
			return Integer.valueOf(text);
		}
		if (type == long.class || type == Long.class) {
			return Long.valueOf(text);
		}
		if (type == double.class || type == Double.class) {
			return Double.valueOf(text);
		}
		if (type == boolean.class || type == Boolean.class) {
			return Boolean.valueOf(text);
		}
		if (type.isEnum()) {
			return Enum.valueOf((Class<Enum>) type, text);
		}
		throw new BOFException(CommonErrorCode.PARAM_TYPE_ERROR).setDetail(type.getName());
	}
}
