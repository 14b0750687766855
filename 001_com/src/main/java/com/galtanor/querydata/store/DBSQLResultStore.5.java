package com.galtanor.querydata.store;

import bof.BOFException;
import bof.repository.UpgradeHelper;
import bof.util.DBType;
import bof.util.ValueType;

import com.galtanor.GaltaNorErrorCode;
import com.galtanor.expression.Expression;
import com.galtanor.expression.IExpressionItem;
import com.galtanor.metadata.AbstractFieldBO;
import com.galtanor.metadata.BusinessViewCalcFieldBO;
import com.galtanor.metadata.BusinessViewOutputFieldBO;
import com.galtanor.metadata.DataFormatBO;
import com.galtanor.metadata.IJavaQueryData;
import com.galtanor.metadata.JavaQuery;
import com.galtanor.metadata.JavaQueryFieldBO;
import com.galtanor.metadata.JavaQueryOutputField;
import com.galtanor.querydata.CellData;
import com.galtanor.querydata.GridData;
import com.galtanor.report.OrderBy;
import com.galtanor.report.OrderByType;
import com.galtanor.report.ReportField;
import com.galtanor.util.AggregateMethod;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

public class DBSQLResultStore extends SQLResultStore {

	private static final Logger log = Logger.getLogger(DBSQLResultStore.class);

