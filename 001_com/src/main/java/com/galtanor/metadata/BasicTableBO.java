/*
 * Wraps a stored BasicTable as a table business object that renders itself as a FROM-clause entry:
 * schema, table name and a per-table temporary alias. Plain reads come straight from the entity,
 * and toString returns the same SQL text. Row-level permissions are looked up on each call by
 * table id and turned into an Expression. The Expression is either returned as is or rendered to
 * SQL text, and both forms are null when the table has no permission.
 */
package com.galtanor.metadata;

import bof.util.JSONFields;

import com.galtanor.expression.Expression;
import com.galtanor.repository.BasicField;
import com.galtanor.repository.BasicTable;
import com.galtanor.repository.GaltaNorDAOFactory;
import com.galtanor.repository.RowPermission;
import com.galtanor.util.SQLPartType;
import com.galtanor.util.SessionUUIDGenerator;
import com.galtanor.util.TableType;

import java.io.Serializable;
import java.util.List;

@JSONFields(fields={"id","schema","name","alias","desc"})
public class BasicTableBO implements AbstractTable, Serializable {
	
	private static final long serialVersionUID = 8370691720234612855L;
	
	private BasicTable table;
	
	
	@Override
	public String toString(){
		// Gives the FROM-clause text, so printing the BO runs getSQLPart and the temp-id lookup.
		return this.getSQLPart().getSqlStr();
	}
	
	public BasicTableBO(String ID){
		// Every getter reads the loaded entity, so the id must exist in the repository.
		table=GaltaNorDAOFactory.getBasicTableDAO().load(ID);
	}
	
	public BasicTableBO(BasicTable table){
		this.table=table;
	}
	
    public String getId() {
    	return table.getId();
    }

    public TableType getType() {
        return TableType.BASIC_TABLE;    
    }

    public String getSchema() {
    	return table.getSchema();
    }
    

    public String getName() {
    	return table.getName();
    }

    
    public String getAlias(){
    	return table.getAlias();
    }

    public String getDesc() {
    	return table.getDesc();
    }
    
    public List<BasicField> getFields(){
    	return table.getFields();
    }

    public SQLPart getSQLPart() {
		BasicTable table=this.table;
		String schema=table.getSchema();
		String tableName=table.getName();
		// Tables whose ids start with TABREF carry a qualified name, so everything up to the first
		// dot is dropped; for example, SALES.ORDERS becomes ORDERS. A name without a dot stays
		// whole, because indexOf gives -1 and substring(0) keeps the full string.
		if(table.getId().startsWith("TABREF")){
			tableName=tableName.substring(tableName.indexOf('.')+1);
		}
		
		StringBuffer sqlStr= new StringBuffer("");
		if( schema !=null && !"".equals(schema)){ //不存在schema的时候 将不使用schema
			sqlStr=sqlStr.append(schema).append(".");
		}
		// With schema DW, name ORDERS and temp id T, the result is "DW.ORDERS T". Without a schema
		// it is "ORDERS T".
		sqlStr=sqlStr.append(tableName)
			 .append(" ")
			 .append(SessionUUIDGenerator.buildTableTempID(getId()));
		SQLPart rtn=new SQLPart(SQLPartType.SQLTABLE, sqlStr.toString());
		return rtn;
	}
	
    /**
     * 获取行级权限的SQLPart
     * 
     * @return SQLPart
     */
    public SQLPart getRowPermissionSQLPart() {
    	RowPermission rowPermission=GaltaNorDAOFactory.getRowPermissionDAO().getByTableId(getId());
    	String rowPermissionSql =null ;
    	if(rowPermission!=null){
    		Expression  rowPermissionExp = new Expression(rowPermission.getExpression(),getBusinessViewId());
    		rowPermissionSql=rowPermissionExp.getSQLPart().getSqlStr();
    	}
        SQLPart rtn = null;
        // Returns null when there is no permission or when its expression renders to empty text.
        // Otherwise the SQL is passed on as raw SQLSTR text, not as a field.
        if ((rowPermissionSql != null) && (!"".equals(rowPermissionSql))) {
            rtn = new SQLPart(SQLPartType.SQLSTR, rowPermissionSql);
        }
        return rtn;
    }


	public Expression getRowPermissionExp() {
		RowPermission rowPermission=GaltaNorDAOFactory.getRowPermissionDAO().getByTableId(getId());
		Expression rtn=null;
		if(rowPermission!=null){
			 rtn=new Expression(rowPermission.getExpression(),getBusinessViewId());
		}
		return rtn;
	}

	// Returns null, so the row-permission expressions above are built without a business view id.
	public String getBusinessViewId() {
		return null;
	}

}
