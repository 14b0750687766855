package bof.web;

import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.io.IOException;
import java.lang.reflect.Array;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Set;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.sf.json.JSON;
import net.sf.json.JSONArray;
import net.sf.json.JSONNull;
import net.sf.json.JSONObject;

import org.apache.log4j.Logger;

import bof.BOFException;
import bof.framework.IFramework;
import bof.repository.IDAOModule;
import bof.state.IStateModule;
import bof.util.CommonErrorCode;
import bof.util.JSONFields;

/**
 * Calls a method of a service (the servlet context attribute "rpcServices" maps the simple names of
 * the services to them): the request names the service (className), the
 * method (methodName) and its arguments as a JSON array (args), as parameters or as request
 * attributes. The work is committed when the call succeeds and rolled back when it fails; the
 * answer is {"retCode": "SUCCESS", "result": ...} or, on failure, the error code's name, its
 * message, detail and stack trace.
 */
public class RPCServlet extends HttpServlet {
	private static final long serialVersionUID = 1L;

	private static final Logger log = Logger.getLogger(RPCServlet.class);

	private static final String DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";

	@Override
	protected void service(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException {
		request.setCharacterEncoding("UTF-8");
		String className = parameter(request, "className");
		String methodName = parameter(request, "methodName");
		String args = parameter(request, "args");
		IFramework framework = (IFramework) getServletContext().getAttribute(IFramework.class.getName());
		Map<?, ?> services = (Map<?, ?>) getServletContext().getAttribute("rpcServices");
		IStateModule stateModule = (IStateModule) framework.getModule("state");
		IDAOModule daoModule = (IDAOModule) framework.getModule("dao");
		JSONObject json = new JSONObject();
		stateModule.doStartRequest(request);
		try {
			Object service = services.get(className);
			if (service == null)
				throw new BOFException(RPCErrorCode.SERVICE_NOT_FOUND).setDetail(className);
			JSONArray array = args == null || args.length() == 0 ? new JSONArray() : JSONArray.fromString(args);
			Method method = findMethod(service.getClass(), methodName, array.length());
			if (method == null)
				throw new BOFException(RPCErrorCode.METHOD_NOT_FOUND).setDetail(className + "." + methodName);
			Type[] types = method.getGenericParameterTypes();
			Object[] values = new Object[types.length];
			for (int i = 0; i < types.length; i++)
				values[i] = toJava(array.get(i), types[i]);
			Object result;
			try {
				result = method.invoke(service, values);
			} catch (InvocationTargetException e) {
				throw e.getCause();
			}
			Object jsonResult = toJSON(result);
			daoModule.doCommit();
			json.put("retCode", "SUCCESS");
			json.put("result", jsonResult);
		} catch (Throwable t) {
			log.error(className + "." + methodName + " error.", t);
			try {
				daoModule.doRollback();
			} catch (RuntimeException e) {
				log.error("rollback", e);
			}
			BOFException e = t instanceof BOFException ? (BOFException) t
					: new BOFException(CommonErrorCode.UNKOWN_ERROR, t).setDetail(t.toString());
			json = new JSONObject();
			json.put("retCode", e.getErrorCode().name());
			json.put("result", e.getMsg());
			json.put("detail", e.getDetail() == null ? JSONNull.getInstance() : (Object) e.getDetail());
			json.put("stackTrace", e.getStackTraceInfo());
		} finally {
			stateModule.doEndRequest(request);
		}
		response.setContentType("text/html; charset=UTF-8");
		response.getOutputStream().write(json.toString().replace("<", "\\u003c").getBytes("UTF-8"));
	}

	private String parameter(HttpServletRequest request, String name) {
		String value = request.getParameter(name);
		return value != null ? value : (String) request.getAttribute(name);
	}

	private Method findMethod(Class<?> clazz, String name, int argCount) {
		for (Method m : clazz.getMethods()) {
			if (m.getName().equals(name) && m.getParameterTypes().length == argCount)
				return m;
		}
		return null;
	}

	private static Class<?> rawClass(Type type) {
		if (type instanceof ParameterizedType)
			return (Class<?>) ((ParameterizedType) type).getRawType();
		return type instanceof Class ? (Class<?>) type : Object.class;
	}

	private static Type typeArgument(Type type, int index) {
		if (type instanceof ParameterizedType)
			return ((ParameterizedType) type).getActualTypeArguments()[index];
		return Object.class;
	}

	/**
	 * Converts a JSON value to the type of a parameter.
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	private Object toJava(Object value, Type type) throws Exception {
		Class<?> cls = rawClass(type);
		if (value == null || value instanceof JSONNull)
			return cls.isPrimitive() ? Array.get(Array.newInstance(cls, 1), 0) : null;
		if (cls.isInstance(value))
			return value;
		String text = value.toString();
		if (cls == String.class)
			return text;
		if (cls == int.class || cls == Integer.class)
			return value instanceof Number ? ((Number) value).intValue() : Integer.valueOf(text);
		if (cls == long.class || cls == Long.class)
			return value instanceof Number ? ((Number) value).longValue() : Long.valueOf(text);
		if (cls == double.class || cls == Double.class)
			return value instanceof Number ? ((Number) value).doubleValue() : Double.valueOf(text);
		if (cls == float.class || cls == Float.class)
			return value instanceof Number ? ((Number) value).floatValue() : Float.valueOf(text);
		if (cls == short.class || cls == Short.class)
			return value instanceof Number ? ((Number) value).shortValue() : Short.valueOf(text);
		if (cls == boolean.class || cls == Boolean.class)
			return Boolean.valueOf(text);
		if (cls == BigDecimal.class)
			return new BigDecimal(text);
		if (cls.isEnum())
			return Enum.valueOf((Class<Enum>) cls, text);
		if (cls == Date.class)
			return new SimpleDateFormat(DATE_FORMAT).parse(text);
		if (cls.isArray() && value instanceof JSONArray) {
			JSONArray array = (JSONArray) value;
			Object result = Array.newInstance(cls.getComponentType(), array.length());
			for (int i = 0; i < array.length(); i++)
				Array.set(result, i, toJava(array.get(i), cls.getComponentType()));
			return result;
		}
		if (Collection.class.isAssignableFrom(cls) && value instanceof JSONArray) {
			JSONArray array = (JSONArray) value;
			Collection<Object> result = java.util.Set.class.isAssignableFrom(cls) ? new LinkedHashSet<Object>()
					: new ArrayList<Object>();
			for (int i = 0; i < array.length(); i++)
				result.add(toJava(array.get(i), typeArgument(type, 0)));
			return result;
		}
		if (Map.class.isAssignableFrom(cls) && value instanceof JSONObject) {
			JSONObject object = (JSONObject) value;
			Map<Object, Object> result = new LinkedHashMap<Object, Object>();
			for (Iterator<?> it = object.keys(); it.hasNext();) {
				String key = (String) it.next();
				result.put(toJava(key, typeArgument(type, 0)), toJava(object.get(key), typeArgument(type, 1)));
			}
			return result;
		}
		if (value instanceof JSONObject && cls != Object.class && !cls.isInterface()) {
			JSONObject object = (JSONObject) value;
			Object bean = cls.newInstance();
			for (PropertyDescriptor pd : Introspector.getBeanInfo(cls).getPropertyDescriptors()) {
				if (pd.getWriteMethod() != null && object.has(pd.getName()))
					pd.getWriteMethod().invoke(bean, toJava(object.get(pd.getName()), pd.getWriteMethod().getGenericParameterTypes()[0]));
			}
			return bean;
		}
		if (value instanceof JSONObject)
			return JSONObject.toBean((JSONObject) value, cls);
		throw new BOFException(CommonErrorCode.PARAM_TYPE_ERROR).setDetail(cls.getName() + ": " + text);
	}

	/**
	 * Converts a return value to JSON; a bean gives the properties its @JSONFields names, or all
	 * its readable properties.
	 */
	private final ThreadLocal<Set<Object>> converting = new ThreadLocal<Set<Object>>() {
		protected Set<Object> initialValue() {
			return Collections.newSetFromMap(new IdentityHashMap<Object, Boolean>());
		}
	};

	private Object toJSON(Object value) throws Exception {
		if (value == null)
			return JSONNull.getInstance();
		if (value instanceof JSON || value instanceof String || value instanceof Number
				|| value instanceof Boolean)
			return value;
		if (value instanceof Character || value instanceof Enum)
			return value.toString();
		if (value instanceof Date)
			return new SimpleDateFormat(DATE_FORMAT).format((Date) value);
		if (value instanceof Collection) {
			JSONArray array = new JSONArray();
			for (Object item : (Collection<?>) value)
				array.put(toJSON(item));
			return array;
		}
		if (value.getClass().isArray()) {
			JSONArray array = new JSONArray();
			for (int i = 0; i < Array.getLength(value); i++)
				array.put(toJSON(Array.get(value, i)));
			return array;
		}
		if (!converting.get().add(value))
			return JSONNull.getInstance();
		try {
			return toJSONObject(value);
		} finally {
			converting.get().remove(value);
		}
	}

	/**
	 * A map or bean as a JSON object; a bean met again inside itself gives null.
	 */
	private Object toJSONObject(Object value) throws Exception {
		JSONObject object = new JSONObject();
		if (value instanceof Map) {
			for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet())
				object.put(String.valueOf(entry.getKey()), toJSON(entry.getValue()));
			return object;
		}
		JSONFields fields = findJSONFields(value.getClass());
		if (fields != null) {
			for (String field : fields.fields()) {
				Method getter = findGetter(value.getClass(), field);
				if (getter != null)
					object.put(field, toJSON(getter.invoke(value)));
			}
		} else {
			for (PropertyDescriptor pd : Introspector.getBeanInfo(value.getClass(), Object.class)
					.getPropertyDescriptors()) {
				if (pd.getReadMethod() != null)
					object.put(pd.getName(), toJSON(pd.getReadMethod().invoke(value)));
			}
		}
		return object;
	}

	private static JSONFields findJSONFields(Class<?> cls) {
		for (Class<?> c = cls; c != null; c = c.getSuperclass()) {
			JSONFields fields = c.getAnnotation(JSONFields.class);
			if (fields != null)
				return fields;
		}
		return null;
	}

	private static Method findGetter(Class<?> cls, String field) {
		String cap = Character.toUpperCase(field.charAt(0)) + field.substring(1);
		for (String name : new String[] { "get" + cap, "is" + cap, field }) {
			try {
				return cls.getMethod(name);
			} catch (NoSuchMethodException e) {
			}
		}
		return null;
	}
}
