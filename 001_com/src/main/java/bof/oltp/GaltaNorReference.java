/*
 * Works out, for one catalog element, which other resources it references, which resources it
 * affects, its searchable text and its full catalog path, and returns them together as a
 * RefResource. accept decides which element types are handled, and getResource then branches on
 * the type to load the object through the metadata service, the DAO factory, the runtime context
 * or the task and schedule factories. Any text gathered is scanned for embedded ids by
 * getIdsFromText, and getTargetReportIds finds report ids in URLs and scripts. An instance keeps a
 * call counter and a cached list of resource packs; resetObjectCache clears both before a new
 * pass.
 */
package bof.oltp;

import bof.BOFException;
import bof.catalogtree.CatalogTreeModule;
import bof.catalogtree.ICatalogElement;
import bof.catalogtree.ICatalogTreeModule;
import bof.macro.IMacroModule;
import bof.macro.IMacroService;
import bof.macro.IResourcePack;
import bof.metadata.IReference;
import bof.metadata.assist.RefResource;
import net.sf.json.JSONObject;
import bof.scheduletask.ITask;
import bof.scheduletask.TaskType;
import bof.scheduletask.schedule.ScheduleBO;
import bof.scheduletask.schedule.ScheduleFactory;
import bof.scheduletask.task.ExportPageTaskBO;
import bof.scheduletask.task.ExportReportTaskBO;
import bof.scheduletask.task.FillDataTaskBO;
import bof.scheduletask.task.SelfDefineTaskBO;
import bof.scheduletask.task.TaskBO;
import bof.scheduletask.task.TaskFactory;
import bof.user.IRole;
import bof.usermanager.IUserManagerModule;
import bof.util.StringUtil;
import bof.util.XmlUtility;

