/*
 * Records one resource audit request and its outcome: who asked and when, which resource, what
 * kind of audit, the current status, and who handled it, with a remark. The requester and the
 * auditor each appear as a user ID plus a separately stored alias, so the record can show names
 * without another lookup. It is a plain bean with no checks, and the auditor fields and audit date
 * stay null until someone sets them.
 */
package com.galtanor.repository;

import com.galtanor.util.CatalogElementType;
import com.galtanor.util.ResAuditStatus;
import com.galtanor.util.ResAuditType;
import java.util.Date;

/**
 * 资源审核记录
 */
public class ResAudit {
	private String id;
	/**
	 * Time of the request; auditDate is the matching time of the decision.
	 */
	private Date reqDate;
	private String reqUser;
	private String reqUserAlias;
	private String resId;
	private String resAlias;
	/**
	 * Kind of resource, using the same catalog element type enum that temporary tables use.
	 */
	private CatalogElementType resType;
	/**
	 * auditType says what is being asked for; status says where the request stands.
	 */
	private ResAuditType auditType;
	private ResAuditStatus status;
	private String auditUser;
	private Date auditDate;
	private String auditUserAlias;
	private String remark;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public Date getReqDate() {
		return reqDate;
	}

	public void setReqDate(Date reqDate) {
		this.reqDate = reqDate;
	}

	public String getReqUser() {
		return reqUser;
	}

	public void setReqUser(String reqUser) {
		this.reqUser = reqUser;
	}

	public String getReqUserAlias() {
		return reqUserAlias;
	}

	public void setReqUserAlias(String reqUserAlias) {
		this.reqUserAlias = reqUserAlias;
	}

	public String getResId() {
		return resId;
	}

	public void setResId(String resId) {
		this.resId = resId;
	}

	public String getResAlias() {
		return resAlias;
	}

	public void setResAlias(String resAlias) {
		this.resAlias = resAlias;
	}

	public CatalogElementType getResType() {
		return resType;
	}

	public void setResType(CatalogElementType resType) {
		this.resType = resType;
	}

	public ResAuditType getAuditType() {
		return auditType;
	}

	public void setAuditType(ResAuditType auditType) {
		this.auditType = auditType;
	}

	public ResAuditStatus getStatus() {
		return status;
	}

	public void setStatus(ResAuditStatus status) {
		this.status = status;
	}

	public String getAuditUser() {
		return auditUser;
	}

	public void setAuditUser(String auditUser) {
		this.auditUser = auditUser;
	}

	public Date getAuditDate() {
		return auditDate;
	}

	public void setAuditDate(Date auditDate) {
		this.auditDate = auditDate;
	}

	public String getAuditUserAlias() {
		return auditUserAlias;
	}

	public void setAuditUserAlias(String auditUserAlias) {
		this.auditUserAlias = auditUserAlias;
	}

	public String getRemark() {
		return remark;
	}

	public void setRemark(String remark) {
		this.remark = remark;
	}
}