	/**
	 * 重新计算表格查询结果
	 * @param gridData 原始表格查询结果
	 * @param javaQuery 定义javaQuery
	 * @param javaQueryData 解析后的javaQuery数据
	 * @param from 重新计算范围
	 * @param count 重新计算范围
	 */
	private void recalculateGridData(GridData gridData,
			JavaQuery javaQuery,
			IJavaQueryData javaQueryData, int from, int count) {

		// Loads the grid rows into a scratch table "datas" on the current connection. It then
		// re-queries that table with the report's aggregates, filter, sort and paging, and
		// replaces the grid's rows with the result.
		Connection conn = this.getCurrentConnection();
		StringBuilder sql = new StringBuilder();
		StringBuilder insertSql = new StringBuilder();

		sql.append("create table datas(");
		insertSql.append("insert into datas(");
		Map<String, String> fieldToColName = new HashMap<String, String>();

		for(int i=0;i<javaQueryData.getOutputFields().size();i++) {

			JavaQueryOutputField field = javaQueryData.getOutputFields().get(i);
			String colName = field.getName();
			// Keeps only ASCII letters and digits and prefixes the field index, so names stay
			// distinct after stripping. For example, "order-id" at index 0 becomes J0_orderid, and
			// a name of only non-ASCII characters at index 2 becomes J2_.
			colName = "J" + i + '_' + colName.replaceAll("[^a-zA-Z0-9]", "");

			fieldToColName.put(field.getName(), colName);

			sql.append(colName).append(' ');
			sql.append(UpgradeHelper.getColumnTypeSQL(DBType.HSQL,
					field.getDataType()));

			sql.append(',');

			insertSql.append(colName).append(',');
		}
		sql.setLength(sql.length()-1);
		sql.append(')');

		insertSql.setLength(insertSql.length()-1);
		insertSql.append(") values(");
		for(int i=0;i<javaQueryData.getOutputFields().size();i++) {
			insertSql.append("?,");
		}
		insertSql.setLength(insertSql.length()-1);
		insertSql.append(')');

		String sqlText = sql.toString();

		try {

			// Drop first so that a table left on this connection by an earlier run cannot make the
			// create fail or keep old columns.
			PreparedStatement prep = conn.prepareStatement("DROP TABLE IF EXISTS datas");
			prep.executeUpdate();
			prep.close();

			prep = conn.prepareStatement(sqlText);
			prep.executeUpdate();
			prep.close();

			prep = conn.prepareStatement(insertSql.toString());
			List<List<CellData>> datas = gridData.getData();
			for(List<CellData> row : datas) {
				// JDBC parameters are 1-based, and cell i is bound to output field i, so row cells
				// must follow the output field order.
				for(int i=0;i<row.size();i++) {

					CellData c = row.get(i);

					switch(c.getType()) {

						case INTEGER: {
							prep.setInt(i+1, c.getIntValue());
							break;
						}

						case DOUBLE: {
							prep.setDouble(i+1, c.getDoubleValue());
							break;
						}

						case STRING: {
							prep.setString(i+1, c.getStringValue());
							break;
						}

						case DATE: {
							prep.setDate(i+1, new java.sql.Date(
									c.getDateValue().getTime()));
							break;
						}

						case TIME: {
							prep.setTime(i+1, new java.sql.Time(
									c.getDateValue().getTime()));
							break;
						}
						case DATETIME: {
							prep.setTimestamp(i+1, new java.sql.Timestamp(
									c.getDateValue().getTime()));
							break;
						}

						default: {
							break;
						}
					}
				}

				prep.executeUpdate();
			}
			prep.close();



			Map<String, AggregateMethod> aggregate = new LinkedHashMap<String, AggregateMethod>();

			// Starts as every query output field; the loop below removes those shown in the
			// report, leaving the hidden ones.
			Set<String> fields = new HashSet<String>();

			for(JavaQueryOutputField f : javaQueryData.getOutputFields()) {
				fields.add(f.getName());
			}


			for(ReportField field : this.viewState.getOutputFields()) {

				BusinessViewOutputFieldBO bvField = (BusinessViewOutputFieldBO)
						field.getBusinessViewField();
				if(bvField==null) {
					continue;
				}

				AbstractFieldBO refField = bvField.getReferencedField();

				fields.remove(refField.getName());

				if(field.getAggregateMethod() != AggregateMethod.NULL) {
					aggregate.put(refField.getName(), field.getAggregateMethod());
				}
			}

			// Once anything is aggregated, hidden fields are counted rather than grouped, so they
			// never split the report's groups.
			if(aggregate.size()>0) {
				for(String f : fields) {
					aggregate.put(f, AggregateMethod.COUNT);
				}
			}

			StringBuilder querySql = new StringBuilder("select");
			// HSQLDB paging form: skips `from` rows and returns `count` rows. For example, from=20
			// and count=10 gives "select limit 20 10 ".
			querySql.append(" limit ").append(from).append(' ')
					.append(count).append(' ');

			boolean hasAggregate = (aggregate!=null && aggregate.size()!=0);

			if(hasAggregate) {

				for(ReportField field : viewState.getOutputFields()) {
					BusinessViewOutputFieldBO bvField = (BusinessViewOutputFieldBO)
							field.getBusinessViewField();
					if(bvField==null) {
						continue;
					}

					AbstractFieldBO refField = bvField.getReferencedField();

					// Under aggregation, a calculated field is registered on the query data rather
					// than written into the select list.
					if(refField instanceof BusinessViewCalcFieldBO) {
						BusinessViewCalcFieldBO calcField = (BusinessViewCalcFieldBO)refField;
						Expression exp = calcField.getExpression();

						((IJavaQueryData.ICalculateFieldSupport)javaQueryData).addCalcField(
								refField.getName(), exp);

						continue;
					}

					JavaQueryOutputField f = (JavaQueryOutputField)((JavaQueryFieldBO)refField)
							.getField();

					// A field without an aggregate is selected as-is and also appears in the group
					// by below.
					AggregateMethod m = aggregate.get(f.getName());
					if(m==null) {
						querySql.append(fieldToColName.get(f.getName())).append(',');
						continue;
					}

					// DISTINCT_COUNT is written as COUNT(distinct col); any other method uses its
					// enum name as the SQL function, e.g. SUM(J1_amount).
					if(m==AggregateMethod.DISTINCT_COUNT) {
						querySql.append(AggregateMethod.COUNT.name()).append("(distinct ")
								.append(fieldToColName.get(f.getName()))
								.append("),");
					} else {
						querySql.append(m.name()).append('(')
								.append(fieldToColName.get(f.getName()))
								.append("),");

					}
				}
				querySql.setLength(querySql.length()-1);

				querySql.append(" from datas");

				/* where */
				if(javaQuery.getTheWhere()!=null
						&& javaQuery.getTheWhere().getExpressionItems().size()>0) {
					querySql.append(" where ");
					querySql.append('(');
					// Items are concatenated with no separator added: field items become column
					// names and the rest use their own SQL text, so that text must carry its own
					// spacing.
					for (IExpressionItem i : javaQuery.getTheWhere().getExpressionItems()) {

						if (i instanceof JavaQueryFieldBO) {
							querySql.append(fieldToColName.get(((JavaQueryFieldBO) i).getName()));
						} else {
							querySql.append(i.getSQLPart().getSqlStr());
						}

					}
					querySql.append(") ");
				}

				/* group by */
				querySql.append(" group by ");
				// Groups on every output field that has no aggregate, including fields not shown
				// in the report.
				for(JavaQueryOutputField f : javaQueryData.getOutputFields()) {
					if(!aggregate.containsKey(f.getName())) {
						querySql.append(fieldToColName.get(f.getName())).append(',');
					}
				}

				querySql.setLength(querySql.length()-1);

			} else {

				for(ReportField field : viewState.getOutputFields()) {
					BusinessViewOutputFieldBO bvField = (BusinessViewOutputFieldBO)
							field.getBusinessViewField();
					if(bvField==null) {
						continue;
					}

					AbstractFieldBO refField = bvField.getReferencedField();

					if(refField instanceof BusinessViewCalcFieldBO) {
						BusinessViewCalcFieldBO calcField = (BusinessViewCalcFieldBO)refField;
						Expression exp = calcField.getExpression();
						// Without aggregation, a calculated field is expanded inline from its
						// expression items, with fields mapped to column names.
						for(IExpressionItem item : exp.getExpressionItems()) {
							if(item instanceof JavaQueryFieldBO) {
								JavaQueryFieldBO fitem = (JavaQueryFieldBO)item;
								querySql.append(fieldToColName.get(fitem.getName()));
							} else {
								querySql.append(item.getSQLPart().getSqlStr());
							}
						}
						querySql.append(',');
						continue;
					}

					JavaQueryOutputField f = (JavaQueryOutputField)((JavaQueryFieldBO)refField)
							.getField();

					querySql.append(fieldToColName.get(f.getName())).append(',');
				}
				querySql.setLength(querySql.length()-1);

				querySql.append(" from datas");

				/* where */
				if(javaQuery.getTheWhere()!=null
						&& javaQuery.getTheWhere().getExpressionItems().size()>0) {
					querySql.append(" where ");
					querySql.append('(');
					for (IExpressionItem i : javaQuery.getTheWhere().getExpressionItems()) {

						if (i instanceof JavaQueryFieldBO) {
							querySql.append(fieldToColName.get(((JavaQueryFieldBO) i).getName()));
						} else {
							querySql.append(i.getSQLPart().getSqlStr());
						}

					}
					querySql.append(") ");
				}

			}

			Map<String, OrderByType> orderBys = new LinkedHashMap<String, OrderByType>();

			/* order by */
			for(OrderBy orderBy : viewState.getOrderBys()) {

				// Each sort is matched to a report field by business-view field id, and only the
				// first match is used. Repeating a field keeps its first position but takes the
				// last direction.
				for(ReportField field : viewState.getOutputFields()) {
					BusinessViewOutputFieldBO bvField = (BusinessViewOutputFieldBO)
							field.getBusinessViewField();
					if(bvField==null || !bvField.getId().equals(orderBy.getFieldId())) {
						continue;
					}

					AbstractFieldBO refField = bvField.getReferencedField();
					orderBys.put(refField.getName(), orderBy.getOrderByType());
					break;
				}
			}

			if(orderBys!=null && orderBys.size()!=0) {
				querySql.append(" order by ");

				for(Map.Entry<String, OrderByType> entry : orderBys.entrySet()) {
					String f = entry.getKey();
					String sqlPart = fieldToColName.get(f);

					// When aggregating, the sort key repeats the same aggregate expression used in
					// the select list.
					if(hasAggregate) {
						for(JavaQueryOutputField field : javaQueryData.getOutputFields()) {
							if(field.getName().equals(f)) {
								AggregateMethod m = aggregate.get(f);
								if(m!=null) {
									if(m==AggregateMethod.DISTINCT_COUNT) {
										sqlPart = AggregateMethod.COUNT.name() +
												"(distinct " + sqlPart + ')';
									} else {
										sqlPart = m.name() + '(' + sqlPart + ')';
									}
								}
							}
						}
					}

					OrderByType o = entry.getValue();


					// Any direction other than ASC sorts descending.
					if(o==OrderByType.ASC) {
						querySql.append(sqlPart).append(',');
					} else {
						querySql.append(sqlPart).append(" desc").append(',');
					}
				}

				querySql.setLength(querySql.length()-1);
			}

			sqlText = querySql.toString();

			log.debug("Rebuild:" + sqlText);

			prep = conn.prepareStatement(sqlText);
			ResultSet rs = prep.executeQuery();

			datas = new ArrayList<List<CellData>>();

			ValueType[] dataTypes = new ValueType[viewState.getOutputFields().size()];
			DataFormatBO format = new DataFormatBO();
			String[] formats = new String[dataTypes.length];

			List<ReportField> reportFields = viewState.getOutputFields();
			// Result columns are read by report field position, with column i+1 for field i, using
			// the report field's type and format.
			for(int i=0;i<dataTypes.length;i++) {
				dataTypes[i] = reportFields.get(i).getDataType();
				formats[i] = reportFields.get(i).getDataFormat();
			}

			while(rs.next()) {
				List<CellData> row = new ArrayList<CellData>();
				datas.add(row);

				for(int i=0;i<viewState.getOutputFields().size();i++) {
					ReportField field = viewState.getOutputFields().get(i);

					CellData c = new CellData();

					switch (field.getDataType()) {
						default:
							break;
						case DATETIME:
							c.setDateValue(ValueType.DATETIME, new java.util.Date(
									rs.getTimestamp(i + 1).getTime()));
							c.setDisplayValue(format.formatTimestamp(c.getDateValue(),
									formats[i]));
							break;
						case DATE:
							c.setDateValue(ValueType.DATE, new java.util.Date(rs.getDate(
									i + 1).getTime()));
							c.setDisplayValue(format.formatDate(c.getDateValue(), formats[i]));
							break;
						case INTEGER:
							c.setIntValue(rs.getInt(i + 1));
							c.setDisplayValue(format.formatInteger(c.getIntValue(), formats[i]));
							break;
						case STRING:
							c.setStringValue(rs.getString(i + 1));
							c.setDisplayValue(format.formatString(c.getStringValue(), formats[i]));
							break;
						case TIME:
							c.setDateValue(ValueType.TIME, new java.util.Date(rs.getTime(
									i + 1).getTime()));
							c.setDisplayValue(format.formatTime(c.getDateValue(), formats[i]));
							break;
						case DOUBLE:
							c.setDoubleValue(rs.getDouble(i + 1));
							c.setDisplayValue(format.formatDouble(c.getDoubleValue(), formats[i]));
							break;
					}

					// wasNull refers to the last column read, so it must follow the getter for
					// column i+1.
					if(rs.wasNull()) {
						c.setNull(true);
					}

					row.add(c);
				}
			}

			rs.close();
			prep.close();

			gridData.setData(datas);


		} catch(SQLException se) {
			// SQL failures from any step are rethrown as a BOFException with the cause attached.
			throw new BOFException(GaltaNorErrorCode.JAVA_QUERY_DEFINE_CLASS_ERROR, se);
		}
	}


}
