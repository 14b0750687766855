/*
 * Wraps a request with its own modifiable copy of the parameter map, so setParameter can add or
 * replace parameters. getParameter, getParameterValues, getParameterNames and getParameterMap all
 * read that copy and not the wrapped request. Values copied from the request are String arrays,
 * while setParameter stores plain Strings, and the getters accept both shapes.
 */
package com.galtanor.util;

import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;

public class FakeHttpServletRequestWrapper extends HttpServletRequestWrapper {
	private Map<String, String> _map;
	
	public FakeHttpServletRequestWrapper(HttpServletRequest request) {
		super(request);
		// A copy is needed because the request's own parameter map is unmodifiable under the
		// servlet API; later changes to the wrapped request are not seen here.
		_map = new HashMap<String, String>(request.getParameterMap());
	}

	@SuppressWarnings("unchecked")
	public String getParameter(String paramString) {
        Object obj = _map.get(paramString);
        if(obj instanceof String[]) {
            String aobj[] = (String[]) obj;
            // For a multi-valued parameter only the first value is returned.
            return aobj[0];
        } else {
             return (String)obj;
        }
    }

	public void setParameter(String name, String value) {
		_map.put(name, value);
	}

	@SuppressWarnings("unchecked")
	@Override
	public Map getParameterMap() {
		return _map;
	}

	@Override
	public Enumeration getParameterNames() {
		return new Vector<>(_map.keySet()).elements();
	}

	public String[] getParameterValues(String name){
		// 原始请求参数的值为String[]，通过setParameter设置的值为String
		Object obj = _map.get(name);
		if(obj instanceof String[]) {
			return (String[]) obj;
		}
		return obj == null ? null : new String[]{(String) obj};
	}
}
