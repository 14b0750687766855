/*
 * Holds a business view in memory. This covers its queries keyed by ID in insertion order, the
 * output fields derived from the main query, the view's own calc fields, its warnings and output
 * parameter settings, plus an optional Excel template and a connection kept in the session. Query
 * changes come back through queryChanged into syncOutputFields, so the output fields follow the
 * main query's select list. Views are read from the stored BusinessView's define XML by loadXml
 * and written through toXml by saveAs or overwrite, which replace this ID with the target ID
 * throughout the XML and the field IDs.
 */
package com.galtanor.metadata;

import bof.BOFException;
import bof.catalogtree.PurviewType;
import bof.connectionpool.ConnectionPool;
import bof.oltp.GaltaNorModule;
import bof.util.StringUtil;
import bof.util.UUIDGenerator;
import bof.util.ValueType;
import bof.util.XmlUtility;

import com.galtanor.GaltaNorErrorCode;
import com.galtanor.catalogtree.GaltaNorCatalogTreeHelper;
import com.galtanor.config.ResAuditBO;
import com.galtanor.export.ExcelTemplateDefine;
import com.galtanor.expression.Expression;
import com.galtanor.repository.BusinessView;
import com.galtanor.repository.BusinessViewOutputField;
import com.galtanor.repository.DataSource;
import com.galtanor.repository.ExcelTemplate;
import com.galtanor.repository.GaltaNorDAOFactory;
import com.galtanor.repository.Parameter;
import com.galtanor.statemanager.MetaDataRuntimeContext;
import com.galtanor.util.CatalogElementType;
import com.galtanor.util.QueryRelationType;
import com.galtanor.util.QueryType;
import com.galtanor.util.SQLPartType;
import com.galtanor.util.SessionUUIDGenerator;
import com.galtanor.util.TableType;
import com.galtanor.util.TakePartInGroup;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpSession;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * 业务视图的运行时对象: 若干查询(其中一个主查询)、输出字段、计算字段、输出参数和预警, 以xml保存在BusinessView的defineXml中.
 * 会话中的设计副本可修改并保存; 池中的副本只读. 作为表使用时, 其SQL为"(主查询SQL) 视图临时ID".
 */
public class BusinessViewBO implements AbstractTable {
	private static final Logger log = Logger.getLogger(BusinessViewBO.class);

	/**
	 * 为TRUE时, 本线程取得的保持连接不应被关闭
	 */
	public static ThreadLocal<Boolean> preventClose = new ThreadLocal<Boolean>();

	private String id;
	private String name;
	private String alias;
	private String desc;
	private String dataSourceID;
	/**
	 * Set from the pooled flag; within this class it is only reported and does not stop any
	 * setter.
	 */
	private boolean readOnly;
	/**
	 * Defaults to true, and loadXml keeps it true unless the attribute is exactly "false".
	 */
	private boolean enabledCache = true;
	private boolean modifiedByJumpRule;
	private String clientConfig;
	private String multiHeaders;
	/**
	 * Defaults to an empty JSON array, and getParamLayout also maps null or empty to "[]".
	 */
	private String paramLayout = "[]";
	/**
	 * The last number used in query IDs; it is saved in the XML so that IDs are not reused after a
	 * reload.
	 */
	private int queryCounter;
	/**
	 * Insertion order decides which MAIN query getMainQuery finds first and the order in which
	 * queries are saved.
	 */
	private Map<String, AbstractQuery> queries = new LinkedHashMap<String, AbstractQuery>();
	private List<BusinessViewOutputFieldBO> outputFields = new ArrayList<BusinessViewOutputFieldBO>();
	// 曾有的输出字段(按所引用字段ID): 选择字段去掉后再加回时沿用原输出字段及其ID
	private Map<String, BusinessViewOutputFieldBO> earlierOutputFields = new HashMap<String, BusinessViewOutputFieldBO>();
	private List<BusinessViewCalcFieldBO> calcFields = new ArrayList<BusinessViewCalcFieldBO>();
	private List<WarningBO> warnings = new ArrayList<WarningBO>();
	/**
	 * Raw output-params elements from the XML, keyed by output parameter ID; each is applied when
	 * its output parameter is built.
	 */
	private Map<String, Element> outputParamSettings = new HashMap<String, Element>();
	/**
	 * Output parameters from the last getOutputParameters call, reused while they still wrap the
	 * same parameter.
	 */
	private Map<String, OutputParameter> outputParamCache = new LinkedHashMap<String, OutputParameter>();
	private ExcelTemplate excel;
	/**
	 * A separate flag so that a missing template, which leaves excel null, is looked up in the DAO
	 * only once.
	 */
	private boolean excelLoaded;
	/**
	 * The data source whose connection setKeepConnection placed in the session; null when nothing
	 * is kept.
	 */
	private String keepConnectionDataSourceId;
	/**
	 * An empty expression, created once and returned while there is no main query.
	 */
	private Expression emptyExpression;
	private final Workspace workspace = new Workspace();

	/**
	 * 设计器中的工作区: 输出字段与自定义参数的查找
	 */
	public class Workspace {
		public BusinessViewOutputFieldBO getOutputFieldByID(String fieldId) {
			return getOutputFieldById(fieldId);
		}

