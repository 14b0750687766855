/*
 * Function that looks up a cookie of the current HTTP request, taking the cookie name from its
 * single string or unknown-typed argument, and returns the value as a quoted SQL literal or, for
 * MDX, as plain text.
 */
package com.galtanor.expression.function;

import bof.oltp.GaltaNorModule;

import com.galtanor.metadata.SQLPart;
import com.galtanor.util.SQLPartType;

import javax.servlet.http.Cookie;

public class GetCookie extends Function{
	public GetCookie()
	{

	}
	public boolean checkParams()
	{
		if (params.length == 1) {
 
			SQLPartType paramType = params[0].getType();
			if (SQLPartType.SQLSTR == paramType || SQLPartType.SQLUnknown == paramType) {
				return true;
			}
		}
		return false;
	}
	
	public void execute()
	{
			String cookieValue =getValueIntern();
			result.add(new SQLPart(SQLPartType.SQLSTR, toSqlLiteral(cookieValue)));
	}

	private static String toSqlLiteral(String value)
	{
		// Doubles embedded quotes, so O'Brien becomes 'O''Brien'.
		return "'" + value.replace("'", "''") + "'";
	}


	/**
	 * @see Function#getMDXValue()
	 */
	public String getMDXValue() {
 		return getValueIntern();
	}
	
	private String getValueIntern()
	{
		// The name may still carry quotes, so the loop accepts bare, double-quoted or
		// single-quoted matches; getMDXValue also reads params, which must be filled first.
		String cookieName = params[0].getSqlStr().trim();
		System.out.println("cookieName = "+cookieName);
		
		// Returned when the request has no cookies or none matches.
		String cookieValue ="DEFAULT_TREENODE";
		
		Cookie [] cookies = GaltaNorModule.getInstance().getStateModule().getRequest().getCookies();		
		if(cookies == null){
			return cookieValue;
		}
		for(Cookie cookie : cookies){
			if(cookie.getName().equals(cookieName) || ("\""+cookie.getName()+"\"").equals(cookieName) || ("'"+cookie.getName()+"'").equals(cookieName)){
				System.out.println("cookieValue = "+cookie.getValue());				
				cookieValue = cookie.getValue();				
				// The first matching cookie wins.
				break;
			}
		}
		return cookieValue;
		
	}
}
