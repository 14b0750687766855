/*
 * Reads repository metadata by id through DAO loads, creates and edits filters together with their
 * catalog tree nodes, and selects transform rules by data source. It also reads a physical table's
 * row count and one page of its rows over a pooled JDBC connection. Table reads resolve the table
 * record first, then build SQL from its schema, name and catalog field list, and map each column
 * into a typed CellData. Failures in the SQL work are rethrown as BOFException with SQL_ERROR,
 * while an unknown table id gives TABLE_NOT_EXIST.
 */
package com.galtanor.basicdata;

import bof.BOFException;
import bof.connectionpool.ConnectionPool;
import bof.oltp.GaltaNorModule;
import bof.util.DbUtil;
import bof.util.StringUtil;
import bof.util.UUIDGenerator;
import bof.util.ValueType;

import com.galtanor.GaltaNorErrorCode;
import com.galtanor.util.CatalogElementType;
import com.galtanor.querydata.CellData;
import com.galtanor.querydata.GridData;
import com.galtanor.repository.BasicField;
import com.galtanor.repository.BasicProcedure;
import com.galtanor.repository.BasicProcedureField;
import com.galtanor.repository.BasicTable;
import com.galtanor.repository.BusinessAttribute;
import com.galtanor.repository.BusinessObject;
import com.galtanor.repository.BusinessTheme;
import com.galtanor.repository.CalcField;
import com.galtanor.repository.Filter;
import com.galtanor.repository.GaltaNorDAOFactory;
import com.galtanor.repository.JumpRule;
import com.galtanor.repository.Parameter;
import com.galtanor.repository.TableLinkView;
import com.galtanor.repository.TempTable;
import com.galtanor.repository.TransformRule;
import com.galtanor.repository.URLLink;
import com.galtanor.repository.UserProperty;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

/**
 * 元数据服务: 按ID取知识库中的各种元数据(不存在时为null), 过滤器的创建与修改, 转换规则列表, 基础表的数据
 */
public class MetaDataServiceImpl {
	/**
	 * A single shared instance; the constructor is private.
	 */
	private static final MetaDataServiceImpl instance = new MetaDataServiceImpl();

	private MetaDataServiceImpl() {
	}

	public static MetaDataServiceImpl getInstance() {
		return instance;
	}

	/**
	 * Each getter from here down passes straight through to its DAO's load.
	 */
	public JumpRule getJumpRule(String id) {
		return GaltaNorDAOFactory.getJumpRuleDAO().load(id);
	}

	public BasicTable getTable(String id) {
		return GaltaNorDAOFactory.getBasicTableDAO().load(id);
	}

	public TempTable getTempTable(String id) {
		return GaltaNorDAOFactory.getTempTableDAO().load(id);
	}

	public BasicField getField(String id) {
		return GaltaNorDAOFactory.getBasicFieldDAO().load(id);
	}

	public BasicProcedure getProcedure(String id) {
		return GaltaNorDAOFactory.getBasicProcedureDAO().load(id);
	}

	public BasicProcedureField getProcedureField(String id) {
		return GaltaNorDAOFactory.getBasicProcedureFieldDAO().load(id);
	}

	public URLLink getURLLink(String id) {
		return GaltaNorDAOFactory.getUrlLinkDAO().load(id);
	}

	public CalcField getCalcField(String id) {
		return GaltaNorDAOFactory.getCalcFieldDAO().load(id);
	}

	public Filter getFilterById(String id) {
		return GaltaNorDAOFactory.getFilterDAO().load(id);
	}

	public TableLinkView getTableLinkView(String id) {
		return GaltaNorDAOFactory.getTableLinkViewDAO().load(id);
	}

	public BusinessTheme getBusinessTheme(String id) {
		return GaltaNorDAOFactory.getBusinessThemeDAO().load(id);
	}

	public BusinessObject getBusinessObject(String id) {
		return GaltaNorDAOFactory.getBusinessObjectDAO().load(id);
	}

	public BusinessAttribute getBusinessAttribute(String id) {
		return GaltaNorDAOFactory.getBusinessAttributeDAO().load(id);
	}

	public UserProperty getUserProperty(String id) {
		return GaltaNorDAOFactory.getUserPropertyDAO().load(id);
	}

	public Parameter getParameter(String id) {
		return GaltaNorDAOFactory.getParameterDAO().load(id);
	}

	public TransformRule getTransformRule(String id) {
		return GaltaNorDAOFactory.getTransformRuleDAO().load(id);
	}

	/**
	 * 保存新过滤器(数据源为dsId, themeId不为空时属于该业务主题)并在目录树parentId下建立节点
	 */
	public Filter createFilter(String parentId, String dsId, String themeId, Filter filter) {
		// Any id on the incoming filter is replaced, and the returned object carries the newly
		// generated id.
		filter.setId("FILTER." + UUIDGenerator.generate());
		filter.setDataSourceId(dsId);
		// An empty theme id is stored as null, so the filter belongs to no theme.
		filter.setThemeId(StringUtil.isNullOrEmpty(themeId) ? null : themeId);
		// Saved before the tree node is created, so the node refers to a stored filter.
		GaltaNorDAOFactory.getFilterDAO().save(filter);
		GaltaNorModule.getInstance().getCatalogTreeModule().createResourceNode(parentId, filter, CatalogElementType.FILTER.name());
		return filter;
	}

