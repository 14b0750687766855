/*
 * Models a business view query backed by a stored procedure: the selected fields are procedure
 * result columns, and each procedure parameter can be bound to a view parameter id. The bindings
 * live in paramMap, which bindParamToProcParam edits, loadXml and saveXml persist, and
 * buildExpression reads to produce a call statement. Each binding edit calls changed().
 */
package com.galtanor.metadata;

import bof.BOFException;
import bof.util.StringUtil;

import com.galtanor.GaltaNorErrorCode;
import com.galtanor.expression.Expression;
import com.galtanor.repository.BasicProcedure;
import com.galtanor.repository.BasicProcedureParam;
import com.galtanor.repository.GaltaNorDAOFactory;
import com.galtanor.repository.IField;
import com.galtanor.util.QueryType;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.w3c.dom.Element;

/**
 * 存储过程查询: 过程的结果列为选择字段, 过程参数绑定到参数(过程参数ID -> 参数ID)
 */
public class ProcedureQuery extends AbstractQuery {
	private String procedureId;
	/**
	 * Keyed by procedure parameter id, with the bound parameter id as value; insertion order is
	 * kept, so getParameterIDList lists parameters in the order they were first bound.
	 */
	private Map<String, String> paramMap = new LinkedHashMap<String, String>();

	public ProcedureQuery(BusinessViewBO view, String id, String procedureId) {
		super(view, id);
		this.procedureId = procedureId;
	}

	@Override
	public QueryType getQueryType() {
		return QueryType.PROC;
	}

	public String getProcedureId() {
		return procedureId;
	}

	private BasicProcedure getProcedure() {
		// A missing procedure raises META_PROC_NOT_EXISTS with the procedure id as detail.
		BasicProcedure proc = GaltaNorDAOFactory.getBasicProcedureDAO().load(procedureId);
		if (proc == null) {
			throw new BOFException(GaltaNorErrorCode.META_PROC_NOT_EXISTS).setDetail(procedureId);
		}
		return proc;
	}

	public IField createSelectField(String fieldId) {
		BasicProcedureFieldBO field = new BasicProcedureFieldBO(fieldId);
		addSelectField(field);
		return field;
	}

	@Override
	protected AbstractFieldBO createSelectFieldFromXml(Element el) {
		return new BasicProcedureFieldBO(el);
	}

	public void bindParamToProcParam(String procParamId, String paramId) {
		// A null or empty parameter id removes the binding instead of storing an empty value.
		if (StringUtil.isNullOrEmpty(paramId)) {
			paramMap.remove(procParamId);
		} else {
			paramMap.put(procParamId, paramId);
		}
		changed();
	}

	public List<BasicProcedureParam> getProcParams() {
		return getProcedure().getParams();
	}

	public Map<String, String> getParamMap() {
		return paramMap;
	}

	/**
	 * 绑定到该参数的过程参数ID
	 */
	public List<String> getBasicProcParamIdByParamId(String paramId) {
		List<String> rtn = new ArrayList<String>();
		for (Map.Entry<String, String> e : paramMap.entrySet()) {
			// Matching is on the stored value, so a parameter bound to several procedure
			// parameters returns all of their ids.
			if (e.getValue().equals(paramId)) {
				rtn.add(e.getKey());
			}
		}
		return rtn;
	}

	@Override
	public Set<String> getParameterIDList() {
		return new LinkedHashSet<String>(paramMap.values());
	}

	/**
	 * 过程调用文本 call 过程名(参数, ...), 按过程参数顺序, 未绑定的参数为null
	 */
	@Override
	protected Expression buildExpression() {
		// Unlike getProcedure, a missing procedure does not throw here; it yields an empty
		// expression.
		BasicProcedure proc = GaltaNorDAOFactory.getBasicProcedureDAO().load(procedureId);
		if (proc == null) {
			return new Expression("", viewId);
		}
		StringBuilder buf = new StringBuilder("call ");
		if (!StringUtil.isNullOrEmpty(proc.getSchema())) {
			buf.append(proc.getSchema()).append('.');
		}
		buf.append(proc.getName()).append('(');
		List<BasicProcedureParam> params = new ArrayList<BasicProcedureParam>(proc.getParams());
		// Arguments follow each parameter's index, not list order; the sort runs on a copy, so the
		// procedure's own list keeps its order.
		params.sort((a, b) -> a.getIndex() - b.getIndex());
		for (int i = 0; i < params.size(); i++) {
			String paramId = paramMap.get(params.get(i).getId());
			// Bound parameters become ^P_<id>^ marks and unbound ones the literal null; schema S,
			// name P, p1 bound to "x" and p2 unbound give "call S.P(^P_x^,null)".
			buf.append(i > 0 ? "," : "").append(paramId == null ? "null" : "^P_" + paramId + "^");
		}
		return new Expression(buf.append(')').toString(), viewId);
	}

	@Override
	protected void loadXml(Element node) {
		procedureId = node.getAttribute("procedure-id");
		loadParamMap(node, "proc-param", paramMap);
	}

	@Override
	protected void saveXml(Element node) {
		node.setAttribute("procedure-id", procedureId);
		addParamMap(node, "proc-param", paramMap);
	}
}