		public List<BusinessViewOutputFieldBO> getOutputFieldList() {
			// Returns the live list, but syncOutputFields and setOutputFields replace the list
			// object, so a reference held across those calls goes stale.
			return outputFields;
		}

		public BusinessViewOutputFieldBO getOutputFieldByReferencedFieldId(String refFieldId) {
			for (BusinessViewOutputFieldBO f : outputFields) {
				// refFieldId must not be null, and the first match wins.
				if (refFieldId.equals(f.getReferencedFieldId())) {
					return f;
				}
			}
			return null;
		}

		public Parameter getCustomParam(String paramId) {
			// Only this view's output parameter IDs resolve here.
			return searchParameter(paramId);
		}
	}

	public BusinessViewBO() {
		// Uses a freshly generated ID, and nothing is loaded from storage.
		this(UUIDGenerator.generate());
	}

	public BusinessViewBO(String id) {
		this.id = id;
	}

	/**
	 * 载入知识库中的业务视图; pooledFlag为true时为池中的只读副本
	 */
	public BusinessViewBO(String id, boolean pooledFlag) {
		this.id = id;
		this.readOnly = pooledFlag;
		BusinessView view = GaltaNorDAOFactory.getBusinessViewDAO().load(id);
		// If no stored view has this ID, BUSINESSVIEW_VIEW_DELETED is raised with the ID as
		// detail.
		if (view == null) {
			throw new BOFException(GaltaNorErrorCode.BUSINESSVIEW_VIEW_DELETED).setDetail(id);
		}
		this.name = view.getName();
		this.alias = view.getAlias();
		this.desc = view.getDesc();
		// Name, alias and description come from the entity columns; everything else comes from its
		// define XML.
		loadXml(XmlUtility.parse(view.getDefineXml()).getDocumentElement());
	}

	public Workspace getWorkspace() {
		return workspace;
	}

	public String getId() {
		return id;
	}

	public String getBusinessViewId() {
		return id;
	}

	public TableType getType() {
		return TableType.BUSINESS_VIEW;
	}

	public String getName() {
		return name;
	}

	public String getAlias() {
		return alias;
	}

	public String getDesc() {
		return desc;
	}

	public void setDesc(String desc) {
		this.desc = desc;
	}

	public boolean isReadOnly() {
		return readOnly;
	}

	public boolean isEnabledCache() {
		return enabledCache;
	}

	public boolean isModifiedByJumpRule() {
		return modifiedByJumpRule;
	}

	public void setModifiedByJumpRule(boolean modifiedByJumpRule) {
		this.modifiedByJumpRule = modifiedByJumpRule;
	}

	public String getDataSourceID() {
		return dataSourceID;
	}

	public void setDataSourceID(String dataSourceID) {
		this.dataSourceID = dataSourceID;
	}

	public DataSource getDataSource() {
		// Calls the DAO on every invocation and returns null when no data source ID is set.
		return dataSourceID == null ? null : GaltaNorDAOFactory.getDataSourceDAO().load(dataSourceID);
	}

	public String getClientConfig() {
		return clientConfig;
	}

	public void setClientConfig(String clientConfig) {
		this.clientConfig = clientConfig;
	}

	public String getMultiHeaders() {
		return multiHeaders;
	}

	public void setMultiHeaders(String multiHeaders) {
		this.multiHeaders = multiHeaders;
	}

	public String getParamLayout() {
		return StringUtil.isNullOrEmpty(paramLayout) ? "[]" : paramLayout;
	}

	public void setParamLayout(String paramLayout) {
		this.paramLayout = paramLayout;
	}

	/**
	 * 待审核的资源不允许使用
	 */
	public void assertAudit() {
		ResAuditBO.getInstance().assertAudit(id);
	}

	// ---------------------------------------------------------------- queries

	public HashMap<String, AbstractQuery> getQueries() {
		// Returns a HashMap copy, so adding or removing entries does not affect the view and the
		// copy loses insertion order; the query objects themselves are shared.
		return new HashMap<String, AbstractQuery>(queries);
	}

	public AbstractQuery getQueryById(String queryId) {
		return queries.get(queryId);
	}

	public AbstractQuery getMainQuery() {
		// Returns the first MAIN query in insertion order, or null when there is none.
		for (AbstractQuery q : queries.values()) {
			if (q.getQueryRelation() == QueryRelationType.MAIN) {
				return q;
			}
		}
		return null;
	}

	public void deleteQuery(String queryId) {
		AbstractQuery q = queries.remove(queryId);
		// Deleting the main query empties the output fields, because syncOutputFields(null) builds
		// an empty list; the old fields stay remembered for reuse.
		if (q != null && q.getQueryRelation() == QueryRelationType.MAIN) {
			syncOutputFields(null);
		}
	}

	private String nextQueryId() {
		String qid;
		do {
			// For example, view V with counter 2 gives Query.V.3; the loop skips any ID that is
			// already in the map.
			qid = "Query." + id + "." + (++queryCounter);
		} while (queries.containsKey(qid));
		return qid;
	}

