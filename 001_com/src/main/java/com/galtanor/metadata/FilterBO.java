/*
 * Wraps a stored Filter record together with an Expression parsed from its expression text, so a
 * filter acts as an expression item that yields a SQL fragment and writes itself as an XML
 * element. Instances come from an expression AST node, an XML element, an id or a Filter record,
 * and every constructor builds the Expression with a null business view id.
 */
package com.galtanor.metadata;

import bof.BOFException;

import com.galtanor.GaltaNorErrorCode;
import com.galtanor.expression.Expression;
import com.galtanor.expression.IExpressionItem;
import com.galtanor.expression.ast.FilterNode;
import com.galtanor.repository.Filter;
import com.galtanor.repository.GaltaNorDAOFactory;
import com.galtanor.statemanager.MetaDataRuntimeContext;
import com.galtanor.util.FilterType;
import com.galtanor.util.SQLPartType;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class FilterBO implements IExpressionItem
{
	public static final String EL_FILTER = "filter";
	public static final String ATTR_ID = "id";
	public static final String ATTR_NAME = "name";
	public static final String ATTR_ALIAS = "alias";
	public static final String ATTR_DESC = "desc";
	public static final String ATTR_TYPE = "type";

	public Filter filter;
	private Expression expression = null;

	public FilterBO(FilterNode node)
	{
		String filterId = node.getFilterId();

		// The runtime context's session copy takes precedence over the stored record; when neither
		// exists, construction fails with META_FILTER_NOT_EXIST instead of keeping a placeholder
		// as the id constructor does.
		Filter filter = MetaDataRuntimeContext.getInstance().getFilterFromSession(filterId);
		if (filter == null)
		{
			filter = GaltaNorDAOFactory.getFilterDAO().load(filterId);
		}
		if (filter == null)
		{
			throw new BOFException(GaltaNorErrorCode.META_FILTER_NOT_EXIST).setDetail(filterId);
		}
		this.filter = filter;
		expression = new Expression(filter.getExpression(), getBusinessViewId());
	}

	public FilterBO(Element node)
	{
		// The record is loaded by id first, then the element's id, name, alias and description
		// overwrite those fields; the expression still comes from the loaded record, and the type
		// is not read from XML.
		this(node.getAttribute(ATTR_ID));
		loadFromXml(node);
	}

	public FilterBO(String id)
	{
		Filter tmp = GaltaNorDAOFactory.getFilterDAO().load(id);
		// if the filter is deleted, a placeholder object is kept
		// so the xml element can still be built.
		if (tmp != null)
		{
			filter = tmp;
			expression = new Expression(tmp.getExpression(), getBusinessViewId());
		}
		else
		{
			filter = new Filter();
			filter.setId(id);
			filter.setName("DeletedFilter");
			expression = new Expression("", getBusinessViewId());
		}
	}

	public FilterBO(Filter filter)
	{
		this.filter = filter;
		expression = new Expression(filter.getExpression(), getBusinessViewId());
	}

	@Override
	public SQLPart getSQLPart()
	{
		// Only the SQL text of the expression is kept, rewrapped as an SQLSTR part.
		String sqlStr = expression.getSQLPart().getSqlStr();
		SQLPart rtn = new SQLPart(SQLPartType.SQLSTR, sqlStr);
		return rtn;
	}

	@Override
	public Element getXmlNode(Document doc)
	{
		Element rtn = doc.createElement(EL_FILTER);
		rtn.setAttribute(ATTR_ID, filter.getId());
		rtn.setAttribute(ATTR_NAME, filter.getName());
		// The type attribute is written only when a type is set.
		if (filter.getType() != null)
			rtn.setAttribute(ATTR_TYPE, filter.getType().name());
		rtn.setAttribute(ATTR_ALIAS, filter.getAlias());
		rtn.setAttribute(ATTR_DESC, filter.getDesc());
		return rtn;
	}

	public String getId()
	{
		return filter.getId();
	}

	public FilterType getFilterType()
	{
		return filter.getType();
	}

	public String getName()
	{
		return filter.getName();
	}

	public Expression getExpression()
	{
		return expression;
	}

	@Override
	public String getBusinessViewId()
	{
		// a filter is not bound to a business view
		return null;
	}

	protected void loadFromXml(Element node)
	{
		// Creates a Filter only when none is set; the constructors shown always set one before
		// calling this.
		if (filter == null)
		{
			filter = new Filter();
		}
		filter.setId(node.getAttribute(ATTR_ID));
		filter.setName(node.getAttribute(ATTR_NAME));
		filter.setAlias(node.getAttribute(ATTR_ALIAS));
		filter.setDesc(node.getAttribute(ATTR_DESC));
	}

}