import com.galtanor.basicdata.MetaDataServiceImpl;
import com.galtanor.client.businesstheme.BusinessThemeService;
import com.galtanor.client.expression.ExpressionService;
import com.galtanor.client.expression.NodeData;
import com.galtanor.client.permission.GroupElement;
import com.galtanor.client.permission.RoleElement;
import com.galtanor.client.permission.RowPermissionApplyRange;
import com.galtanor.client.permission.RowPermissionBO;
import com.galtanor.client.permission.UserElement;
import com.galtanor.jump.JumpRuleMatcher;
import com.galtanor.metadata.AbstractFieldBO;
import com.galtanor.metadata.AbstractQuery;
import com.galtanor.metadata.BusinessViewBO;
import com.galtanor.metadata.BusinessViewOutputFieldBO;
import com.galtanor.metadata.CalcFieldBO;
import com.galtanor.metadata.JavaQuery;
import com.galtanor.metadata.ProcedureQuery;
import com.galtanor.metadata.RawSqlQuery;
import com.galtanor.metadata.SQLQuery;
import com.galtanor.metadata.TableLinksGraphBO;
import com.galtanor.metadata.TextQuery;
import com.galtanor.repository.BasicField;
import com.galtanor.repository.BasicProcedure;
import com.galtanor.repository.BasicProcedureField;
import com.galtanor.repository.BasicTable;
import com.galtanor.repository.BusinessAttribute;
import com.galtanor.repository.BusinessObject;
import com.galtanor.repository.BusinessTheme;
import com.galtanor.repository.BusinessView;
import com.galtanor.repository.BusinessViewOutputField;
import com.galtanor.repository.CalcField;
import com.galtanor.repository.DataSource;
import com.galtanor.repository.Filter;
import com.galtanor.repository.GaltaNorDAOFactory;
import com.galtanor.repository.JavaQueryDefine;
import com.galtanor.repository.JumpRule;
import com.galtanor.repository.Parameter;
import com.galtanor.repository.Report;
import com.galtanor.repository.RowPermission;
import com.galtanor.repository.TableLinkView;
import com.galtanor.repository.TempTable;
import com.galtanor.repository.TransformRule;
import com.galtanor.repository.URLLink;
import com.galtanor.repository.UserProperty;
import com.galtanor.statemanager.MetaDataRuntimeContext;
import com.galtanor.util.CatalogElementType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class GaltaNorReference implements IReference {
    /**
     * Resource packs for SIMPLE_REPORT, loaded on the first report that reaches that branch and
     * reused for every later report until resetObjectCache sets the field back to null.
     */
    private List<? extends IResourcePack> resourcePacks = null;
    /**
     * Number of accepted getResource calls since the last reset; it controls when the composite
     * module cache is cleared.
     */
    private int count = 0;

    @Override
    public void resetObjectCache() {
        // Restarting the counter and dropping the cached packs makes the next SIMPLE_REPORT load a
        // fresh pack list, and the cache clearing restarts its count of 1000.
        this.count = 0;
        this.resourcePacks = null;
    }

    /**
     * An unknown type name makes valueOf throw IllegalArgumentException, which becomes false. A
     * null name is not caught, so callers pass a non-null type. Accepted types that have no branch
     * in getResource, such as SECURITY_MANAGER, MACROS or DATASOURCE, still reach the default
     * branch there and yield a resource that carries only the path.
     */
    public boolean accept(final String type) {
        CatalogElementType t = null;
        try {
            t = CatalogElementType.valueOf(type);
        } catch (IllegalArgumentException e) {
            return false;
        }
        switch (t) {
            case SECURITY_MANAGER:
            case ROLE_MANAGER:
            case ADVANCED_SECURITY:
            case USER_PROPERTIES:
            case MACROS:
            case JUMPRULES:
            case TRANSFORMRULES:
            case TASKS:
            case SCHEDULES:
            case DATAFORMATS:
            case DATATYPE_REF_PARAM:
            case OPTIONS:
            case ROW_PERMISSION:
            case MAPAREA_MANAGE:
            case DATASOURCES:
            case CALC_FIELDS:
            case FILTERS:
            case LINK_VIEWS:
            case BUSINESS_THEMES:
            case FUNCTIONS:
            case SYSTEM_FUNCTIONS:
            case DB_FUNCTIONS:
            case PARAMS:
            case DEFAULT_TREENODE:
            case SYSTEM_TREENODE:
            case SELF_TREENODE:
            case DB_FUNCTION:
            case FAVORITE_TREENODE:
            case GROUP:
            case ROLE:
            case USER:
            case MACRO:
            case JUMPRULE:
            case DATASOURCE:
            case UNIONDATASOURCE:
            case JAVA_DATASOURCE:
            case SCHEMA:
            case JAVA_QUERY_DEFINE:
            case BASETABLE_REF:
            case BASETABLE:
            case BASEVIEW_REF:
            case BASEVIEW:
            case FIELD:
            case JAVA_QUERY_DEFINE_FIELD:
            case BASEPROCEDURE:
            case PROC_FIELD:
            case TEMPTABLEWORKSPACE:
            case FUNCTION:
            case BUSINESS_VIEW_FIELD:
            case BI3OLAP_REPORT:
            case URL:
            case CALC_FIELD:
            case FILTER:
            case LINK_VIEW:
            case BUSINESS_THEME:
            case BUSINESS_OBJECT:
            case BUSINESS_ATTRIBUTE:
            case USER_PROPERTY:
            case PARAM:
            case PROC_BUSINESS_VIEW:
            case TEXT_BUSINESS_VIEW:
            case RAWSQL_BUSINESS_VIEW:
            case JAVA_BUSINESS_VIEW:
            case BUSINESS_VIEW:
            case SIMPLE_REPORT:
            case TRANSFORMRULE:
            case TASK:
            case SCHEDULE:
                return true;
        }
        // Enum constants not listed above end up here, so they are rejected even though valueOf
        // succeeded.
        return false;
    }

    /**
     * Returns null for a null or unaccepted element. Otherwise it fills refIdList with ids this
     * element uses and affIdList with ids it applies to, keeps one piece of text as content, and
     * adds ids parsed from that content at the end. Ids are appended in the order found and
     * duplicates are kept. The unchecked warning is suppressed because of the raw Iterator casts
     * in the query-scanning branches.
     */
    @SuppressWarnings("unchecked")
    public RefResource getResource(final ICatalogElement catalog) {
        if (catalog == null || !accept(catalog.getType())) {
            return null;
        }
        // Only accepted, non-null elements are counted, so the 1000-call cache clearing below
        // counts real lookups only.
        this.count++;
        MetaDataServiceImpl ms = MetaDataServiceImpl.getInstance();
        ICatalogTreeModule cts = GaltaNorModule.getInstance().getCatalogTreeModule();
        IUserManagerModule ums = GaltaNorModule.getInstance().getUserManagerModule();
        IMacroService mas = GaltaNorModule.getInstance().getMacroService();
        CatalogElementType type = CatalogElementType.valueOf(catalog.getType());
        String id = catalog.getId();
        // The path is resolved for every accepted element, even when the branch below finds
        // nothing, so each returned resource carries its location.
        String path = cts.getCatalogElementFullPath(id);
        List<String> refIdList = new ArrayList<String>();
        List<String> affIdList = new ArrayList<String>();
        // Stays null unless a branch sets it. A null content skips the text scan at the end and is
        // passed to RefResource unchanged.
        String content = null;
        switch (type) {
            // This branch does not use the element id. It gathers references from every row
            // permission in the repository, including each one's data source, table and any roles,
            // groups and users in its apply range.
            case ROW_PERMISSION:
                final List<RowPermission> rpList = GaltaNorDAOFactory.getRowPermissionDAO().getRowPermissionAll();
                if (rpList != null) {
                    // Starts as an empty string whenever the list exists, so an empty list still
                    // yields "" and the empty text is scanned at the end.
                    content = "";
                    for (RowPermission rp : rpList) {
                        RowPermissionBO rpBO = new RowPermissionBO(rp);
                        refIdList.add(rpBO.getTable().getDataSource().getId());
                        refIdList.add(rpBO.getTable().getId());
                        RowPermissionApplyRange applyRange = rpBO.getApplyRange();
                        if (applyRange != null) {
                            List<RoleElement> roleEls = applyRange.getRoles();
                            for (RoleElement roleEl : roleEls) {
                                refIdList.add(roleEl.getId());
                            }
                            List<GroupElement> groupEls = applyRange.getGroups();
                            for (GroupElement groupEl : groupEls) {
                                refIdList.add(groupEl.getId());
                            }
                            List<UserElement> userEls = applyRange.getUsers();
                            for (UserElement userEl : userEls) {
                                refIdList.add(userEl.getId());
                            }
                        }
                        // Expressions are joined with no separator, so the end of one runs
                        // straight into the start of the next before the text scan.
                        content += rpBO.getExpression();
                    }
                }
                break;
            case GROUP:
                // A group refers to every role returned for it; a null list leaves the references
                // empty.
                final List<? extends IRole> groupRoles = ums.getAllRolesOfGroup(id);
                if (groupRoles != null) {
                    for (IRole role : groupRoles) {
                        refIdList.add(role.getId());
                    }
                }
                break;
            case USER:
                final List<? extends IRole> userRoles = ums.getAllRolesOfUser(id);
                if (userRoles != null) {
                    for (IRole role : userRoles) {
                        refIdList.add(role.getId());
                    }
                }
                break;
            case MACRO:
                JumpRule macroRule = ms.getJumpRule(id);
                if (macroRule != null) {
                    content = macroRule.getDisplay();
                }
            case JUMPRULE:
                // The matcher's data source, business view and simple report ids go to affIdList,
                // because they are the resources this rule applies to. Report ids opened by the
                // rule's action script go to refIdList.
                JumpRule jumpRule = ms.getJumpRule(id);
                if (jumpRule != null) {
                    JumpRuleMatcher ruleMatcher = jumpRule.getMatcher();
                    if (ruleMatcher.getDatasourceIDList() != null) {
                        affIdList.addAll(ruleMatcher.getDatasourceIDList());
                    }
                    if (ruleMatcher.getBusinessViewIDList() != null) {
                        affIdList.addAll(ruleMatcher.getBusinessViewIDList());
                    }
                    if (ruleMatcher.getSimpleReportIDList() != null) {
                        affIdList.addAll(ruleMatcher.getSimpleReportIDList());
                    }
                    String actionText = jumpRule.getAction();
                    List<String> targetReportIds = getTargetReportIds(actionText, false);
                    if (targetReportIds != null && targetReportIds.size() > 0) {
                        refIdList.addAll(targetReportIds);
                    }
                    // Display and action text are joined with a space. For example, a display of
                    // "Drill" and an action of "context.openReport('R1')" give "Drill
                    // context.openReport('R1')". If both are absent or blank, content goes back to
                    // null so no text scan runs.
                    content = "";
                    String displayText = jumpRule.getDisplay();
                    if (displayText != null) {
                        content += displayText;
                    }
                    if (actionText != null) {
                        content += " " + actionText;
                    }
                    if ("".equals(content.trim())) {
                        content = null;
                    }
                }
                break;
            case SCHEMA:
                // The owning data source is the parent, or the grandparent when the parent's type
                // does not end in DATASOURCE. The suffix test also matches UNIONDATASOURCE and
                // JAVA_DATASOURCE. If neither level matches, no reference is added.
                ICatalogElement pEl = cts.getParentCatalogElement(id);
                if (pEl != null) {
                    if (!pEl.getType().endsWith("DATASOURCE")) {
                        pEl = cts.getParentCatalogElement(pEl.getId());
                    }
                    if (pEl != null && pEl.getType().endsWith("DATASOURCE")) {
                        refIdList.add(pEl.getId());
                    }
                }
                break;
            case JAVA_QUERY_DEFINE:
                // A Java query definition refers to its parent catalog element first. When its
                // class name is exactly bof.olap.meta.OlapQueryData, its JSON configs are parsed
                // and any "ReportId" value is added as well.
                ICatalogElement pe = cts.getParentCatalogElement(id);
                if (pe != null) {
                    refIdList.add(pe.getId());
                }
                JavaQueryDefine javaQueryDefine =
                        GaltaNorDAOFactory.getJavaQueryDefineDAO().load(id);
                if (javaQueryDefine != null
                        && StringUtil
                                .equals(
                                        "bof.olap.meta.OlapQueryData",
                                        javaQueryDefine
                                                .getClassName())) {
					JSONObject jObj = JSONObject.fromString(javaQueryDefine.getConfigs());
					if(jObj.has("ReportId")){
						refIdList.add(jObj.getString("ReportId"));
					}
                }
                break;
            case BASETABLE_REF:
            case BASETABLE:
            case BASEVIEW_REF:
            case BASEVIEW:
                // Tables, views and their reference entries share this branch. Each refers to its
                // schema id, and a temporary table also refers to the resource id stored on its
                // TempTable record.
                BasicTable basicTab = ms.getTable(id);
                if (basicTab != null) {
                    String tabSchemaName = basicTab.getSchema();
                    DataSource tableDs = basicTab.getDataSource();
                    String tabSchemaId = buildSchemaId(tableDs, tabSchemaName, id);
                    if (tabSchemaId != null) {
                        refIdList.add(tabSchemaId);
                    }
                    // An id is treated as temporary when it contains ".TEMP." followed by the data
                    // source name and a dot. buildSchemaId uses the same test, so the schema id it
                    // returns is the TEMP form in exactly these cases.
                    boolean isTempTable = (id.indexOf(".TEMP." + tableDs.getName() + ".") != -1);
                    if (isTempTable) {
                        TempTable tmpTable = ms.getTempTable(id);
                        if (tmpTable != null && tmpTable.getResId() != null) {
                            refIdList.add(tmpTable.getResId());
                        }
                    }
                }
                break;
            case FIELD:
                // A field refers only to its owning table.
                final BasicField basicField = ms.getField(id);
                if (basicField != null) {
                    refIdList.add(basicField.getTable().getId());
                }
                break;
            case JAVA_QUERY_DEFINE_FIELD:
                // A field of a Java query definition refers to its parent catalog element.
                final ICatalogElement pEle = cts.getParentCatalogElement(id);
                if (pEle != null) {
                    refIdList.add(pEle.getId());
                }
                break;
            case BASEPROCEDURE:
                // A procedure refers to its schema id, built in the same way as for tables.
                final BasicProcedure basicProc = ms.getProcedure(id);
                if (basicProc != null) {
                    String procSchemaName = basicProc.getSchema();
                    String procSchemaId = buildSchemaId(basicProc.getDataSource(), procSchemaName, id);
                    if (procSchemaId != null) {
                        refIdList.add(procSchemaId);
                    }
                }
                break;
            case PROC_FIELD:
                final BasicProcedureField basicProcField = ms.getProcedureField(id);
                if (basicProcField != null) {
                    refIdList.add(basicProcField.getProcedure().getId());
                }
                break;
            case BUSINESS_VIEW_FIELD:
                // The referenced field id is looked up only when the owning view's catalog type is
                // plain BUSINESS_VIEW. Fields of procedure, text, raw SQL or Java views, or of
                // views missing from the catalog, add nothing here.
                final BusinessViewOutputField field =
                        GaltaNorDAOFactory.getBusinessViewFieldDAO().load(id);
                if (field != null) {
                    BusinessView bizView = field.getView();
                    if (bizView != null) {
                        ICatalogElement viewCatalog = cts.getCatalogElementById(bizView.getId());
                        CatalogElementType viewType =
                                viewCatalog == null ? null : CatalogElementType.valueOf(viewCatalog.getType());
                        if (viewType == CatalogElementType.BUSINESS_VIEW) {
                            BusinessViewBO sqlViewBO =
                                    MetaDataRuntimeContext.getInstance()
                                            .searchBusinessView(bizView.getId());
                            if (sqlViewBO != null) {
                                BusinessViewOutputFieldBO fieldBO = sqlViewBO.getOutputFieldById(id);
                                if (fieldBO != null) {
                                    refIdList.add(fieldBO.getReferencedFieldId());
                                }
                            }
                        }
                    }
                }
                break;
            case BI3OLAP_REPORT:
            case URL:
                // The URL itself becomes content. It is scanned once for an id= parameter here and
                // again for expression ids at the end.
                URLLink url = ms.getURLLink(id);
                if (url != null) {
                    content = url.getUrl();
                    List<String> urlTargetIds = getTargetReportIds(content, true);
                    if (urlTargetIds != null && urlTargetIds.size() > 0) {
                        refIdList.addAll(urlTargetIds);
                    }
                }
                break;
            case CALC_FIELD:
                final CalcField calcField = ms.getCalcField(id);
                // A calculated field refers to its data source, and its expression becomes content
                // for the text scan.
                if (calcField != null) {
                    refIdList.add(calcField.getDataSource().getId());
                    content = calcField.getExpression();
                }
                break;
            case FILTER:
                // The theme id is added only when the filter has one. The data source id is added
                // without a null check.
                final Filter filter = ms.getFilterById(id);
                if (filter != null) {
                    refIdList.add(filter.getDataSourceId());
                    if (filter.getThemeId() != null) {
                        refIdList.add(filter.getThemeId());
                    }
                    content = filter.getExpression();
                }
                break;
            case LINK_VIEW:
                final TableLinkView tableLinkView = ms.getTableLinkView(id);
                if (tableLinkView != null) {
                    // The table list is comma-separated with optional spaces around commas. For
                    // example, ",t1 , t2" splits into "", "t1" and "t2", and the empty token is
                    // skipped. Trailing empty tokens are already dropped by split.
                    String tableList = tableLinkView.getTableList();
                    if (tableList != null) {
                        String[] tblIds = tableList.split("\\s*,\\s*");
                        for (String tblId : tblIds) {
                            if (!"".equals(tblId)) {
                                refIdList.add(tblId);
                            }
                        }
                    }
                }
                break;
            case BUSINESS_THEME:
                final BusinessTheme businessTheme = ms.getBusinessTheme(id);
                if (businessTheme != null) {
                    String themeDsId = businessTheme.getDataSource().getId();
                    refIdList.add(themeDsId);
                    // With global table links, the theme refers to every link view of its data
                    // source. Otherwise it refers only to the link view assigned to the theme.
                    if (BusinessThemeService.getInstance().isGlobalTableLinks()) {
                        List<TableLinkView> linkViews =
                                GaltaNorDAOFactory
                                        .getTableLinkViewDAO()
                                        .getByDsId(
                                                themeDsId);
                        if (linkViews != null) {
                            for (TableLinkView linkView : linkViews) {
                                refIdList.add(linkView.getId());
                            }
                        }
                    } else {
                        refIdList.add(businessTheme.getTableLinkView().getId());
                    }
                }
                break;
            case BUSINESS_OBJECT:
                // A business object refers to its theme and, when it is nested, to its parent
                // object.
                final BusinessObject bizObj = ms.getBusinessObject(id);
                if (bizObj != null) {
                    refIdList.add(bizObj.getTheme().getId());
                    final BusinessObject pObj = bizObj.getParentObject();
                    if (pObj != null) {
                        refIdList.add(pObj.getId());
                    }
                }
                break;
            case BUSINESS_ATTRIBUTE:
                // An attribute refers to its owning object, and its expression text becomes
                // content.
                final BusinessAttribute bizAttr = ms.getBusinessAttribute(id);
                if (bizAttr != null) {
                    refIdList.add(bizAttr.getObject().getId());
                    content = bizAttr.getExpressionText();
                }
                break;
            case USER_PROPERTY:
                // A user property refers to its data source, and its expression becomes content.
                final UserProperty userProperty = ms.getUserProperty(id);
                if (userProperty != null) {
                    refIdList.add(userProperty.getDataSource().getId());
                    content = userProperty.getExpression();
                }
                break;
            case PARAM:
                final Parameter param = ms.getParameter(id);
                if (param != null) {
                    refIdList.add(param.getDataSource().getId());
                    // The standby, default and root values are joined without separators. If all
                    // three are null or blank, content is reset to null so nothing is scanned.
                    content = "";
                    String txt = param.getStandByValue();
                    if (txt != null) {
                        content += txt;
                    }
                    txt = param.getDefaultValue();
                    if (txt != null) {
                        content += txt;
                    }
                    txt = param.getRootValue();
                    if (txt != null) {
                        content += txt;
                    }
                    if ("".equals(content.trim())) {
                        content = null;
                    }
                }
                break;
            case PROC_BUSINESS_VIEW:
                // The view's queries sit in a HashMap, and the loop keeps the first ProcedureQuery
                // it meets. If a view holds several, which one is used depends on HashMap
                // iteration order. Without one, the branch adds nothing.
                BusinessViewBO procViewBO = MetaDataRuntimeContext.getInstance().searchBusinessView(id);
                ProcedureQuery procQuery = null;
                if (procViewBO != null) {
                    HashMap<String, AbstractQuery> procViewMap = procViewBO.getQueries();
                    Iterator keyIterator = procViewMap.keySet().iterator();
                    while (keyIterator.hasNext()) {
                        String key = (String) keyIterator.next();
                        if (procViewMap.get(key) instanceof ProcedureQuery) {
                            procQuery = (ProcedureQuery) procViewMap.get(key);
                            break;
                        }
                    }
                }
                if (procQuery != null) {
                    refIdList.add(procViewBO.getDataSourceID());
                    refIdList.add(procQuery.getProcedureId());
                    List<AbstractFieldBO> procFieldList = procQuery.getSelectFields();
                    if (procFieldList != null) {
                        for (AbstractFieldBO procField : procFieldList) {
                            refIdList.add(procField.getId());
                        }
                    }
                    Map<String, String> procParamMap = procQuery.getParamMap();
                    if (procParamMap != null) {
                        // The parameter map's values are taken as ids. Its keys are not added.
                        refIdList.addAll(procParamMap.values());
                    }
                    List<BusinessViewOutputFieldBO> outFields = procViewBO.getWorkspace().getOutputFieldList();
                    if (outFields != null) {
                        for (BusinessViewOutputFieldBO outField : outFields) {
                            String ruleId = outField.getTransformRule();
                            // An output field refers to a transform rule unless its rule id is
                            // null or "none", compared without regard to case.
                            if (ruleId != null && !"none".equalsIgnoreCase(ruleId)) {
                                refIdList.add(ruleId);
                            }
                        }
                    }
                    // Only the select part's expression text is kept as content for the text scan.
                    content = procQuery.getSelectPartExpressionText();
                }
                break;
            case TEXT_BUSINESS_VIEW:
                // Same first-match search as the procedure branch, looking for a TextQuery this
                // time. The text query adds select fields, parameter ids and transform rules, and
                // its full expression text becomes content.
                BusinessViewBO textViewBO = MetaDataRuntimeContext.getInstance().searchBusinessView(id);
                TextQuery textQuery = null;
                if (textViewBO != null) {
                    HashMap<String, AbstractQuery> textViewMap = textViewBO.getQueries();
                    Iterator keyIterator = textViewMap.keySet().iterator();
                    while (keyIterator.hasNext()) {
                        String key = (String) keyIterator.next();
                        if (textViewMap.get(key) instanceof TextQuery) {
                            textQuery = (TextQuery) textViewMap.get(key);
                            break;
                        }
                    }
                }
                if (textQuery != null) {
                    refIdList.add(textViewBO.getDataSourceID());
                    List<AbstractFieldBO> textFieldList = textQuery.getSelectFields();
                    if (textFieldList != null) {
                        for (AbstractFieldBO textField : textFieldList) {
                            refIdList.add(textField.getId());
                        }
                    }
                    // Added without a null check, unlike the select field list above.
                    refIdList.addAll(textQuery.getParameterIDList());
                    List<BusinessViewOutputFieldBO> outFields = textViewBO.getWorkspace().getOutputFieldList();
                    if (outFields != null) {
                        for (BusinessViewOutputFieldBO outField : outFields) {
                            String ruleId = outField.getTransformRule();
                            if (ruleId != null && !"none".equalsIgnoreCase(ruleId)) {
                                refIdList.add(ruleId);
                            }
                        }
                    }
                    content = textQuery.getExpressionText();
                }
                break;
            case RAWSQL_BUSINESS_VIEW:
                // A raw SQL view adds its data source, parameters and transform rules but no
                // select fields. Its expression text becomes content.
                BusinessViewBO rawSqlViewBO = MetaDataRuntimeContext.getInstance().searchBusinessView(id);
                RawSqlQuery rawSqlQuery = null;
                if (rawSqlViewBO != null) {
                    HashMap<String, AbstractQuery> rawSqlViewMap = rawSqlViewBO.getQueries();
                    Iterator keyIterator = rawSqlViewMap.keySet().iterator();
                    while (keyIterator.hasNext()) {
                        String key = (String) keyIterator.next();
                        if (rawSqlViewMap.get(key) instanceof RawSqlQuery) {
                            rawSqlQuery = (RawSqlQuery) rawSqlViewMap.get(key);
                            break;
                        }
                    }
                }
                if (rawSqlQuery != null) {
                    refIdList.add(rawSqlViewBO.getDataSourceID());
                    refIdList.addAll(rawSqlQuery.getParameterIDList());
                    List<BusinessViewOutputFieldBO> outFields = rawSqlViewBO.getWorkspace().getOutputFieldList();
                    if (outFields != null) {
                        for (BusinessViewOutputFieldBO outField : outFields) {
                            String ruleId = outField.getTransformRule();
                            if (ruleId != null && !"none".equalsIgnoreCase(ruleId)) {
                                refIdList.add(ruleId);
                            }
                        }
                    }
                    content = rawSqlQuery.getExpressionText();
                }
                break;
            case JAVA_BUSINESS_VIEW:
                // A Java view refers to the parent catalog element of its query definition as well
                // as the definition itself. It adds no transform rules.
                BusinessViewBO javaViewBO = MetaDataRuntimeContext.getInstance().searchBusinessView(id);
                JavaQuery javaQuery = null;
                if (javaViewBO != null) {
                    HashMap<String, AbstractQuery> javaViewMap = javaViewBO.getQueries();
                    Iterator keyIterator = javaViewMap.keySet().iterator();
                    while (keyIterator.hasNext()) {
                        String key = (String) keyIterator.next();
                        if (javaViewMap.get(key) instanceof JavaQuery) {
                            javaQuery = (JavaQuery) javaViewMap.get(key);
                            break;
                        }
                    }
                }
                if (javaQuery != null) {
                    ICatalogElement dsE = cts.getParentCatalogElement(javaQuery.getJavaQueryDefineId());
                    if (dsE != null) {
                        refIdList.add(dsE.getId());
                    }
                    refIdList.add(javaQuery.getJavaQueryDefineId());
                    List<AbstractFieldBO> javaFieldList = javaQuery.getSelectFields();
                    if (javaFieldList != null) {
                        for (AbstractFieldBO javaField : javaFieldList) {
                            refIdList.add(javaField.getId());
                        }
                    }
                    Map<String, String> javaParamMap = javaQuery.getParamMap();
                    if (javaParamMap != null) {
                        refIdList.addAll(javaParamMap.values());
                    }
                    content = javaQuery.getSelectPartExpressionText();
                }
                break;
            case BUSINESS_VIEW:
                // A SQL business view refers to its data source and any referenced themes. Each
                // SQLQuery also adds its select fields and every table in its link graph, and
                // contributes its WHERE and HAVING text to content. Other query kinds contribute
                // only their expression text.
                BusinessViewBO sqlViewBO = MetaDataRuntimeContext.getInstance().searchBusinessView(id);
                if (sqlViewBO != null) {
                    refIdList.add(sqlViewBO.getDataSourceID());
                    ArrayList<String> themeIds = sqlViewBO.getRefThemeIds();
                    if (themeIds != null && themeIds.size() > 0) {
                        refIdList.addAll(themeIds);
                    }
                    // Each piece is followed by a space. For example, one SQLQuery with WHERE
                    // "a>1" and HAVING "b<2" gives "a>1 b<2 ".
                    content = "";
                    HashMap<String, AbstractQuery> sqlViewMap = sqlViewBO.getQueries();
                    for (String key : sqlViewMap.keySet()) {
                        AbstractQuery query = sqlViewMap.get(key);
                        if (query instanceof SQLQuery) {
                            SQLQuery sqlQuery = (SQLQuery) query;
                            List<AbstractFieldBO> sqlFieldList = sqlQuery.getSelectFields();
                            if (sqlFieldList != null) {
                                for (AbstractFieldBO sqlField : sqlFieldList) {
                                    refIdList.add(sqlField.getId());
                                }
                            }
                            TableLinksGraphBO sqlGraph = sqlQuery.getGraph();
                            if (sqlGraph != null) {
                                refIdList.addAll(sqlGraph.getAllRelatedTableID());
                            }
                            content += sqlQuery.getWherePartExpressionText() + " " +
                                    sqlQuery.getHavingPartExpressionText() + " ";
                        } else {
                            content += query.getExpression().getExpressionText() + " ";
                        }
                    }
                    List<CalcFieldBO> sqlCalcFields = sqlViewBO.getCalcFields();
                    if (sqlCalcFields != null) {
                        for (CalcFieldBO sqlCalcField : sqlCalcFields) {
                            refIdList.add(sqlCalcField.getId());
                        }
                    }
                    refIdList.addAll(sqlViewBO.getParameterIDList());
                    List<BusinessViewOutputFieldBO> outFields = sqlViewBO.getWorkspace().getOutputFieldList();
                    if (outFields != null) {
                        for (BusinessViewOutputFieldBO outField : outFields) {
                            String ruleId = outField.getTransformRule();
                            if (ruleId != null && !"none".equalsIgnoreCase(ruleId)) {
                                refIdList.add(ruleId);
                            }
                        }
                    }
                    // Every link view of the view's data source is added, whatever the global
                    // table links setting, unlike the theme branch.
                    List<TableLinkView> linkViews =
                            GaltaNorDAOFactory
                                    .getTableLinkViewDAO()
                                    .getByDsId(
                                            sqlViewBO.getDataSourceID());
                    if (linkViews != null) {
                        for (TableLinkView linkView : linkViews) {
                            refIdList.add(linkView.getId());
                        }
                    }
                }
                break;
            case SIMPLE_REPORT:
                final Report report = GaltaNorDAOFactory.getReportDAO().load(id);
                if (report != null) {
                    // The report XML is parsed, and the id attribute of the first businessview
                    // element under the first report element is taken as the referenced view.
                    Document doc = XmlUtility.parse(report.getContent());
                    Element root = (Element) doc.getElementsByTagName("report").item(0);
                    Element bizViewElem = (Element) root.getElementsByTagName("businessview").item(0);
                    String bizViewId = bizViewElem.getAttribute("id");
                    refIdList.add(bizViewId);
                    if (mas != null) {
                        String resType = CatalogElementType.SIMPLE_REPORT.name();
                        // The pack list is fetched from the macro service only once per reset and
                        // then reused for every report.
                        if (this.resourcePacks == null) {
                            this.resourcePacks = mas.getResourcePacksByType(resType);
                        }
                        if (this.resourcePacks != null && this.resourcePacks.size() > 0) {
                            BusinessView bv =
                                    GaltaNorDAOFactory.getBusinessViewDAO().load(bizViewId);
                            if (bv != null) {
                                doc = XmlUtility.parse(bv.getDefineXml());
                                root = (Element) doc.getFirstChild();
                                // The datasource-id attribute of the view definition's root node
                                // is passed to pack matching, together with the report and view
                                // ids, under the keys used below.
                                String dsId = root.getAttribute("datasource-id");
                                HashMap<String, String> map = new HashMap<String, String>();
                                map.put("SIMPLEREPORTID", id);
                                map.put("DATESOURCEID", dsId);
                                map.put("BUSINESSVIEWID", bizViewId);
                                for (IResourcePack pack : resourcePacks) {
                                    // Every pack whose matches accepts this key map becomes a
                                    // reference, so one report can refer to several packs.
                                    if (pack.matches(map)) {
                                        refIdList.add(pack.getId());
                                    }
                                }
                            }
                        }
                        // Macro modules registered for this report id are also references. Both
                        // lookups are skipped when no macro service is available.
                        List<? extends IMacroModule> mods = mas.getMacroModulesByResId(id);
                        if (mods != null) {
                            for (IMacroModule mod : mods) {
                                refIdList.add(mod.getId());
                            }
                        }
                    }
                }
                break;
            case TRANSFORMRULE:
                final TransformRule transformRule = ms.getTransformRule(id);
                if (transformRule != null) {
                    refIdList.add(transformRule.getDataSource().getId());
                    content = transformRule.getRuleValue();
                }
                break;
            case TASK:
                final TaskBO taskBean = TaskFactory.load(id);
                if (taskBean != null) {
                    // The task type decides the cast and what is recorded. A self-defined task
                    // contributes only its template script as content, a fill-data task its data
                    // source and table, and export tasks their report id. Other task types add
                    // nothing.
                    if (taskBean.getType() == TaskType.SELFDEFINE) {
                        final SelfDefineTaskBO selfDefineTaskBean = (SelfDefineTaskBO) taskBean;
                        content = selfDefineTaskBean.getTemplateScript();
                    } else if (taskBean.getType() == TaskType.FILLDATA) {
                        final FillDataTaskBO fillDataTaskBean = (FillDataTaskBO) taskBean;
                        refIdList.add(fillDataTaskBean.getDatasrcid());
                        refIdList.add(fillDataTaskBean.getTableid());
                    } else if (taskBean.getType() == TaskType.EXPORTREPORT) {
                        final ExportReportTaskBO exportReportTaskBean = (ExportReportTaskBO) taskBean;
                        refIdList.add(exportReportTaskBean.getReportId());
                    } else if (taskBean.getType() == TaskType.EXPORTPAGE) {
                        final ExportPageTaskBO exportPageTaskBean = (ExportPageTaskBO) taskBean;
                        refIdList.add(exportPageTaskBean.getReportId());
                    }
                }
                break;
            case SCHEDULE:
                final ScheduleBO scheduleBean = ScheduleFactory.load(id);
                if (scheduleBean != null) {
                    // A schedule refers to each of its tasks. Each entry is cast to TaskBO to read
                    // its id.
                    List<ITask> alltask = scheduleBean.getAlltask();
                    for (ITask task : alltask) {
                        TaskBO taskBO = (TaskBO) task;
                        refIdList.add(taskBO.getId());
                    }
                }
                break;
            default:
                break;
        }
        // Ids parsed from the gathered text are appended after the direct references.
        if (content != null) {
            refIdList.addAll(getIdsFromText(content));
        }
        // On every 1000th accepted call (1000, 2000, and so on), the composite module cache is
        // cleared.
        if (this.count % 1000 == 0) {
            CatalogTreeModule.getInstance().getCompositeModule().clearCache();
        }
        return new RefResource(refIdList, affIdList, content, path);
    }

    /**
     * Parses text with the expression service and collects each node's id, or "func_" plus the
     * trimmed name for FUNCTION nodes without an id. If parsing throws BOFException, it falls back
     * to the regular expressions below. Null text gives an empty list.
     */
    private List<String> getIdsFromText(String text) {
        List<String> result = new ArrayList<String>();
        if (text != null) {
            try {
                ArrayList<NodeData> datas = ExpressionService.getInstance().getExprNodeSequence(text);
                if (datas != null) {
                    for (NodeData data : datas) {
                        if (data.getId() != null) {
                            result.add(data.getId());
                        } else {
                            String dataName = data.getName();
                            if (dataName != null && "FUNCTION".equals(data.getType())) {
                                result.add("func_" + dataName.trim());
                            }
                        }
                    }
                }
            } catch (BOFException ex) {
                Matcher matcher = Pattern.compile("\\^[TCPSAI]_([\\S^]+?)\\^").matcher(text);
                while (matcher.find()) {
                    result.add(matcher.group(1));
                }
                // Function calls written as "^F_" plus a name and an opening parenthesis. For
                // example, "^F_sum (x)" yields "func_sum", the same form as the parsed branch.
                matcher = Pattern.compile("\\^F_([\\S]+?)\\s*\\(").matcher(text);
                while (matcher.find()) {
                    result.add("func_" + matcher.group(1));
                }
            }
        }
        return result;
    }

    /**
     * Builds "SCHEMA." or "SCHEMA.TEMP." followed by the data source name, a dot and the schema
     * name. For example, source "orcl" with schema "HR" gives "SCHEMA.orcl.HR". An id containing
     * ".TEMP.orcl." gives "SCHEMA.TEMP.orcl.HR". A missing schema becomes the literal "null". A
     * null source or id returns null.
     */
    private String buildSchemaId(final DataSource ds, String schemaName, final String resId) {
        if (ds == null || resId == null) {
            return null;
        } else {
            if (schemaName == null) {
                schemaName = "null";
            }
            String dsName = ds.getName();
            boolean isTemp = (resId.indexOf(".TEMP." + dsName + ".") != -1);
            return (isTemp ? "SCHEMA.TEMP." : "SCHEMA.") + dsName + "." + schemaName;
        }
    }

    /**
     * Collects report ids from a URL (isUrl true) or from script calls to context.open*. Comments
     * of a script are stripped first, so ids inside commented-out code are not returned; a URL is
     * taken as it is. It returns an empty list for null text.
     */
    private List<String> getTargetReportIds(String text, boolean isUrl) {
        List<String> result = new ArrayList<String>();
        // Only scripts are stripped of comments. A URL is matched as it stands.
        text = isUrl ? text : removeCommentText(text);
        if (text == null) {
            return result;
        }
        String regex = null;
        Matcher matcher = null;
        if (isUrl) {
            // A quote is appended so an id at the very end still has a terminator. For example,
            // "view.jsp?id=R1" becomes "view.jsp?id=R1'" and yields "R1", and "id=R2&x=1" yields
            // "R2". Only the first match is kept.
            matcher = Pattern.compile("id=([\"'])?(\\S+?)[\"'&]", Pattern.CASE_INSENSITIVE).matcher(text + "'");
            if (matcher.find()) {
                result.add(matcher.group(2));
            }
        } else {
            // Whitespace runs are collapsed to single spaces, so a call split across lines still
            // matches and the variable lookup below sees single spaces.
            text = text.replaceAll("\\s+", " ");
            // Matches context.openURL, openReport, openReportWithExtraFields and
            // openReportInNewWindow. Group 1 tells URL from report opens, and group 3 is the first
            // argument, up to a space, comma or closing parenthesis.
            regex = "context\\.open(URL|Report(WithExtraFields|InNewWindow|))\\s*\\(\\s*([\\S]+?)[\\s,)]";
            matcher = Pattern.compile(regex).matcher(text);
            while (matcher.find()) {
                // The flag is reset for each match, so one script can mix URL opens, whose value
                // is searched for id=, with report opens, whose value is the id itself.
                isUrl = "URL".equals(matcher.group(1));
                String firstParam = matcher.group(3);
                // A quoted first argument is used directly. For example, context.openReport("R1",
                // p) gives R1.
                Matcher matcher2 = Pattern.compile("^[\"'](.+)[\"']$").matcher(firstParam);
                String value = null;
                if (matcher2.find()) {
                    value = matcher2.group(1);
                } else {
                    // the first argument is a variable name: look up its string assignment
                    matcher2 =
                            Pattern.compile("\\s+" + Pattern.quote(firstParam) + "\\s*=\\s*[\"'](\\S+)[\"']")
                                    .matcher(text);
                    if (matcher2.find()) {
                        value = matcher2.group(1);
                    }
                }
                if (value == null) {
                    // Arguments that are neither a quoted literal nor a variable with a string
                    // assignment are skipped.
                    continue;
                }
                if (isUrl) {
                    matcher2 =
                            Pattern.compile("id=([\"'])?(\\S+?)[\"'&]", Pattern.CASE_INSENSITIVE)
                                    .matcher(value + "'");
                    if (matcher2.find()) {
                        result.add(matcher2.group(2));
                    }
                } else {
                    result.add(value);
                }
            }
        }
        return result;
    }

    /**
     * Line comments are removed first; because "." does not match a line break, each one ends at
     * its line. Block comments are removed next, with DOTALL so they can span lines and a lazy
     * match so each ends at the first closing marker. Null text is returned unchanged.
     */
    private static String removeCommentText(String text) {
        if (text != null) {
            text = text.replaceAll("//.*", "");
            Pattern p = Pattern.compile("/[*].*?[*]/", Pattern.DOTALL);
            Matcher m = p.matcher(text);
            text = m.replaceAll("");
        }
        return text;
    }
}