	/**
	 * Generic so that each create method returns its own query type.
	 */
	private <T extends AbstractQuery> T addQuery(T query) {
		// The first query becomes MAIN and later ones SUB; the field is set directly, so changed
		// is not called and output fields are not synced yet.
		query.queryRelation = getMainQuery() == null ? QueryRelationType.MAIN : QueryRelationType.SUB;
		queries.put(query.getId(), query);
		return query;
	}

	public SQLQuery createSQLQuery() {
		return createSQLQuery(null);
	}

	public SQLQuery createSQLQuery(String bizThemeId) {
		return addQuery(new SQLQuery(this, nextQueryId(), bizThemeId));
	}

	public TextQuery createTextQuery(String sql) {
		return addQuery(new TextQuery(this, nextQueryId(), sql));
	}

	public RawSqlQuery createRawSqlQuery(String sql) {
		return addQuery(new RawSqlQuery(this, nextQueryId(), sql));
	}

	public ProcedureQuery createProcedureQuery(String procId) {
		return addQuery(new ProcedureQuery(this, nextQueryId(), procId));
	}

	public JavaQuery createJavaQuery(String defineId) {
		return addQuery(new JavaQuery(this, nextQueryId(), defineId));
	}

	public void setTextQueryValue(String value) {
		AbstractQuery main = getMainQuery();
		// If the main query is a text query, its text is edited in place; otherwise a new text
		// query is added, which becomes SUB when another main query already exists.
		if (main instanceof TextQuery) {
			((TextQuery) main).setExpressionText(value);
		} else {
			createTextQuery(value);
		}
	}

	public void setRawSqlQueryValue(String value) {
		AbstractQuery main = getMainQuery();
		// Follows the same rule as setTextQueryValue, but for raw SQL.
		if (main instanceof RawSqlQuery) {
			((RawSqlQuery) main).setExpressionText(value);
		} else {
			createRawSqlQuery(value);
		}
	}

	public CatalogElementType getQueryType() {
		AbstractQuery main = getMainQuery();
		// With no main query the view counts as a SQL view, so an empty new view maps to
		// BUSINESS_VIEW.
		QueryType type = main == null ? QueryType.SQL : main.getQueryType();
		switch (type) {
		case TEXT:
			return CatalogElementType.TEXT_BUSINESS_VIEW;
		case RAWSQL:
			return CatalogElementType.RAWSQL_BUSINESS_VIEW;
		case PROC:
			return CatalogElementType.PROC_BUSINESS_VIEW;
		case JAVA:
			return CatalogElementType.JAVA_BUSINESS_VIEW;
		default:
			return CatalogElementType.BUSINESS_VIEW;
		}
	}

	public boolean isRawSqlView() {
		return getQueryType() == CatalogElementType.RAWSQL_BUSINESS_VIEW;
	}

	public boolean isProcedureView() {
		return getQueryType() == CatalogElementType.PROC_BUSINESS_VIEW;
	}

	public boolean isJavaQuery() {
		return getQueryType() == CatalogElementType.JAVA_BUSINESS_VIEW;
	}

	/**
	 * 原生SQL和SQL查询在还没有输出字段时需要从结果集探测
	 */
	public boolean isNeedAutoDetect() {
		CatalogElementType type = getQueryType();
		// Only text and raw SQL views qualify, and only while they have no output fields.
		return (type == CatalogElementType.RAWSQL_BUSINESS_VIEW || type == CatalogElementType.TEXT_BUSINESS_VIEW) && outputFields.isEmpty();
	}

	/**
	 * 主查询的表达式; 没有主查询时为空表达式
	 */
	public Expression getExpression() {
		AbstractQuery main = getMainQuery();
		if (main != null) {
			return main.getExpression();
		}
		// Created once, so callers receive the same object for as long as there is no main query.
		if (emptyExpression == null) {
			emptyExpression = new Expression("", id);
		}
		return emptyExpression;
	}

	/**
	 * 视图结果的表达式(主查询SQL, 列名为输出字段临时ID); 查询改变前同一对象
	 */
	public Expression getTableExpression() {
		// Delegates to getExpression, so this is the main query's cached expression.
		return getExpression();
	}

	public String getSqlString() {
		return getExpression().getExpressionText();
	}

	public SQLPart getSQLPart() {
		SQLPart inner = getTableExpression().getSQLPart();
		// For example, inner SQL select a from t becomes (select a from t) followed by this view's
		// temporary table ID, which acts as the table alias.
		SQLPart rtn = new SQLPart(SQLPartType.SQLTABLE, "(" + inner.getSqlStr() + ") " + SessionUUIDGenerator.buildTableTempID(id));
		// The inner expression's prepare and cleanup SQL are carried over to the wrapping part.
		rtn.setPrepareSqlStr(inner.getPrepareSqlStr());
		rtn.setCleanupSqlStr(inner.getCleanupSqlStr());
		return rtn;
	}

	@Override
	public String toString() {
		// Builds the full wrapped SQL on every call.
		return getSQLPart().getSqlStr();
	}

