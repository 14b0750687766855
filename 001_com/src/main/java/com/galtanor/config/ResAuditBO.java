/*
 * Records and decides audit requests for catalog resources, acting only when the RESOURCES_AUDIT
 * setting is exactly "true". insertAudit saves a new record for a resource ID after deleting the
 * one getUnAuditResource returns, and logs the submission. assertAudit throws while
 * getUnAuditResource still returns a record. removeAudit deletes that record for users with the
 * avoid-audit function. auditResources applies a decision to records by their own IDs, then
 * updates the resource's tree node status. Permissions come from the current user's function
 * types, and a session flag can bypass assertAudit.
 */
package com.galtanor.config;

import bof.BOFException;
import bof.catalogtree.ICatalogElement;
import bof.catalogtree.ResourceStatus;
import bof.oltp.GaltaNorModule;
import bof.user.IUser;
import bof.util.UUIDGenerator;

import com.galtanor.GaltaNorErrorCode;
import com.galtanor.repository.GaltaNorDAOFactory;
import com.galtanor.repository.ResAudit;
import com.galtanor.systemmanager.OperationLog;
import com.galtanor.util.CatalogElementType;
import com.galtanor.util.FunctionType;
import com.galtanor.util.OperationType;
import com.galtanor.util.ResAuditStatus;
import com.galtanor.util.ResAuditType;
import com.galtanor.util.SysParams;

import java.util.Date;
import java.util.List;

public class ResAuditBO {
	/**
	 * Created eagerly and shared through getInstance; the private constructor prevents other
	 * instances, and the class keeps no per-call state.
	 */
	private static ResAuditBO instance = new ResAuditBO();

	public static ResAuditBO getInstance() {
		return instance;
	}

	private ResAuditBO(){
	}

	public void assertAudit(String id) {
		// The checks run in this order: the session bypass flag, then the global setting, then the
		// user's exemption; any one of them skips the DAO lookup.
		if (this.isIgnorePermissionAndStatus()) {
			return;
		}
		String value = ConfigService.getInstance().getConfigValue(SysParams.RESOURCES_AUDIT);
		// Only the exact string "true" enables auditing; a null, "TRUE" or any other value turns
		// this check off.
		if (!"true".equals(value)) {
			return;
		}
		if (this.isCurrentUserHasAvoidAudit()) {
			return;
		}
		ResAudit audit = GaltaNorDAOFactory.getAuditDAO().getUnAuditResource(id);
		// Any record returned for this resource blocks the operation, and the resource ID is
		// attached as the exception detail.
		if (audit != null) {
			throw new BOFException(GaltaNorErrorCode.RESOURCE_NOT_AUDIT).setDetail(id);
		}
	}
	public void insertAudit(String id) {
		// A call without type and status records an IMPORT request in WAITING status.
		this.insertAudit(id, ResAuditType.IMPORT, ResAuditStatus.WAITING);
	}
	public void insertAudit(String id, ResAuditType auditType, ResAuditStatus status) {
		String value = ConfigService.getInstance().getConfigValue(SysParams.RESOURCES_AUDIT);
		if (!"true".equals(value)) {
			return;
		}
		ResAudit audit = GaltaNorDAOFactory.getAuditDAO().getUnAuditResource(id);
		// The existing record is deleted first, so a resubmission replaces the earlier request
		// instead of adding a second one.
		if (audit != null) {
			GaltaNorDAOFactory.getAuditDAO().delete(audit);
		}
		audit = new ResAudit();
		audit.setId(UUIDGenerator.generate());
		audit.setReqDate(new Date());
		// A current user is required, because getCurrentUser() is dereferenced here and on the
		// next line without a null check.
		audit.setReqUser(GaltaNorModule.getInstance().getStateModule().getCurrentUser().getId());
		audit.setReqUserAlias(GaltaNorModule.getInstance().getStateModule().getCurrentUser().getAlias());
		audit.setResId(id);
		ICatalogElement resNode = GaltaNorModule.getInstance().getCatalogTreeModule().getCatalogElementById(id);
		// If the ID is not in the catalog tree, the resource alias and type stay unset and the log
		// detail shows "null" for the name.
		if (resNode != null) {
			audit.setResAlias(resNode.getAlias());
			audit.setResType(CatalogElementType.valueOf(resNode.getType()));
		}
		audit.setAuditType(auditType);
		audit.setStatus(status);
		// A request inserted as PASSED is approved by its own requester: the audit user and date
		// are copied from the request fields. Any other status leaves them unset, with "--" as the
		// alias and remark.
		if(ResAuditStatus.PASSED==status){
			audit.setAuditUser(audit.getReqUser());
			audit.setAuditDate(audit.getReqDate());
			audit.setAuditUserAlias("--");
			audit.setRemark("免审核信息");
		}else{
			audit.setAuditUserAlias("--");
			audit.setRemark("--");
		}
		GaltaNorDAOFactory.getAuditDAO().save(audit);
		// The submission is logged whatever status was given, PASSED included.
		OperationLog.getInstance().addOperationLog(OperationType.RESAUDIT_SUBMIT, getAuditBOLogDetail(audit));
	}

	public void removeAudit(String id) {
		String value = ConfigService.getInstance().getConfigValue(SysParams.RESOURCES_AUDIT);
		if (!"true".equals(value)) {
			return;
		}
		// The record is removed only when the current user holds the avoid-audit function; other
		// users return here with the record unchanged.
		if (!this.isCurrentUserHasAvoidAudit()) {
			return;
		}
		ResAudit audit = GaltaNorDAOFactory.getAuditDAO().getUnAuditResource(id);
		if (audit != null) {
			GaltaNorDAOFactory.getAuditDAO().delete(audit);
			OperationLog.getInstance().addOperationLog(OperationType.RESAUDIT_DELETE, getAuditBOLogDetail(audit));
		}
	}

