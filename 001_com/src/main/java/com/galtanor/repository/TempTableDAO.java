/*
 * Creates temporary tables and finds them by data source and schema. createTempTable first runs
 * the table's SQL on the data source. It then saves the temp table, then a basic table under the
 * same ID with fields copied from the source resource, then catalog nodes. getSchemaNode supplies
 * the parent node and executeSql does the JDBC work. A null schema and an empty one are treated
 * alike and stored as null.
 */
package com.galtanor.repository;

import java.sql.Connection;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import org.hibernate.criterion.Restrictions;

import bof.BOFException;
import bof.catalogtree.ICatalogElement;
import bof.catalogtree.ICatalogTreeModule;
import bof.connectionpool.ConnectionPool;
import bof.oltp.GaltaNorModule;
import bof.util.StringUtil;

import com.galtanor.GaltaNorErrorCode;
import com.galtanor.uniondata.DBField;
import com.galtanor.client.uniondata.UnionDataService;
import com.galtanor.util.CatalogElementType;

/**
 * 临时表的DAO。临时表在数据源的“临时表空间”下，同时是一张基本表（ID相同，形如TAB.TEMP.数据源.架构.表名）
 */
public class TempTableDAO extends BaseDAO<TempTable> {
	TempTableDAO() {
		super(TempTable.class);
	}

	@SuppressWarnings("unchecked")
	public List<TempTable> getTempTablesByDsAndSchema(String dsId, String schema) {
		// A null or empty schema matches rows whose schema is null, which is the form
		// createTempTable stores.
		return createCriteria().add(Restrictions.eq("dsId", dsId))
				.add(StringUtil.isNullOrEmpty(schema) ? Restrictions.isNull("schema") : Restrictions.eq("schema", schema)).list();
	}

	/**
	 * 在数据源上执行临时表的建表SQL，保存临时表及同ID的基本表（字段取自来源资源），并建立目录结点，返回临时表ID
	 */
	public String createTempTable(TempTable table) {
		DataSource ds = GaltaNorDAOFactory.getDataSourceDAO().load(table.getDsId());
		String schema = StringUtil.isNullOrEmpty(table.getSchema()) ? null : table.getSchema();
		// Example: a data source named sales, schema dbo and table t1 give TAB.TEMP.sales.dbo.t1;
		// with no schema, string concatenation puts null in that slot.
		String id = "TAB.TEMP." + ds.getName() + "." + schema + "." + table.getName();
		// The SQL runs before anything is saved, so a failing statement throws before any row or
		// node is written.
		executeSql(ds.getId(), table.getSql());
		table.setId(id);
		table.setSchema(schema);
		save(table);

		BasicTable basicTable = new BasicTable();
		basicTable.setId(id);
		basicTable.setName(table.getName());
		basicTable.setAlias(table.getAlias());
		basicTable.setDesc(table.getDesc());
		basicTable.setSchema(schema);
		basicTable.setDataSource(ds);
		List<BasicField> fields = new ArrayList<BasicField>();
		for (DBField dbField : UnionDataService.getInstance().getDBFields(table.getResId(), table.getResType().name())) {
			BasicField field = new BasicField();
			// Replaces the TAB prefix with FIELD and appends the column name:
			// TAB.TEMP.sales.dbo.t1 with column qty gives FIELD.TEMP.sales.dbo.t1.qty.
			field.setId("FIELD" + id.substring("TAB".length()) + "." + dbField.getName());
			field.setName(dbField.getName());
			field.setAlias(dbField.getAlias());
			field.setDataType(dbField.getDataType());
			field.setTable(basicTable);
			fields.add(field);
		}
		basicTable.setFields(fields);
		GaltaNorDAOFactory.getBasicTableDAO().save(basicTable);

		ICatalogTreeModule tree = GaltaNorModule.getInstance().getCatalogTreeModule();
		tree.createResourceNode(getSchemaNode(ds, schema), basicTable, CatalogElementType.BASETABLE.name());
		for (int i = 0; i < fields.size(); i++) {
			// Order values count down from 100: the first field gets 100, the third gets 98.
			tree.createResourceNode(id, fields.get(i), CatalogElementType.FIELD.name(), 100 - i);
		}
		return id;
	}

	/**
	 * 数据源“临时表空间”下架构结点的ID（SCHEMA.TEMP.数据源名.架构），临时表空间或架构结点没有时建立
	 */
	public String getSchemaNode(DataSource ds, String schema) {
		ICatalogTreeModule tree = GaltaNorModule.getInstance().getCatalogTreeModule();
		ICatalogElement space = tree.getChildElementByName(ds.getId(), "临时表空间");
		if (space == null) {
			space = tree.createFolder(ds.getId(), "临时表空间", "临时表空间", "", CatalogElementType.TEMPTABLEWORKSPACE.name(), false);
		}
		String schemaId = "SCHEMA.TEMP." + ds.getName() + "." + schema;
		if (tree.getCatalogElementById(schemaId) == null) {
			// A null schema gets the display name DEFAULT, while its ID keeps the null from the
			// concatenation, matching the table IDs built in createTempTable.
			String schemaName = schema == null ? "DEFAULT" : schema;
			tree.createCatalogElement(space.getId(), schemaId, schemaName, schemaName, "", 0, CatalogElementType.SCHEMA.name());
		}
		return schemaId;
	}

	private void executeSql(String dsId, String sql) {
		try {
			Connection conn = ConnectionPool.getInstance().getConnection(dsId);
			try {
				Statement st = conn.createStatement();
				try {
					st.execute(sql);
				} finally {
					st.close();
				}
				// Commits only when auto-commit is off; with auto-commit on, the JDBC driver has
				// already committed the statement.
				if (!conn.getAutoCommit()) {
					conn.commit();
				}
			} finally {
				conn.close();
			}
		} catch (Exception e) {
			// Any failure, including failing to get the connection, becomes a BOFException with
			// SQL_ERROR and the SQL as its detail.
			throw new BOFException(GaltaNorErrorCode.SQL_ERROR, e).setDetail(sql);
		}
	}
}