	/**
	 * 各查询中引用的SQL可视化查询所属的业务主题
	 */
	public ArrayList<String> getRefThemeIds() {
		LinkedHashSet<String> ids = new LinkedHashSet<String>();
		for (AbstractQuery q : queries.values()) {
			// Only SQL queries with a non-empty theme ID are included; the set removes duplicates
			// and keeps the order in which themes were first seen.
			if (q instanceof SQLQuery && ((SQLQuery) q).getThemeId() != null && ((SQLQuery) q).getThemeId().length() > 0) {
				ids.add(((SQLQuery) q).getThemeId());
			}
		}
		return new ArrayList<String>(ids);
	}

	// ---------------------------------------------------------------- output fields

	void queryChanged(AbstractQuery query) {
		syncOutputFields(query);
	}

	/**
	 * 主查询的选择字段改变后, 输出字段随之增减(SQL查询和原生SQL的输出字段由结果集探测决定)
	 */
	private void syncOutputFields(AbstractQuery main) {
		// Text and raw SQL main queries keep the output fields detected from the result set, so
		// select-list changes leave them alone; a null main still falls through and clears the
		// list.
		if (main instanceof TextQuery || main instanceof RawSqlQuery) {
			return;
		}
		// Every current output field is remembered by its referenced field ID before the rebuild,
		// so a field that is removed and added back gets its old output field and ID.
		for (BusinessViewOutputFieldBO out : outputFields) {
			if (out.getReferencedFieldId() != null) {
				earlierOutputFields.put(out.getReferencedFieldId(), out);
			}
		}
		List<BusinessViewOutputFieldBO> rtn = new ArrayList<BusinessViewOutputFieldBO>();
		if (main != null) {
			// One output field is created per select field, in select order.
			for (AbstractFieldBO f : main.getSelectFields()) {
				BusinessViewOutputFieldBO out = earlierOutputFields.get(f.getId());
				if (out == null) {
					// 过程视图的结果列按输出字段ID的最后一段取列名
					out = new BusinessViewOutputFieldBO(main instanceof ProcedureQuery ? BusinessViewOutputFieldBO.ID_PREFIX + "." + id + "." + f.getName() : newOutputFieldId(), id, f.getName());
				}
				// The reference is rebound even for a reused output field, so that it points at
				// the current select field object.
				out.setReferencedField(f);
				rtn.add(out);
			}
		}
		// The list object is replaced rather than edited, so a list fetched earlier keeps the old
		// fields.
		outputFields = rtn;
	}

	private String newOutputFieldId() {
		return BusinessViewOutputFieldBO.ID_PREFIX + "." + id + "." + UUIDGenerator.generate();
	}

	public List<BusinessViewOutputFieldBO> getOutputFieldList() {
		return outputFields;
	}

	public List<BusinessViewOutputFieldBO> getRawOutputFieldIdList() {
		// Returns the same live list as getOutputFieldList.
		return outputFields;
	}

	public BusinessViewOutputFieldBO getOutputFieldById(String fieldId) {
		for (BusinessViewOutputFieldBO f : outputFields) {
			if (f.getId().equals(fieldId)) {
				return f;
			}
		}
		return null;
	}

	/**
	 * 按结果集的列名重建SQL/原生SQL视图的输出字段: 保留同名字段, 新增新列, 去掉不再有的列. 没有列时返回false.
	 */
	public boolean setOutputFields(Set<String> fieldNames) {
		if (fieldNames == null || fieldNames.isEmpty()) {
			return false;
		}
		List<BusinessViewOutputFieldBO> rtn = new ArrayList<BusinessViewOutputFieldBO>();
		AbstractQuery main = getMainQuery();
		// For text queries the select list is rebuilt from the column names, with one TextFieldBO
		// per column.
		if (main instanceof TextQuery) {
			main.getSelectFields().clear();
		}
		for (String fieldName : fieldNames) {
			BusinessViewOutputFieldBO out = null;
			// Fields are matched by name and the loop does not stop early, so when several fields
			// share a name the last one wins.
			for (BusinessViewOutputFieldBO f : outputFields) {
				if (f.getName().equals(fieldName)) {
					out = f;
				}
			}
			if (out == null) {
				out = new BusinessViewOutputFieldBO(newOutputFieldId(), id, fieldName);
			}
			// A new TextFieldBO replaces the reference, even for output fields that are kept.
			TextFieldBO ref = new TextFieldBO(fieldName);
			out.setReferencedField(ref);
			if (main instanceof TextQuery) {
				main.getSelectFields().add(ref);
			}
			rtn.add(out);
		}
		outputFields = rtn;
		if (main != null) {
			// The select fields were changed directly above, so changed runs once here to drop the
			// cached expression; syncOutputFields returns early for text and raw SQL queries.
			main.changed();
		}
		return true;
	}

	/**
	 * 按输出字段的顺序设置数据类型
	 */
	public void setOutputFieldsType(List<ValueType> types) {
		// Types are paired with output fields by position, and the loop stops at the shorter list,
		// e.g. 3 types and 2 fields set 2 types.
		for (int i = 0; i < types.size() && i < outputFields.size(); i++) {
			outputFields.get(i).setDataType(types.get(i));
			AbstractFieldBO ref = outputFields.get(i).getReferencedField();
			if (ref instanceof TextFieldBO) {
				((TextFieldBO) ref).setDataType(types.get(i));
			}
		}
	}