	/**
	 * The IDs are audit record IDs, loaded with load(id), not resource IDs. An audit type other
	 * than IMPORT or QUERY leaves hasAudit false, so it always ends in NO_PERMISSION. The loop
	 * stops at the first ID that fails, and later IDs are not processed.
	 */
	public void auditResources(List<String> ids, ResAuditType auditType, ResAuditStatus status,
			String remark) {
		boolean hasAudit = false;
		if (auditType==ResAuditType.IMPORT) {
			hasAudit=isCurrentUserHasImportAudit();
		} else if (auditType==ResAuditType.QUERY)  {
			hasAudit =isCurrentUserHasQueryAudit();
		}
		if (!hasAudit) {
			throw new BOFException(GaltaNorErrorCode.NO_PERMISSION);
		}
		String userId = GaltaNorModule.getInstance().getStateModule().getCurrentUser().getId();
		for (String id : ids) {
			ResAudit audit = GaltaNorDAOFactory.getAuditDAO().load(id);
			if (audit == null) {
				throw new BOFException(GaltaNorErrorCode.CATALOG_ELEMENT_NOT_FOUND).setDetail(id);
			}
			// Only a WAITING record can be decided; a second decision on the same record throws
			// RESOURCE_HAS_AUDIT.
			if (audit.getStatus() != ResAuditStatus.WAITING) {
				throw new BOFException(GaltaNorErrorCode.RESOURCE_HAS_AUDIT).setDetail(id);
			}
			audit.setAuditUser(userId);
			IUser user = GaltaNorModule.getInstance().getUserManagerModule().getUserById(userId);
			// If the user manager cannot find the user, the audit user ID is still set but the
			// alias keeps its earlier value.
			if (user != null) {
				audit.setAuditUserAlias(user.getAlias());
			}
			audit.setAuditDate(new Date());
			audit.setStatus(status);
			audit.setRemark(remark);
			GaltaNorDAOFactory.getAuditDAO().update(audit);
			String logDetail = this.getAuditBOLogDetail(audit);
			// Only PASSED and NOPASS are logged; any other status updates the record without a log
			// entry.
			if (status == ResAuditStatus.PASSED) {
				OperationLog.getInstance().addOperationLog(OperationType.RESAUDIT_PASSED, logDetail);
			} else if (status == ResAuditStatus.NOPASS) {
				OperationLog.getInstance().addOperationLog(OperationType.RESAUDIT_NOPASS, logDetail);
			}
			String resId = audit.getResId();
			// The status is mapped by constant name, for example PASSED to
			// ResourceStatus.valueOf("PASSED"), so each status passed in needs a ResourceStatus of
			// the same name.
			String resStatus = status.name();
			ICatalogElement node = GaltaNorModule.getInstance().getCatalogTreeModule().getCatalogElementById(resId);
			if (node != null) {
				GaltaNorModule.getInstance().getCatalogTreeModule().updateResourceTreeNodeStatus(resId,ResourceStatus.valueOf(resStatus));
				// A rejected import also removes the resource from the tree without further
				// checks, while a rejected query keeps the node with its NOPASS status.
				if(status ==ResAuditStatus.NOPASS && auditType == ResAuditType.IMPORT){
					GaltaNorModule.getInstance().getCatalogTreeModule().deleteCatalogElementWithoutCheck(resId);
				}
			}
		}
	}
	public boolean isCurrentUserHasAvoidAudit() {
		return this.isCurrentUserHasAudit(FunctionType.RESOURCEAUDIT_QUERYAVOIDAUDIT);
	}

	public boolean isCurrentUserHasQueryAudit() {
		return this.isCurrentUserHasAudit(FunctionType.RESOURCEAUDIT_QUERYAUDIT);
	}

	public boolean isCurrentUserHasImportAudit() {
		return this.isCurrentUserHasAudit(FunctionType.RESOURCEAUDIT_IMPORTAUDIT);
	}

	/**
	 * The function type's enum constant name is the key passed to the user manager.
	 */
	private boolean isCurrentUserHasAudit(FunctionType functionType) {
		return GaltaNorModule.getInstance().getUserManagerModule().isCurUserFuncTypeAccessible(functionType.name());
	}

	/**
	 * Builds a braced, semicolon-separated log text with the resource name, ID, full tree path and
	 * remark; any missing value appears as "null".
	 */
	private String getAuditBOLogDetail(ResAudit audit) {
		String logDetail = "{资源名称:" + audit.getResAlias() +
				";资源ID:" + audit.getResId() +
				";资源路径:" +  GaltaNorModule.getInstance().getCatalogTreeModule().getCatalogElementFullPath(audit.getResId()) +
				";备注:" + audit.getRemark() + "}";
		return logDetail;
	}
	
	public boolean isIgnorePermissionAndStatus() {
		// The attribute must be a Boolean if present; when it is absent the method returns false,
		// so permissions and audit status are enforced by default.
		Boolean enabled = (Boolean) GaltaNorModule.getInstance().getStateModule().getSessionAttribute("IgnorePermissionAndStatus");
		if (enabled != null) {
			return enabled.booleanValue();
		}
		return false;
	}
}