	/**
	 * 修改已有过滤器的别名、描述和表达式
	 */
	public void updateFilter(Filter filter) {
		// Works on the stored copy, so fields other than alias, description and expression, such
		// as data source and theme, keep their stored values.
		Filter stored = getFilterById(filter.getId());
		if (stored == null) {
			throw new BOFException(GaltaNorErrorCode.META_FILTER_NOT_EXIST).setDetail(filter.getId());
		}
		stored.setAlias(filter.getAlias());
		stored.setDesc(filter.getDesc());
		stored.setExpression(filter.getExpression());
		GaltaNorDAOFactory.getFilterDAO().update(stored);
		// The tree element is updated too, so the catalog shows the new alias and description.
		GaltaNorModule.getInstance().getCatalogTreeModule().updateCatalogElement(stored.getId(), stored.getAlias(), stored.getDesc());
	}

	@SuppressWarnings("unchecked")
	public List<TransformRule> getAllTransformRules() {
		return GaltaNorDAOFactory.getTransformRuleDAO().findAll();
	}

	public List<TransformRule> getAllTransformRulesByDataSourceId(String dsId) {
		List<TransformRule> rtn = new ArrayList<TransformRule>();
		for (TransformRule rule : getAllTransformRules()) {
			// Rules without a data source are skipped; dsId must not be null once any rule has
			// one.
			if (rule.getDataSource() != null && dsId.equals(rule.getDataSource().getId())) {
				rtn.add(rule);
			}
		}
		return rtn;
	}

	private static String tableName(BasicTable table) {
		// Schema-qualified when a schema is set: schema dbo with name orders gives dbo.orders, and
		// an empty schema gives orders.
		return StringUtil.isNullOrEmpty(table.getSchema()) ? table.getName() : table.getSchema() + "." + table.getName();
	}

	private BasicTable loadTable(String tableId) {
		BasicTable table = getTable(tableId);
		if (table == null) {
			// Thrown outside the callers' try blocks, so it reaches the caller as TABLE_NOT_EXIST
			// rather than being wrapped as SQL_ERROR.
			throw new BOFException(GaltaNorErrorCode.TABLE_NOT_EXIST).setDetail(tableId);
		}
		return table;
	}

	public int getTableRowCount(String tableId) {
		BasicTable table = loadTable(tableId);
		Connection conn = null;
		Statement stat = null;
		try {
			conn = ConnectionPool.getInstance().getConnection(table.getDataSource().getId());
			stat = conn.createStatement();
			ResultSet rs = stat.executeQuery("select count(*) from " + tableName(table));
			// An empty result gives 0.
			return rs.next() ? rs.getInt(1) : 0;
		} catch (Exception e) {
			throw new BOFException(GaltaNorErrorCode.SQL_ERROR, e);
		} finally {
			// The statement and connection are closed on every path, and under JDBC closing the
			// statement also closes its result set.
			DbUtil.closeDBObject(null, stat, conn);
		}
	}

	/**
	 * 物理表第pageIndex页(从0开始)的数据, 列按目录中字段的顺序
	 */
	public GridData getTableDataByPage(String tableId, int pageIndex, int rowsPerPage) {
		BasicTable table = loadTable(tableId);
		List<BasicField> fields = table.getFields();
		StringBuilder sql = new StringBuilder("select ");
		// Columns follow the catalog field order, which the header list and the per-row loop rely
		// on to line up.
		for (int i = 0; i < fields.size(); i++) {
			sql.append(i > 0 ? ", " : "").append(fields.get(i).getName());
		}
		sql.append(" from ").append(tableName(table));
		GridData rtn = new GridData();
		List<String> headers = new ArrayList<String>();
		for (BasicField field : fields) {
			headers.add(field.getAlias());
		}
		rtn.setStringHeaders(headers);
		Connection conn = null;
		Statement stat = null;
		try {
			conn = ConnectionPool.getInstance().getConnection(table.getDataSource().getId());
			stat = conn.createStatement();
			ResultSet rs = stat.executeQuery(sql.toString());
			// Rows are skipped on the cursor rather than in SQL, and the product is taken as a
			// long so that large pages cannot overflow int. With pageIndex 2 and 50 rows per page,
			// 100 rows are skipped and rows 101 to 150 are returned.
			long skip = (long) pageIndex * rowsPerPage;
			for (long i = 0; i < skip && rs.next(); i++) {
			}
			// A short last page gives fewer rows, and a page past the end gives none.
			for (int row = 0; row < rowsPerPage && rs.next(); row++) {
				List<CellData> cells = new ArrayList<CellData>();
				for (int i = 0; i < fields.size(); i++) {
					// JDBC columns are 1-based, hence i + 1.
					cells.add(toCell(rs, i + 1, fields.get(i).getDataType()));
				}
				rtn.getData().add(cells);
			}
		} catch (Exception e) {
			throw new BOFException(GaltaNorErrorCode.SQL_ERROR, e);
		} finally {
			DbUtil.closeDBObject(null, stat, conn);
		}
		return rtn;
	}

	private static CellData toCell(ResultSet rs, int col, ValueType type) throws SQLException {
		CellData cell = new CellData();
		cell.setType(type);
		Object value = rs.getObject(col);
		// Null is checked on the generic object first, because getInt and getDouble return 0 for
		// SQL NULL.
		if (value == null) {
			cell.setNull(true);
			cell.setDisplayValue("");
			return cell;
		}
		switch (type) {
		case INTEGER:
			cell.setIntValue(rs.getInt(col));
			break;
		case DOUBLE:
			cell.setDoubleValue(rs.getDouble(col));
			break;
		case DATE:
		case TIME:
		case DATETIME:
			// All three temporal types are read as a timestamp, and the type is passed along with
			// the value.
			cell.setDateValue(type, rs.getTimestamp(col));
			break;
		default:
			cell.setStringValue(value.toString());
		}
		// The display text is the toString of the raw driver value, whichever typed field was set.
		cell.setDisplayValue(value.toString());
		return cell;
	}
}