	/**
	 * 检查输出字段: 引用字段已不存在或别名重复的字段; 没有问题时返回空串
	 */
	public String checkOutputFields() {
		StringBuilder buf = new StringBuilder();
		Set<String> aliases = new LinkedHashSet<String>();
		for (BusinessViewOutputFieldBO f : outputFields) {
			if (f.getReferencedField() == null) {
				buf.append("输出字段[").append(f.getName()).append("]引用的字段已不存在;");
			} else if (!aliases.add(String.valueOf(f.getAlias()))) {
				buf.append("输出字段别名[").append(f.getAlias()).append("]重复;");
			}
		}
		return buf.toString();
	}

	/**
	 * 输出字段对应的知识库实体(用于目录树和引用)
	 */
	public List<BusinessViewOutputField> getFields() {
		// Builds new, unsaved entities on every call; fillEntity later rewrites their IDs and
		// attaches the view.
		List<BusinessViewOutputField> rtn = new ArrayList<BusinessViewOutputField>();
		for (BusinessViewOutputFieldBO f : outputFields) {
			BusinessViewOutputField field = new BusinessViewOutputField();
			field.setId(f.getId());
			field.setName(f.getName());
			field.setAlias(f.getAlias());
			field.setDesc(f.getDesc());
			rtn.add(field);
		}
		return rtn;
	}

	// ---------------------------------------------------------------- calculated fields

	public BusinessViewCalcFieldBO getBusinessViewCalcField(String fieldId) {
		for (BusinessViewCalcFieldBO f : calcFields) {
			if (f.getId().equals(fieldId)) {
				return f;
			}
		}
		return null;
	}

	public List<BusinessViewCalcFieldBO> getBusinessViewCalcFields() {
		return calcFields;
	}

	public String createBusinessViewCalcField(String name, String alias, String desc, String expr, String format, String type, String takePartInGroup, boolean buildSql) {
		BusinessViewCalcFieldBO f = new BusinessViewCalcFieldBO(id, name);
		fillCalcField(f, name, alias, desc, expr, format, type, takePartInGroup, buildSql);
		calcFields.add(f);
		return f.getId();
	}

	public void updateBusinessViewCalcField(String fieldId, String name, String alias, String desc, String expr, String format, String type, String takePartInGroup, boolean buildSql) {
		BusinessViewCalcFieldBO f = getBusinessViewCalcField(fieldId);
		if (f != null) {
			fillCalcField(f, name, alias, desc, expr, format, type, takePartInGroup, buildSql);
			// Updating a calc field clears the main query's cached expression and resyncs the
			// output fields; creating or removing one does not.
			AbstractQuery main = getMainQuery();
			if (main != null) {
				main.changed();
			}
		}
	}

	private void fillCalcField(BusinessViewCalcFieldBO f, String name, String alias, String desc, String expr, String format, String type, String takePartInGroup, boolean buildSql) {
		f.setName(name);
		f.setAlias(alias);
		f.setDesc(desc);
		f.setExpressionText(expr);
		f.setDataFormat(format);
		// type must be a ValueType name, otherwise valueOf throws.
		f.setDataType(ValueType.valueOf(type));
		// Null or empty means AUTO.
		f.setIsInGroup(StringUtil.isNullOrEmpty(takePartInGroup) ? TakePartInGroup.AUTO : TakePartInGroup.valueOf(takePartInGroup));
		f.setBuildSql(buildSql);
	}

	public void removeBusinessViewCalcField(String fieldId) {
		// An unknown ID removes nothing.
		calcFields.remove(getBusinessViewCalcField(fieldId));
	}

	/**
	 * 各查询选择的知识库计算字段
	 */
	public List<CalcFieldBO> getCalcFields() {
		// Fields are collected from every query, so a field selected by two queries appears twice.
		List<CalcFieldBO> rtn = new ArrayList<CalcFieldBO>();
		for (AbstractQuery q : queries.values()) {
			for (AbstractFieldBO f : q.getSelectFields()) {
				if (f instanceof CalcFieldBO) {
					rtn.add((CalcFieldBO) f);
				}
			}
		}
		return rtn;
	}

	// ---------------------------------------------------------------- warnings

	public List<WarningBO> getWarnings() {
		return warnings;
	}

	public WarningBO getWarning(String warningId) {
		for (WarningBO w : warnings) {
			if (w.getId().equals(warningId)) {
				return w;
			}
		}
		return null;
	}

	public String createWarning(String name, String expr, String format) {
		int n = 0;
		for (WarningBO w : warnings) {
			// Warning IDs must be integer strings; the new ID is the maximum plus one, e.g. IDs 1
			// and 3 give 4, and an empty list gives 1.
			n = Math.max(n, Integer.parseInt(w.getId()));
		}
		WarningBO w = new WarningBO(String.valueOf(n + 1), id, name, expr, format);
		warnings.add(w);
		return w.getId();
	}

