/*
 * Resolves a template formula into text for an export, based on the current user and the report
 * set through setCurrentReport. execute trims and lower-cases the formula and tests it against a
 * fixed series of keyword prefixes, taking the first that matches. User keywords read the
 * logged-in user and their departments. Report keywords and getparamvalue read the report field,
 * so setCurrentReport must run before them. A formula that matches no prefix is returned in its
 * trimmed, lower-cased form.
 */
package com.galtanor.export;

import bof.BOFException;
import bof.oltp.GaltaNorModule;
import bof.param.IParameter;
import bof.user.IDepartment;
import bof.user.IUser;
import bof.util.StringUtil;

import com.galtanor.GaltaNorErrorCode;
import com.galtanor.expression.function.GetUserProperty;
import com.galtanor.report.ReportParameterBO;
import com.galtanor.report.SimpleReportBO;

import java.lang.reflect.InvocationTargetException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;

public class TemplateFunction {
	SimpleReportBO report;
	
	public void setCurrentReport(SimpleReportBO report) {
		this.report = report;
	}
	/**
	 * Matching is by prefix on the lower-cased text, so any trailing text after a keyword is
	 * ignored.
	 */
	public String execute(String oldFormula) {
		IUser u = GaltaNorModule.getInstance().getStateModule().getCurrentUser();
		String formula = oldFormula.trim().toLowerCase();
		if (formula.startsWith("currentuserid")) {
			return u.getId();
		}
		if (formula.startsWith("currentuseralias")) {
			return u.getAlias();
		}
		if (formula.startsWith("currentusername")) {
			return u.getName();
		}
		// Falls back from alias to name, then to a fixed default title when both are null or
		// empty.
		if (formula.startsWith("currentreportname")) {
			String reportName = report.getAlias();
			if (!StringUtil.isNullOrEmpty(reportName)) return reportName; 
			
			reportName = report.getName();
			if (!StringUtil.isNullOrEmpty(reportName)) return reportName;
			return "新报表";
		}
		if (formula.startsWith("currentusergroupname")) {
			// Only the first department in the returned list is used.
			List<? extends IDepartment> groups = GaltaNorModule.getInstance().getUserManagerModule().getAllDepartmentsOfUser(u.getId());	

			if (groups!=null && groups.size() >= 1) {
				return groups.get(0).getName();
			}
			return null;
		}
		if (formula.startsWith("getuserproperty")) { //获取用户属性
			// The positions are found in the lower-cased copy but cut from the trimmed original,
			// so the property name keeps its case.
			int start = formula.indexOf("(");
			int end = formula.indexOf(")");
			// 参数名两侧带引号，截取时跳过
			String propName = oldFormula.trim().substring(start+1+1, end-1);
			GetUserProperty fn = new GetUserProperty();
			fn.setPropName(propName);
			try {
				fn.execute();
				return fn.getResult().getSqlStr();
			}catch (Exception ex) {
				return null;
			}
		}
		if (formula.startsWith("currentuserdepartments")) {
			List<? extends IDepartment> departmentList = GaltaNorModule.getInstance().getUserManagerModule().getDepartmentsOfUser(u.getId());
			String ids = "";
			for (int i=0; i<departmentList.size(); i++) {
				// Joins the ids with commas and no spaces, for example three departments become
				// a,b,c.
				ids = (ids == "" ? departmentList.get(i).getId() : ids + "," + departmentList.get(i).getId());
			}
			return ids;
		}
		if (formula.startsWith("currentuserdefaultdepartmentid")) {
			IDepartment department = GaltaNorModule.getInstance().getUserManagerModule().getDefaultDepartment(u.getId());
			if (department != null) {
				return department.getId();
			}
			return null;
		}
		if (formula.startsWith("currentuserdefaultdepartmentname")) {
			IDepartment department = GaltaNorModule.getInstance().getUserManagerModule().getDefaultDepartment(u.getId());
			if (department != null) {
				return department.getName();
			}
			return null;
		}
		if (formula.startsWith("currentuserdefaultdepartmentalias")) {
			IDepartment department = GaltaNorModule.getInstance().getUserManagerModule().getDefaultDepartment(u.getId());
			if (department != null) {
				return department.getAlias();
			}
			return null;
		}
		
		if (formula.startsWith("currenttime")) {//当前时间
			// Month and day are not zero-padded, and the pattern keeps a trailing space after the
			// seconds.
			return new SimpleDateFormat("yyyy-M-d HH:mm:ss ").format(Calendar.getInstance().getTime());
		}
		
		if (formula.startsWith("getparamvalue")) {//获取参数值
			
			int start = formula.indexOf("(");
			int end = formula.indexOf(")");
			String paramName = oldFormula.trim().substring(start+1+1, end-1);
			// A name containing a dot is treated as a parameter id; any other name is matched
			// against parameter aliases.
			if(paramName.indexOf(".")>=0){
				String pid = paramName;
				ReportParameterBO param = report.getParamById(pid);
				// Parameters whose id starts with APPARAM. are read from the live parameter panel
				// by calling its value getters reflectively.
				if(param.getId().startsWith("APPARAM.")) {
					IParameter apParam = report.getParameterPanel().getParams().get(param.getId());
					String value = null;
					try {
						value = (String)apParam.getClass().getMethod("getCurrentDisplayValue").invoke(apParam);
						if (StringUtil.isNullOrEmpty(value))
							value = (String)apParam.getClass().getMethod("getCurrentValue").invoke(apParam);
						return value;
					} catch (IllegalArgumentException e) {
						// Every reflection failure is reported as a missing report parameter.
						throw new BOFException(GaltaNorErrorCode.REPORT_PARAM_NOT_EXIST, e);
					} catch (SecurityException e) {
						throw new BOFException(GaltaNorErrorCode.REPORT_PARAM_NOT_EXIST, e);
					} catch (IllegalAccessException e) {
						throw new BOFException(GaltaNorErrorCode.REPORT_PARAM_NOT_EXIST, e);
					} catch (InvocationTargetException e) {
						throw new BOFException(GaltaNorErrorCode.REPORT_PARAM_NOT_EXIST, e);
					} catch (NoSuchMethodException e) {
						throw new BOFException(GaltaNorErrorCode.REPORT_PARAM_NOT_EXIST, e);
					}
				} else {
					String displayValue = param.getDisplayValue();
					
					if (StringUtil.isNullOrEmpty(displayValue)) return report.getParamById(pid).getValue();
					else return displayValue;
				}
			} else{
				List<ReportParameterBO> reportParams = report.getAllParams();
				String displayValue = null;
				// The first alias match wins; its display value is used, or its raw value when the
				// display value is empty. No match returns null.
				for (ReportParameterBO temp : reportParams) {
					if (temp.getAlias().equals(paramName)) {
						displayValue = temp.getDisplayValue();
						if (StringUtil.isNullOrEmpty(displayValue)) displayValue = temp.getValue();
						break;
					}
				}
				return displayValue;
			}
		}
		return formula;
	}
	
}