	public boolean removeWarning(String warningId) {
		return warnings.remove(getWarning(warningId));
	}

	public void updateWarning(String warningId, String name, String expr, String format) {
		WarningBO w = getWarning(warningId);
		if (w != null) {
			w.setName(name);
			w.setExpressionText(expr);
			w.setFormat(format);
		}
	}

	// ---------------------------------------------------------------- parameters

	/**
	 * 各查询、计算字段引用的参数ID
	 */
	public List<String> getParameterIDList() {
		LinkedHashSet<String> ids = new LinkedHashSet<String>();
		AbstractQuery main = getMainQuery();
		// The main query's parameters go first, so they lead the ordered set, and the set removes
		// duplicates.
		if (main != null) {
			ids.addAll(main.getParameterIDList());
		}
		for (AbstractQuery q : queries.values()) {
			if (q != main) {
				ids.addAll(q.getParameterIDList());
			}
		}
		for (BusinessViewCalcFieldBO f : calcFields) {
			ids.addAll(f.getParameterIDs());
		}
		return new ArrayList<String>(ids);
	}

	/**
	 * 输出参数: 每个引用的参数一个, ID为"OutputParameter.<视图ID>.<参数名>"; 预警中的参数按出现次数各一个
	 */
	public List<OutputParameter> getOutputParameters() {
		Map<String, OutputParameter> rtn = new LinkedHashMap<String, OutputParameter>();
		for (String paramId : getParameterIDList()) {
			// The output name is the part of the parameter ID after its last dot; two IDs with the
			// same last part share one output ID, and the later one replaces the earlier value
			// while keeping its position.
			addOutputParameter(rtn, OutputParameter.makeOutputParamID(id, paramId.substring(paramId.lastIndexOf('.') + 1)), paramId);
		}
		Map<String, Integer> counter = new HashMap<String, Integer>();
		for (WarningBO w : warnings) {
			for (String paramId : w.getExpression().getParameterIDs()) {
				// Each repeated use of a parameter across warnings gets its own name, e.g. three
				// uses of X.P give P, then P0, then P1.
				Integer n = counter.get(paramId);
				String paramName = paramId.substring(paramId.lastIndexOf('.') + 1);
				addOutputParameter(rtn, OutputParameter.makeWarningOutputParamID(id, n == null ? paramName : paramName + n), paramId);
				counter.put(paramId, n == null ? 0 : n + 1);
			}
		}
		// The cache is replaced on every call, so output parameters that are no longer referenced
		// drop out.
		outputParamCache = rtn;
		return new ArrayList<OutputParameter>(rtn.values());
	}

	private void addOutputParameter(Map<String, OutputParameter> map, String outputId, String paramId) {
		OutputParameter op = outputParamCache.get(outputId);
		// The cached object is reused while its children still include this parameter ID;
		// otherwise a new one is built and its saved XML settings are applied.
		if (op == null || !op.getChildren().contains(paramId)) {
			Parameter source = MetaDataRuntimeContext.getInstance().searchParameter(paramId);
			op = new OutputParameter(outputId, paramId, source);
			Element setting = outputParamSettings.get(outputId);
			if (setting != null) {
				op.loadSetting(setting);
			}
		}
		map.put(outputId, op);
	}

	public OutputParameter getOutputParameterById(String paramId) {
		// Every lookup rebuilds all output parameters.
		for (OutputParameter op : getOutputParameters()) {
			if (op.getId().equals(paramId)) {
				return op;
			}
		}
		return null;
	}

	/**
	 * 本视图的输出参数
	 */
	public Parameter searchParameter(String paramId) {
		// Only output parameter IDs resolve here; source parameter IDs return null.
		return getOutputParameterById(paramId);
	}

	// ---------------------------------------------------------------- Excel template

	public ExcelTemplate getExcel() {
		if (!excelLoaded) {
			excel = GaltaNorDAOFactory.getExcelTemplateDAO().load(id);
			excelLoaded = true;
		}
		return excel;
	}

	public InputStream getExcelTemplate() {
		ExcelTemplate et = getExcel();
		// Returns a new stream over the stored bytes on each call, or null when there is no
		// template or no bytes.
		return et == null || et.getExcelTemplate() == null ? null : new ByteArrayInputStream(et.getExcelTemplate());
	}

	/**
	 * 每次调用解析出新的定义对象; 没有模板定义时返回null
	 */
	public ExcelTemplateDefine getExcelTemplateDefine() {
		ExcelTemplate et = getExcel();
		// The definition bytes are decoded with the platform default charset.
		return et == null || et.getExcelDefine() == null ? null : new ExcelTemplateDefine(new String(et.getExcelDefine()));
	}

	/**
	 * 设置模板和定义, 随视图保存
	 */
	public void setExcelTemplateDefine(byte[] template, byte[] define) {
		// Changes only this object; the template reaches storage through saveAs or overwrite.
		if (getExcel() == null) {
			excel = new ExcelTemplate();
			excel.setId(id);
		}
		excel.setExcelTemplate(template);
		excel.setExcelDefine(define);
	}

	public boolean delExcelTemplate() {
		if (getExcel() == null) {
			return false;
		}
		// Clears only the in-memory template; the stored one is deleted by saveExcel the next time
		// the view is saved.
		excel = null;
		return true;
	}

	// ---------------------------------------------------------------- keep connection

	/**
	 * 保持连接: 在会话中以数据源ID保存一个连接, 供本会话后续的查询使用(如临时表)
	 */
	public void setKeepConnection(String clientId, boolean keep) {
		if (!keep) {
			closeKeepConnection();
			return;
		}
		HttpSession session = GaltaNorModule.getInstance().getStateModule().getSession();
		// The session attribute is keyed by the bare data source ID, so any view on the same data
		// source shares the connection, and an existing one is reused.
		if (session.getAttribute(dataSourceID) == null) {
			try {
				// Any failure to get a connection is raised as SQL_ERROR.
				session.setAttribute(dataSourceID, ConnectionPool.getInstance().getConnection(dataSourceID));
			} catch (Exception e) {
				throw new BOFException(GaltaNorErrorCode.SQL_ERROR, e);
			}
		}
		// Recorded even when another view put the connection there, so closing from this view
		// closes the shared one.
		keepConnectionDataSourceId = dataSourceID;
	}

	public void closeKeepConnection() {
		// Does nothing unless this object started keeping a connection.
		if (keepConnectionDataSourceId == null) {
			return;
		}
		HttpSession session = GaltaNorModule.getInstance().getStateModule().getSession();
		Object conn = session.getAttribute(keepConnectionDataSourceId);
		// The connection is removed from the session and the field is cleared before it is closed,
		// so a failed close only logs a warning.
		session.removeAttribute(keepConnectionDataSourceId);
		keepConnectionDataSourceId = null;
		if (conn instanceof Connection) {
			try {
				((Connection) conn).close();
			} catch (SQLException e) {
				log.warn(e.toString());
			}
		}
	}

	// ---------------------------------------------------------------- persistence

	/**
	 * 当前用户须对本视图有写权限才能删除或覆盖它
	 */
	public void assertDeletable() {
		GaltaNorModule.getInstance().getCatalogTreeModule().assertAccessible(id, PurviewType.WRITE);
	}

	/**
	 * 另存为新的业务视图并在目录树中创建节点
	 */
	public void saveAs(String parentId, String name, String alias, String desc) {
		this.name = name;
		this.alias = alias;
		this.desc = desc;
		BusinessView view = new BusinessView();
		// Saved under this object's own ID, so the ID replacement inside fillEntity changes
		// nothing.
		view.setId(id);
		fillEntity(view, id);
		GaltaNorDAOFactory.getBusinessViewDAO().save(view);
		saveExcel(id);
		// The catalog node type follows the type of the main query.
		GaltaNorCatalogTreeHelper.getInstance().createBusinessView(parentId, view, getQueryType());
	}

	/**
	 * 以本视图的内容覆盖目标视图(ID为目标ID)
	 */
	public void overwrite(String targetId) {
		BusinessView view = GaltaNorDAOFactory.getBusinessViewDAO().load(targetId);
		if (view == null) {
			throw new BOFException(GaltaNorErrorCode.BUSINESSVIEW_VIEW_DELETED).setDetail(targetId);
		}
		// When this view has no name, the target's name and alias are kept; the description is
		// always taken from this view.
		if (name == null) {
			name = view.getName();
			alias = view.getAlias();
		}
		fillEntity(view, targetId);
		GaltaNorDAOFactory.getBusinessViewDAO().update(view);
		saveExcel(targetId);
	}

	private void fillEntity(BusinessView view, String targetId) {
		view.setName(name);
		view.setAlias(alias);
		view.setDesc(desc);
		view.setDataSource(getDataSource());
		// A plain text replacement of this ID with the target ID across the whole XML, which also
		// renames query IDs such as Query.V.1 and any other value that contains the ID.
		view.setDefineXml(StringUtil.replace(XmlUtility.save(toXml()), id, targetId));
		List<BusinessViewOutputField> fields = getFields();
		for (BusinessViewOutputField f : fields) {
			// Output field IDs contain the view ID, so they are rewritten the same way.
			f.setId(StringUtil.replace(f.getId(), id, targetId));
			f.setView(view);
		}
		view.setFields(fields);
	}

	private void saveExcel(String targetId) {
		// The target's stored template is deleted when this view has none, updated when both
		// exist, and created otherwise.
		ExcelTemplate old = GaltaNorDAOFactory.getExcelTemplateDAO().load(targetId);
		if (getExcel() == null) {
			if (old != null) {
				GaltaNorDAOFactory.getExcelTemplateDAO().delete(old);
			}
			return;
		}
		ExcelTemplate et = old == null ? new ExcelTemplate() : old;
		et.setId(targetId);
		et.setExcelTemplate(excel.getExcelTemplate());
		et.setExcelDefine(excel.getExcelDefine());
		if (old == null) {
			GaltaNorDAOFactory.getExcelTemplateDAO().save(et);
		} else {
			GaltaNorDAOFactory.getExcelTemplateDAO().update(et);
		}
	}

	private Document toXml() {
		Document doc = XmlUtility.parse("<businessview/>");
		Element root = doc.getDocumentElement();
		root.setAttribute("id", id);
		// Written only when a data source ID is set.
		AbstractFieldBO.setAttr(root, "datasource-id", dataSourceID);
		root.setAttribute("type", getQueryType().name());
		root.setAttribute("enabled-cache", String.valueOf(enabledCache));
		root.setAttribute("query-counter", String.valueOf(queryCounter));
		Element el = append(root, "queries");
		// Queries are written in map order, and loadXml restores that order.
		for (AbstractQuery q : queries.values()) {
			el.appendChild(q.getXmlNode(doc));
		}
		el = append(root, "output-fields");
		for (BusinessViewOutputFieldBO f : outputFields) {
			el.appendChild(f.getXmlNode(doc));
		}
		el = append(root, "calc-fields");
		for (BusinessViewCalcFieldBO f : calcFields) {
			el.appendChild(f.getXmlNode(doc));
		}
		el = append(root, "output-params");
		// getOutputParameters also replaces the output parameter cache as a side effect.
		for (OutputParameter op : getOutputParameters()) {
			el.appendChild(op.getSettingXmlNode(doc));
		}
		el = append(root, "warnings");
		for (WarningBO w : warnings) {
			el.appendChild(w.getXmlNode(doc));
		}
		// Empty values are left out; loadXml reads them back as an empty client config, null multi
		// headers and a [] layout.
		AbstractQuery.addChildText(root, "client-config", clientConfig);
		AbstractQuery.addChildText(root, "multi-headers", multiHeaders);
		AbstractQuery.addChildText(root, "param-layout", paramLayout);
		return doc;
	}

	private static Element append(Element parent, String name) {
		Element el = parent.getOwnerDocument().createElement(name);
		parent.appendChild(el);
		return el;
	}

	private void loadXml(Element root) {
		// A missing attribute gives an empty string here, not null.
		dataSourceID = root.getAttribute("datasource-id");
		enabledCache = !"false".equals(root.getAttribute("enabled-cache"));
		String counter = root.getAttribute("query-counter");
		queryCounter = counter.length() == 0 ? 0 : Integer.parseInt(counter);
		for (Element el : AbstractQuery.children(root, "output-fields")) {
			// Output fields are built first; their references are bound to select fields after the
			// queries are loaded.
			outputFields.add(new BusinessViewOutputFieldBO(el, id));
		}
		// 计算字段先于查询载入, 查询的选择字段可引用本视图的计算字段
		for (Element el : AbstractQuery.children(root, "calc-fields")) {
			calcFields.add(new BusinessViewCalcFieldBO(el));
		}
		for (Element el : AbstractQuery.children(root, "queries")) {
			String qid = el.getAttribute("id");
			AbstractQuery q;
			// Any type other than the four listed, SQL included, becomes a SQLQuery; a name that
			// is not in QueryType throws.
			switch (QueryType.valueOf(el.getAttribute("type"))) {
			case TEXT:
				// Text and raw SQL queries start with empty SQL here, and loadFromXml reads the
				// rest.
				q = new TextQuery(this, qid, "");
				break;
			case RAWSQL:
				q = new RawSqlQuery(this, qid, "");
				break;
			case PROC:
				q = new ProcedureQuery(this, qid, el.getAttribute("procedure-id"));
				break;
			case JAVA:
				q = new JavaQuery(this, qid, el.getAttribute("define-id"));
				break;
			default:
				q = new SQLQuery(this, qid, null);
			}
			q.loadFromXml(el);
			// Queries are put directly, so the MAIN or SUB assignment in addQuery is bypassed and
			// the stored relation is kept.
			queries.put(qid, q);
		}
		AbstractQuery main = getMainQuery();
		if (main != null) {
			for (BusinessViewOutputFieldBO out : outputFields) {
				for (AbstractFieldBO f : main.getSelectFields()) {
					// Binds each output field to the main query's select field with the same ID;
					// output fields with no match are not bound here.
					if (f.getId().equals(out.getReferencedFieldId())) {
						out.setReferencedField(f);
					}
				}
			}
		}
		for (Element el : AbstractQuery.children(root, "output-params")) {
			// Only the raw elements are kept; output parameters are built on demand and pick up
			// these settings by ID.
			outputParamSettings.put(el.getAttribute("id"), el);
		}
		for (Element el : AbstractQuery.children(root, "warnings")) {
			warnings.add(new WarningBO(el, id));
		}
		clientConfig = AbstractQuery.childText(root, "client-config");
		// 没有多表头时为null，没有参数布局时为空数组：报表的HTML输出按此解析
		Element multi = XmlUtility.getChildElementByTagName(root, "multi-headers");
		multiHeaders = multi == null ? null : multi.getTextContent();
		Element layout = XmlUtility.getChildElementByTagName(root, "param-layout");
		// An empty param-layout element gives "", which getParamLayout still reports as [].
		paramLayout = layout == null ? "[]" : layout.getTextContent();
	}
}
