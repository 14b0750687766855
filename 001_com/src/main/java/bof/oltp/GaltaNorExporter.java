/*
 * Streams catalog tree elements into XML through a SAX TransformerHandler, one XML element per
 * catalog node, named after the node's type string. accept checks an element's type against a
 * fixed set, and export turns that type into a CatalogElementType and hands it to a writer for
 * that kind. Most writers follow the same steps: build the base attributes with buildAttributes,
 * add fields loaded through a GaltaNorDAOFactory DAO, open the element, write CDATA children and
 * nested resources, call exportPermission, then close the element. Every startElement needs its
 * matching endElement on the same handler for the output to stay well formed. Data-source and
 * business-theme writers walk descendants through catalogTreeModule, and in most places they skip
 * nodes the current user cannot READ.
 */
package bof.oltp;

import bof.BOFException;
import bof.catalogtree.CatalogTreeErrorCode;
import bof.catalogtree.Exporter;
import bof.catalogtree.ICatalogElement;
import bof.catalogtree.ICatalogTreeModule;
import bof.catalogtree.PurviewType;
import bof.catalogtree.ResourceTreeNode;
import bof.catalogtree.ResourceTreeNodeDAO;
import bof.config.ISystemConfig;
import bof.macro.IMacroGuide;
import bof.macro.IMacroModule;
import bof.macro.IMacroService;
import bof.repository.IDAOModule;
import bof.repository.OperationLogType;
import bof.repository.OperationLogTypeDAO;
import bof.usermanager.IUserManagerModule;
import bof.util.StringUtil;
import bof.util.XmlUtility;

import com.galtanor.client.maparea.MapAreaService;
import com.galtanor.client.relationpane.RelationPaneService;
import com.galtanor.repository.BasicField;
import com.galtanor.repository.BasicProcedure;
import com.galtanor.repository.BasicProcedureField;
import com.galtanor.repository.BasicProcedureParam;
import com.galtanor.repository.BasicTable;
import com.galtanor.repository.BusinessAttribute;
import com.galtanor.repository.BusinessTheme;
import com.galtanor.repository.BusinessView;
import com.galtanor.repository.CalcField;
import com.galtanor.repository.DataFormat;
import com.galtanor.repository.DataSource;
import com.galtanor.repository.ExcelTemplate;
import com.galtanor.repository.Filter;
import com.galtanor.repository.GaltaNorDAOFactory;
import com.galtanor.repository.ITableLink;
import com.galtanor.repository.JavaQueryDefine;
import com.galtanor.repository.JavaQueryDefineField;
import com.galtanor.repository.JumpRule;
import com.galtanor.repository.MapArea;
import com.galtanor.repository.Parameter;
import com.galtanor.repository.Report;
import com.galtanor.repository.RowPermission;
import com.galtanor.repository.TableLink;
import com.galtanor.repository.TableLinkView;
import com.galtanor.repository.TempTable;
import com.galtanor.repository.TransformRule;
import com.galtanor.repository.URLLink;
import com.galtanor.repository.UserProperty;
import com.galtanor.util.CatalogElementType;

import java.io.CharArrayWriter;
import java.io.Reader;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.xml.transform.sax.TransformerHandler;

import org.apache.log4j.Logger;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.AttributesImpl;

/**
 * Exporter subclass that writes straight into the handler it is given and builds no document tree.
 * Each nested call emits its own start and end events at that point, so the order of calls below
 * is the order of elements in the output. catalogTreeModule, used throughout, is inherited from
 * Exporter.
 */
public class GaltaNorExporter extends Exporter {
    
    private static final Logger log = Logger.getLogger(GaltaNorExporter.class);

    /**
     * The 25 type names accept answers with. Each one also has a case in export's switch. A name
     * added here without a matching case ends in export's default branch: a warning is logged and
     * nothing is written. A name that is not a CatalogElementType constant makes valueOf throw.
     */
    private Set<String> acceptableTypes = new HashSet<String>(Arrays.asList(new String[] { 
            "PROC_BUSINESS_VIEW",
            "TEXT_BUSINESS_VIEW",
            "RAWSQL_BUSINESS_VIEW",
            "BUSINESS_VIEW",
            "SIMPLE_REPORT",
            "BUSINESS_THEME",
            "PARAM",
            "CALC_FIELD",
            "FILTER",
            "DATASOURCE",
            "UNIONDATASOURCE",
            "JAVA_DATASOURCE",
            "JAVA_QUERY_DEFINE",
            "JAVA_BUSINESS_VIEW",
            "MACRO",
            "JUMPRULE",
            "USER_PROPERTY",
            "TRANSFORMRULE",
            "DATAFORMATS",
            "OPTIONS",
            "FILE_RESOURCE",
            "URL",
            "BI3OLAP_REPORT",
            "MAPAREA_MANAGE",
            "SECURITY_MANAGER"
    }));

    /**
     * Passes both modules to Exporter unchanged. The catalog tree module arrives here and the
     * writers below reach it as catalogTreeModule.
     */
    public GaltaNorExporter(IUserManagerModule userManagerModule,
            ICatalogTreeModule catalogTreeModule) {
        super(userManagerModule, catalogTreeModule);
    }

    @Override
    public boolean accept(ICatalogElement element) {
        // The test is an exact, case-sensitive match on the type string. A null type yields false,
        // because HashSet accepts a null lookup.
        return acceptableTypes.contains(element.getType());
    }

    @Override
    public void export(ICatalogElement element, TransformerHandler handler) throws SAXException {
        
        // valueOf throws IllegalArgumentException for any string that is not a constant name, so
        // the type must already be a known constant, such as one that passed accept.
        CatalogElementType type = CatalogElementType.valueOf(element.getType());
        switch (type) {
        // The stored-procedure, SQL-text and custom-SQL views, BUSINESS_VIEW and
        // JAVA_BUSINESS_VIEW all share exportBizView. The written tag is element.getType(), so the
        // kinds stay distinct in the output.
        case PROC_BUSINESS_VIEW: // 存储过程可视化
            exportBizView(element, handler);
            break;
        case TEXT_BUSINESS_VIEW: // sql文本可视化
            exportBizView(element, handler);
            break;
        case RAWSQL_BUSINESS_VIEW: // 自定义sql可视化
            exportBizView(element, handler);
            break;
        case BUSINESS_VIEW:
            exportBizView(element, handler);
            break;
        // SIMPLE_REPORT goes to the same writer that the public exportFlexibleReport uses once its
        // own type check passes.
        case SIMPLE_REPORT:
            exportSimpleReport(element, handler);
            break;
        case BUSINESS_THEME:
            exportBizTheme(element, handler);
            break;
        case PARAM:
            exportParam(element, handler);
            break;
        case CALC_FIELD:
            exportCalcField(element, handler);
            break;
        case FILTER:
            exportFilter(element, handler);
            break;
        // DATASOURCE and UNIONDATASOURCE share one writer and differ only in the tag name taken
        // from the element's type.
        case DATASOURCE:
            exportDataSource(element, handler);
            break;
        case UNIONDATASOURCE:
            exportDataSource(element, handler);
            break;
        // MACRO and JUMPRULE both go to exportMacro, which loads a JumpRule by the element id in
        // either case.
        case MACRO:
            exportMacro(element, handler);
            break;
        case JUMPRULE:
            exportMacro(element, handler);
            break;
        case USER_PROPERTY:
            exportUserProperty(element, handler);
            break;
        case TRANSFORMRULE:
            exportTransformRule(element, handler);
            break;
        case DATAFORMATS:
            exportDataFormats(element, handler);
            break;
        case OPTIONS:
            exportOptions(element, handler);
            break;
        case JAVA_DATASOURCE:
            exportJavaDataSource(element, handler);
            break;
        case JAVA_QUERY_DEFINE:
            exportJavaQueryDefine(element, handler);
            break;
        case JAVA_BUSINESS_VIEW:
            exportBizView(element, handler);
            break;
        case FILE_RESOURCE:
            exportFileResource(element, handler);
            break;
        // URL has no break, so it falls through and shares BI3OLAP_REPORT's writer.
        case URL: 
        case BI3OLAP_REPORT:
            exportUrlLink(element, handler);
            break;
        case MAPAREA_MANAGE:
            exportMapAreas(element, handler);
            break;
        case SECURITY_MANAGER:
            exportUserManagerInfo(element, handler);
            break;
        // Reached for a valid constant that has no case above. Nothing is opened on the handler,
        // so the surrounding output stays balanced.
        default:
            log.warn("Unknown type:" + type.name());
            break;
        }
        
    }
    
    /**
     * Reads one row of t_fileresource by catalog id and writes the c_content column as CDATA
     * inside a "content" child. The not-exist exception below is thrown inside the try, and the
     * catch here passes it and any other error on to the caller.
     */
    private void exportFileResource(ICatalogElement element, TransformerHandler handler) throws SAXException {
        // The catalog attributes come first, and the row's columns are appended to the same object
        // before startElement.
        AttributesImpl attrs = buildAttributes(element);
        
        // The connection comes from the module-wide DAO module. Only the statement and the result
        // set are closed in the finally block below.
        IDAOModule idaom = GaltaNorModule.getInstance().getDaoModule();
		Connection conn = idaom.getConnection();
		
		ResultSet rs = null;
		PreparedStatement stmt = null;
		try {
		    // Columns are read by position: 1 is c_type, 2 is c_content, 3 is c_setting and 4 is
		    // c_orgname. Reordering the select list changes which value lands in which attribute.
		    stmt = conn.prepareStatement("select c_type,c_content,c_setting,c_orgname from t_fileresource where c_id = ?");
		    stmt.setString(1, element.getId());
            rs = stmt.executeQuery();
            // Only the first matching row is used. Further rows with the same c_id are ignored.
            if (rs.next()) {
                
                XmlUtility.addAttribute(attrs, "setting", rs.getString(3));
	            XmlUtility.addAttribute(attrs, "orgname", rs.getString(4));
	            
	            // imageinfo does not come from the query. It is the extended value of the resource
	            // tree node loaded separately by the same id.
	            ResourceTreeNode node = ResourceTreeNodeDAO.getInstance().load(element.getId());
	            XmlUtility.addAttribute(attrs, "imageinfo", node.getExtended());
	            XmlUtility.addAttribute(attrs, "filetype", rs.getString(1));
	            // Every attribute has to be in attrs by this point, because the start tag fixes
	            // the attribute list.
	            handler.startElement("", "", element.getType(), attrs);
                handler.startElement("", "", "content", new AttributesImpl());
                
                handler.startCDATA();
                // The character stream is drained in 4096-char chunks into a growing buffer. For
                // example, 10000 chars are read as 4096, 4096 and 1808, and then read returns -1,
                // which ends the loop.
                char[] buff = new char[4096];
                CharArrayWriter caw = new CharArrayWriter();
                
                int readed;
                Reader r = rs.getCharacterStream(2);
                while((readed = r.read(buff)) > 0) {
                    caw.write(buff, 0, readed);
                }
                r.close();
                caw.close();
                
                buff = caw.toCharArray();
                // The whole content goes out in one characters call inside the CDATA section, so
                // it is written as a single CDATA block.
                handler.characters(buff, 0, buff.length);
                handler.endCDATA();
                handler.endElement("", "", "content");
                handler.endElement("", "", element.getType());
            } else {
                // This is a RuntimeException, so the catch below rethrows it as it is rather than
                // wrapping it.
                throw new IllegalArgumentException("FileResource '" + element.getId() + "' not exist.");
            }
		} catch (Exception e) {
		    // errors while exporting a file resource are passed on to the caller
		    if (e instanceof RuntimeException) {
		        // Unchecked exceptions, including the not-exist one above, reach the caller
		        // unchanged. Checked ones such as SQLException or IOException are wrapped so they
		        // fit the SAXException signature.
		        throw (RuntimeException) e;
		    }
		    throw new SAXException(e);
		} finally {
		    // The statement is closed before its result set, and any error while closing is
		    // dropped so it cannot replace an exception already on its way out.
		    try {
		        if (stmt != null) {
	                stmt.close();
	                stmt = null;
    		    }
    		    if (rs != null) {
    		        rs.close();
    		        rs = null;
    		    }
		    } catch (Exception e) {
		        // ignore
		    }
		}
    }

    /**
     * The JumpRule is loaded before any output, so a missing record throws without leaving a
     * half-written element. Its fields become attributes of an element with no content.
     */
    @SuppressWarnings("unchecked")
    private void exportMacro(ICatalogElement element, TransformerHandler handler) throws SAXException {
        AttributesImpl attrs = buildAttributes(element);
        JumpRule jumpRule = GaltaNorDAOFactory.getJumpRuleDAO().load(element.getId());
        if(jumpRule == null){
            throw new IllegalArgumentException("JumpRule '" + element.getId() + "' not exist.");            
        }
        XmlUtility.addAttribute(attrs, "id", jumpRule.getId());
        XmlUtility.addAttribute(attrs, "name", jumpRule.getName());
        XmlUtility.addAttribute(attrs, "alias", jumpRule.getAlias());
        XmlUtility.addAttribute(attrs, "desc", jumpRule.getDesc());
        XmlUtility.addAttribute(attrs, "matcherDefine", jumpRule.getMatcherDefine());
        XmlUtility.addAttribute(attrs, "display", jumpRule.getDisplay());
        XmlUtility.addAttribute(attrs, "action", jumpRule.getAction());
        // The start tag is followed at once by its end tag, giving an empty element that carries
        // only attributes.
        handler.startElement("", "", element.getType(), attrs);
        handler.endElement("", "", element.getType());
    }

    /**
     * Same pattern as exportMacro. The lookup happens before output, so a missing UserProperty
     * throws before anything is written.
     */
    private void exportUserProperty(ICatalogElement element, TransformerHandler handler) throws SAXException {
        AttributesImpl attrs = buildAttributes(element);
        UserProperty userProperty = GaltaNorDAOFactory.getUserPropertyDAO().load(element.getId());
        if (userProperty == null) {
            throw new IllegalArgumentException("UserProperty '" + element.getId() + "' not exist.");
        }
        XmlUtility.addAttribute(attrs, "id", userProperty.getId());
        XmlUtility.addAttribute(attrs, "name", userProperty.getName());
        XmlUtility.addAttribute(attrs, "alias", userProperty.getAlias());
        XmlUtility.addAttribute(attrs, "desc", userProperty.getDesc());
        XmlUtility.addAttribute(attrs, "expression", userProperty.getExpression());
        // The data source is written as its id, and the data type as the value of getSQLType on
        // the property's type.
        XmlUtility.addAttribute(attrs, "dataSource", userProperty.getDataSource().getId());
        XmlUtility.addAttribute(attrs, "dataType", userProperty.getDataType().getSQLType());
        
        handler.startElement("", "", element.getType(), attrs);
        handler.endElement("", "", element.getType());
    }

    /**
     * A missing TransformRule throws before output. Otherwise all of its fields, including the
     * owning data source's id, go into the attributes of an empty element.
     */
    private void exportTransformRule(ICatalogElement element, TransformerHandler handler) throws SAXException {
        AttributesImpl attrs = buildAttributes(element);
        TransformRule transformRule = GaltaNorDAOFactory.getTransformRuleDAO().load(element.getId());
        if (transformRule == null) {
            throw new IllegalArgumentException("TransformRule '" + element.getId() + "' not exist.");
        }
        XmlUtility.addAttribute(attrs, "id", transformRule.getId());
        XmlUtility.addAttribute(attrs, "name", transformRule.getName());
        XmlUtility.addAttribute(attrs, "alias", transformRule.getAlias());
        XmlUtility.addAttribute(attrs, "dataSource", transformRule.getDataSource().getId());
        XmlUtility.addAttribute(attrs, "ruleType", transformRule.getRuleType());
        XmlUtility.addAttribute(attrs, "ruleValue", transformRule.getRuleValue());
        XmlUtility.addAttribute(attrs, "ruleDefine", transformRule.getRuleDefine());
        XmlUtility.addAttribute(attrs, "desc", transformRule.getDesc());
        handler.startElement("", "", element.getType(), attrs);
        handler.endElement("", "", element.getType());
    }
    
    /**
     * Called only from exportDataSource when the request asks for row permissions. The
     * rowPermissions wrapper is written even when the data source has no rows.
     */
    private void exportRowPermission(DataSource dataSource, TransformerHandler handler) throws SAXException {
        List<RowPermission> lRowPermission = GaltaNorDAOFactory.getRowPermissionDAO().findObjectsByDsID(dataSource.getId());
        AttributesImpl attrs;
        handler.startElement("", "", "rowPermissions", new AttributesImpl());
        for (RowPermission rowPermission : lRowPermission) {
            attrs = new AttributesImpl();
            attrs.addAttribute("", "", "id", "", rowPermission.getId());
            attrs.addAttribute("", "", "table", "", rowPermission.getTable().getId());
            // Adding "" turns priority into text, and the same is done for isapplicable on the
            // next line.
            attrs.addAttribute("", "", "priority", "", rowPermission.getPriority()+"");
            attrs.addAttribute("", "", "isapplicable", "", rowPermission.getIsApplicable()+"");
            handler.startElement("", "", "row", attrs);
            handler.startElement("", "", "expression", new AttributesImpl());
            handler.startCDATA();
            // A null expression becomes an empty CDATA section rather than a missing child, so
            // every row has both an expression and an applyrange child.
            char[] buffExpr = StringUtil.nullToEmpty(rowPermission.getExpression()).toCharArray();
            handler.characters(buffExpr, 0, buffExpr.length);
            handler.endCDATA();
            handler.endElement("", "", "expression");

            handler.startElement("", "", "applyrange", new AttributesImpl());
            handler.startCDATA();
            char[] buffRange = StringUtil.nullToEmpty(rowPermission.getApplyRangeDefine()).toCharArray();
            handler.characters(buffRange, 0, buffRange.length);
            handler.endCDATA();
            handler.endElement("", "", "applyrange");
            handler.endElement("", "", "row");
        }        
        handler.endElement("", "", "rowPermissions");
    }

    /**
     * Writes every data format the DAO holds, not only those below this element. The element
     * supplies only the wrapper's attributes.
     */
    @SuppressWarnings("unchecked")
    private void exportDataFormats(ICatalogElement element, TransformerHandler handler) throws SAXException {
        List<DataFormat> lDataFormat = GaltaNorDAOFactory.getDataFormatDAO().findAll();
        AttributesImpl attrs;
        handler.startElement("", "", element.getType(), buildAttributes(element));
        for (DataFormat dataFormat : lDataFormat) {
            attrs = new AttributesImpl();
            attrs.addAttribute("", "", "name", "", dataFormat.getName());
            // type and viewType are written by enum constant name, and decimal and scale by
            // String.valueOf. Optional text fields are mapped from null to an empty string.
            attrs.addAttribute("", "", "type", "", dataFormat.getType().name());
            attrs.addAttribute("", "", "prefix", "", StringUtil.nullToEmpty(dataFormat.getPrefix()));
            attrs.addAttribute("", "", "suffix", "", StringUtil.nullToEmpty(dataFormat.getSuffix()));
            attrs.addAttribute("", "", "viewType", "", dataFormat.getViewType().name());
            attrs.addAttribute("", "", "decimal", "", String.valueOf(dataFormat.getDecimal()));
            attrs.addAttribute("", "", "scale", "", String.valueOf(dataFormat.getScale()));
            attrs.addAttribute("", "", "date", "", StringUtil.nullToEmpty(dataFormat.getDate()));
            attrs.addAttribute("", "", "time", "", StringUtil.nullToEmpty(dataFormat.getTime()));
            handler.startElement("", "", "row", attrs);
            handler.endElement("", "", "row");
        }        
        handler.endElement("", "", element.getType());
    }

    /**
     * Writes one row per system configuration, then an operationLogType section, both inside the
     * same element. System configs therefore always come before the log types.
     */
    private void exportOptions(ICatalogElement element, TransformerHandler handler) throws SAXException {
        List<ISystemConfig> lSystemConfig = GaltaNorModule.getInstance().getSystemConfigService().getSystemConfigs();
        AttributesImpl attrs;
        handler.startElement("", "", element.getType(), buildAttributes(element));
        for (ISystemConfig systemConfig : lSystemConfig) {
            attrs = new AttributesImpl();
            // The prefix test is case-sensitive, so a key such as "BOF.x" is still written.
            if(systemConfig.getKey().startsWith("bof.")){  // bof框架的配置不导出
                continue;
            }
            attrs.addAttribute("", "", "key", "", systemConfig.getKey());
            attrs.addAttribute("", "", "value", "", StringUtil.nullToEmpty(systemConfig.getValue()));
            attrs.addAttribute("", "", "longValue", "", StringUtil.nullToEmpty(systemConfig.getLongValue()));
            handler.startElement("", "", "row", attrs);
            handler.endElement("", "", "row");
        }
        // One log element per operation log type. write becomes the literal "true" or "false"
        // taken from isWriteLog.
        handler.startElement("", "", "operationLogType", new AttributesImpl());
        AttributesImpl sub_attrs;
        for (OperationLogType type : OperationLogTypeDAO.getInstance().findAll()) {
        	sub_attrs = new AttributesImpl();
        	sub_attrs.addAttribute("", "", "id", "", type.getId());
        	sub_attrs.addAttribute("", "", "write", "", type.isWriteLog() ? "true" : "false");
            handler.startElement("", "", "log", sub_attrs);
            handler.endElement("", "", "log");
        }
        
        handler.endElement("", "", "operationLogType");
        handler.endElement("", "", element.getType());
    }
    

    /**
     * The element has no attributes beyond the catalog ones. Its body is the query defines found
     * directly below it.
     */
    private void exportJavaDataSource(
            ICatalogElement element, TransformerHandler handler)
            throws SAXException{
        AttributesImpl attrs = buildAttributes(element);
        handler.startElement("", "", element.getType(), attrs);
        exportJavaDataSourceResources(element.getId(), element, handler);
        handler.endElement("", "", element.getType());
    }
    
    /**
     * Every direct child of dsId is passed to exportJavaQueryDefine, whatever its type, so each
     * child becomes a query-define element with its own field children.
     */
    private void exportJavaDataSourceResources(String dsId,
            ICatalogElement element, TransformerHandler handler)
            throws SAXException{
        List<?extends ICatalogElement> child;
        child = catalogTreeModule.getChildElements(dsId);
        for(ICatalogElement c : child){
            exportJavaQueryDefine(c,handler);
        }
    }

    /**
     * Unlike most writers, a missing JavaQueryDefine does not throw. The element is still written
     * with only its catalog attributes, and its field children follow.
     */
    private void exportJavaQueryDefine(
            ICatalogElement element, TransformerHandler handler)
            throws SAXException{
        JavaQueryDefine javaQueryDefine = GaltaNorDAOFactory.getJavaQueryDefineDAO().load(element.getId());
        AttributesImpl attrs = buildAttributes(element);
        if (javaQueryDefine != null) {
            XmlUtility.addAttribute(attrs, "classname", javaQueryDefine.getClassName());
            XmlUtility.addAttribute(attrs, "configs", javaQueryDefine.getConfigs());
        }
        handler.startElement("", "", element.getType(), attrs);
        exportJavaQueryDefineField(element,handler);
        handler.endElement("", "", element.getType());
    }
    
    /**
     * Writes the direct children of the query define inside its element. No READ check is made on
     * them.
     */
    @SuppressWarnings("unchecked")
    private void exportJavaQueryDefineField(
            ICatalogElement element, TransformerHandler handler)
            throws SAXException{
        // Each child's field record is loaded by the child's id. When no record is found, the
        // child carries only the catalog attributes.
        List<?extends ICatalogElement> children = catalogTreeModule.getChildElements(element.getId());
        for(ICatalogElement child : children){
            JavaQueryDefineField javaQueryDefineField = GaltaNorDAOFactory.getJavaQueryDefineFieldDAO().load(child.getId());
            AttributesImpl attrs = buildAttributes(child);
            if(javaQueryDefineField != null){
                XmlUtility.addAttribute(attrs, "dataformat", javaQueryDefineField.getDataFormat());
                XmlUtility.addAttribute(attrs, "datatype", javaQueryDefineField.getDataType());
                // defineid is the id of the query define the field record points to, which is read
                // from the record and not from the catalog parent.
                XmlUtility.addAttribute(attrs, "defineid", javaQueryDefineField.getQueryDefine().getId());
            }
            handler.startElement("", "", child.getType(), attrs);
            handler.endElement("", "", child.getType());
        }
        
    }
    
    /**
     * A missing DataSource throws before output. Otherwise the element holds the data source's
     * connection settings as attributes, its resources, and optionally its row permissions.
     */
    @SuppressWarnings("unchecked")
    private void exportDataSource(ICatalogElement element, TransformerHandler handler) throws SAXException {
        DataSource dataSource = GaltaNorDAOFactory.getDataSourceDAO().load(element.getId());
        if(dataSource == null){
            throw new IllegalArgumentException("DataSource '" + element.getId() + "' not exist.");
        }
        // Runs before any of the child lookups made in exportDataSourceResources, so the
        // descendants of this data source are prepared in the catalog module first.
        catalogTreeModule.initDescendants(element.getId());
        AttributesImpl attrs = buildAttributes(element);
        XmlUtility.addAttribute(attrs, "dbCharset", dataSource.getDbCharset());
        XmlUtility.addAttribute(attrs, "driver", dataSource.getDriver());
        XmlUtility.addAttribute(attrs, "password", dataSource.getPassword());
        XmlUtility.addAttribute(attrs, "url", dataSource.getUrl());
        XmlUtility.addAttribute(attrs, "user", dataSource.getUser());
        XmlUtility.addAttribute(attrs, "validationQuery", dataSource.getValidationQuery());
        XmlUtility.addAttribute(attrs, "driverType", dataSource.getDriverType());
        // The numeric settings are turned into text with Integer.toString because attribute values
        // are strings.
        XmlUtility.addAttribute(attrs, "maxConnection", Integer.toString(dataSource.getMaxConnection()));		
        XmlUtility.addAttribute(attrs, "transactionIsolation", Integer.toString(dataSource.getTransactionIsolation()));
        // Opened only after all attributes are set. Resources and row permissions are nested
        // inside and closed by the endElement at the end.
        handler.startElement("", "", element.getType(), attrs);
        
        exportDataSourceResources(dataSource, element, handler);
        
        // The flag comes from the current request through the state module. parseBoolean is true
        // only for "true" in any case, so "TRUE" exports row permissions, while "yes" or a missing
        // parameter (null) does not.
        boolean exportRowPermission = Boolean.parseBoolean(GaltaNorModule.getInstance().getStateModule().getRequest().getParameter("withRowPermission"));
        
        if(exportRowPermission){
            // Row permissions come after every resource section, just before the data source
            // element closes.
            this.exportRowPermission(dataSource, handler);
        }
        handler.endElement("", "", element.getType());
    }
    
    /**
     * Writes a data source's content in a fixed order: tables, procedures, the temp table
     * workspace, link views, calc fields, filters, links, and finally the data source's own
     * permission. The caller opens and closes the enclosing element.
     */
    public void exportDataSourceResources(DataSource dataSource, ICatalogElement element, TransformerHandler handler) throws SAXException {
        AttributesImpl attrs = null;
        for (BasicTable table : dataSource.getTables()) {
            exportBasicTable(table, handler);
        }
        for (BasicProcedure proc : dataSource.getProcedures()) {
            exportBasicProcedure(proc, handler);
        }
        // The temp table space is found by a fixed child name under the data source id. The
        // sections after it are found by child type under the catalog element's id.
        ICatalogElement tempTableSpace = catalogTreeModule.getChildElementByName(dataSource.getId(), "临时表空间");
        // Temp tables
        if (tempTableSpace != null) {
            // The workspace wrapper is written whenever the space node exists, even if none of its
            // tables turn out to be readable.
            handler.startElement("", "", CatalogElementType.TEMPTABLEWORKSPACE.name(), new AttributesImpl());
            for (ICatalogElement schema : catalogTreeModule.getChildElements(tempTableSpace.getId())) {
                // An unreadable schema skips all of its tables. A readable schema still checks
                // each table on its own.
                if (catalogTreeModule.isAccessible(schema.getId(), PurviewType.READ)) {
                    for (ICatalogElement table : catalogTreeModule.getChildElements(schema.getId())) {
                        if (catalogTreeModule.isAccessible(table.getId(), PurviewType.READ)) {
                            // A null TempTable is passed through, and exportTempTable then writes
                            // nothing for that table.
                            TempTable tempTable = GaltaNorDAOFactory.getTempTableDAO().load(table.getId());
                            exportTempTable(tempTable, handler);
                        }
                    }
                }
            }
            handler.endElement("", "", CatalogElementType.TEMPTABLEWORKSPACE.name());
        }
        
        // Table Link views
        ICatalogElement views = catalogTreeModule.getChildElementByType(element.getId(), CatalogElementType.LINK_VIEWS.name());
        // Only readable views are loaded. A view id with no stored record gives null, and
        // exportTableLinkView skips it.
        if (views != null) {
            handler.startElement("", "", CatalogElementType.LINK_VIEWS.name(), new AttributesImpl());
            for (ICatalogElement view : catalogTreeModule.getChildElements(views.getId())) {
                if (catalogTreeModule.isAccessible(view.getId(), PurviewType.READ)) {
                    TableLinkView linkView = GaltaNorDAOFactory.getTableLinkViewDAO().load(view.getId());
                    exportTableLinkView(linkView, handler);
                }
            }
            
            handler.endElement("", "", CatalogElementType.LINK_VIEWS.name());
        }
        
        // CalcFields
        ICatalogElement calcFields = catalogTreeModule.getChildElementByType(element.getId(), CatalogElementType.CALC_FIELDS.name());
        // The wrapper is opened here, and exportCalcFields fills it from this folder and its
        // readable subfolders.
        if (calcFields != null) {
            handler.startElement("", "", CatalogElementType.CALC_FIELDS.name(), new AttributesImpl());
            exportCalcFields(calcFields, handler);
            handler.endElement("", "", CatalogElementType.CALC_FIELDS.name());
        }
        
        // Filters
        ICatalogElement filters = catalogTreeModule.getChildElementByType(element.getId(), CatalogElementType.FILTERS.name());
        // Same as calc fields: one FILTERS wrapper, filled by exportFilters from the folder and
        // its readable subfolders.
        if (filters != null) {
            handler.startElement("", "", CatalogElementType.FILTERS.name(), new AttributesImpl());
            exportFilters(filters, handler);
            handler.endElement("", "", CatalogElementType.FILTERS.name());
        }
        
        // Links
        List<TableLink> links = GaltaNorDAOFactory.getTableLinkDAO().getByDataSource(dataSource.getId());
        // Links come from the DAO by data source id, not from the catalog tree, and are written
        // without a READ check. The links wrapper is written even when the list is empty.
        handler.startElement("", "", "links", new AttributesImpl());
        for (TableLink link : links) {
            attrs = new AttributesImpl();
            XmlUtility.addAttribute(attrs, "id", link.getId());
            XmlUtility.addAttribute(attrs, "linkType", link.getLinkType());
            XmlUtility.addAttribute(attrs, "srcTable", link.getSrcTable().getId());
            XmlUtility.addAttribute(attrs, "srcFieldId", link.getSrcField().getId());
            XmlUtility.addAttribute(attrs, "destTable", link.getDestTable().getId());
            XmlUtility.addAttribute(attrs, "destFieldId", link.getDestField().getId());
            XmlUtility.addAttribute(attrs, "expression", link.getExpression());
            handler.startElement("", "", "link", attrs);
            handler.endElement("", "", "link");
        }     
        handler.endElement("", "", "links");
        
        // The data source element's own permission, written inside it because the caller closes
        // the element after this method returns.
        exportPermission(element, handler);
    }
    
    /**
     * A procedure without a catalog node aborts the whole export with NO_PERMISSION. An
     * unreadable procedure is left out along with its params and fields. Otherwise its params are
     * always written, while each field is checked for READ on its own.
     */
    private void exportBasicProcedure(BasicProcedure proc, TransformerHandler handler) throws SAXException {
        // The catalog node gives the tag name, the base attributes and the id used for READ
        // checks. The repository object supplies only schema, catalog, resultIndex and tableType.
        ICatalogElement node = catalogTreeModule.getCatalogElementById(proc.getId());
        if (node == null) {
            throw new BOFException(CatalogTreeErrorCode.NO_PERMISSION).setDetail(proc.getId());
        }
        if (!catalogTreeModule.isAccessible(node.getId(), PurviewType.READ)) {
            return;
        }
        AttributesImpl attrs = buildAttributes(node);
        XmlUtility.addAttribute(attrs, "schema", proc.getSchema());
        XmlUtility.addAttribute(attrs, "catalog", proc.getCatalog());
        // resultIndex is written as decimal text with Integer.toString, as is index on params and
        // fields.
        XmlUtility.addAttribute(attrs, "resultIndex", Integer.toString(proc.getResultIndex()));
        XmlUtility.addAttribute(attrs, "tableType", proc.getTableType());
        handler.startElement("", "", node.getType(), attrs);
        
        for (BasicProcedureParam param : proc.getParams()) {
            exportBasicProcedureParam(param, handler);
        }
        
        for (BasicProcedureField field : proc.getFields()) {
            exportBasicProcedureField(field, handler);
        }
        
        // The procedure's permission follows its params and readable fields, just before its end
        // tag.
        exportPermission(node, handler);
        handler.endElement("", "", node.getType());
    }

    /**
     * Each field's catalog node is looked up by the field id. A field without READ access is left
     * out silently, and its siblings are still written.
     */
    private void exportBasicProcedureField(BasicProcedureField field, TransformerHandler handler) throws SAXException {
        ICatalogElement node = catalogTreeModule.getCatalogElementById(field.getId());
        if (!catalogTreeModule.isAccessible(node.getId(), PurviewType.READ)) {
            return;
        }
        AttributesImpl attrs = buildAttributes(node);
        XmlUtility.addAttribute(attrs, "dataFormat", field.getDataFormat());
        XmlUtility.addAttribute(attrs, "dataType", field.getDataType());
        XmlUtility.addAttribute(attrs, "index", Integer.toString(field.getIndex()));
        handler.startElement("", "", node.getType(), attrs);
        
        exportPermission(node, handler);
        handler.endElement("", "", node.getType());
    }

    /**
     * Params need no catalog node and get no READ check. The tag is always PARAM, and alias and
     * desc are mapped from null to an empty string.
     */
    private void exportBasicProcedureParam(BasicProcedureParam param, TransformerHandler handler) throws SAXException {
        AttributesImpl attrs = new AttributesImpl();
        attrs.addAttribute("", "", "id", "", param.getId());
        attrs.addAttribute("", "", "name", "", param.getName());
        attrs.addAttribute("", "", "alias", "", StringUtil.nullToEmpty(param.getAlias()));
        attrs.addAttribute("", "", "desc", "", StringUtil.nullToEmpty(param.getDesc()));
        XmlUtility.addAttribute(attrs, "dataFormat", param.getDataFormat());
        XmlUtility.addAttribute(attrs, "dataType", param.getDataType());
        XmlUtility.addAttribute(attrs, "index", Integer.toString(param.getIndex()));
        handler.startElement("", "", CatalogElementType.PARAM.name(), attrs);
        handler.endElement("", "", CatalogElementType.PARAM.name());
    }

    /**
     * A table without a catalog node aborts the export with NO_PERMISSION, carrying the table id.
     * An unreadable table is left out with all its fields. A readable one checks each field on its
     * own in exportBasicField.
     */
    private void exportBasicTable(BasicTable table, TransformerHandler handler) throws SAXException {
        ICatalogElement node = catalogTreeModule.getCatalogElementById(table.getId());
        if (node == null) {
            throw new BOFException(CatalogTreeErrorCode.NO_PERMISSION).setDetail(table.getId());
        }
        if (!catalogTreeModule.isAccessible(node.getId(), PurviewType.READ)) {
            return;
        }
        AttributesImpl attrs = buildAttributes(node);
        XmlUtility.addAttribute(attrs, "schema", table.getSchema());
        handler.startElement("", "", node.getType(), attrs);
        
        for (BasicField field : table.getFields()) {
            exportBasicField(field, handler);
        }        
        
        exportPermission(node, handler);
        handler.endElement("", "", node.getType());
    }

    /**
     * Same rules as exportBasicProcedureField: READ is checked per field, and an unreadable field
     * is skipped with nothing written.
     */
    private void exportBasicField(BasicField field, TransformerHandler handler) throws SAXException {
        ICatalogElement node = catalogTreeModule.getCatalogElementById(field.getId());
        if (!catalogTreeModule.isAccessible(node.getId(), PurviewType.READ)) {
            return;
        }
        AttributesImpl attrs = buildAttributes(node);
        XmlUtility.addAttribute(attrs, "dataFormat", field.getDataFormat());
        XmlUtility.addAttribute(attrs, "dataType", field.getDataType());
        handler.startElement("", "", node.getType(), attrs);
        exportPermission(node, handler);
        handler.endElement("", "", node.getType());
    }

    /**
     * Used both for a standalone CALC_FIELD element and for readable fields inside a data source's
     * CALC_FIELDS. The record is loaded before any output, so a missing one throws with nothing
     * written.
     */
    private void exportCalcField(ICatalogElement element, TransformerHandler handler) throws SAXException {
        AttributesImpl attrs = buildAttributes(element);
        CalcField field = GaltaNorDAOFactory.getCalcFieldDAO().load(element.getId());
        if(field == null){
            throw new IllegalArgumentException("CalcField '" + element.getId() + "' not exist.");
        }
        XmlUtility.addAttribute(attrs, "dataFormat", field.getDataFormat());
        // dsID is read from the field's own data source, not from where the field sits in the
        // catalog tree.
        XmlUtility.addAttribute(attrs, "dsID", field.getDataSource().getId());
        XmlUtility.addAttribute(attrs, "dataType", field.getDataType());
        XmlUtility.addAttribute(attrs, "isInGroup", field.getIsInGroup());
        XmlUtility.addAttribute(attrs, "isBuildSql", String.valueOf(field.getIsBuildSql()));
        handler.startElement("", "", element.getType(), attrs);
        
        // condition and expression are each written only when non-null. An empty string still
        // produces an empty CDATA child.
        if (field.getCondition() != null) {
            handler.startElement("", "", "condition", new AttributesImpl());
            handler.startCDATA();
            char[] buff = field.getCondition().toCharArray();
            handler.characters(buff, 0, buff.length);
            handler.endCDATA();
            handler.endElement("", "", "condition");
        }
        
        if (field.getExpression() != null) {
            handler.startElement("", "", "expression", new AttributesImpl());
            handler.startCDATA();
            char[] buff = field.getExpression().toCharArray();
            handler.characters(buff, 0, buff.length);
            handler.endCDATA();
            handler.endElement("", "", "expression");
        }
        
        // The field's permission follows its CDATA children, inside its element.
        exportPermission(element, handler);
        handler.endElement("", "", element.getType());
    }

    /**
     * Serves both a standalone FILTER and readable filters inside a FILTERS folder. A missing
     * record throws before output.
     */
    private void exportFilter(ICatalogElement element, TransformerHandler handler) throws SAXException {
        AttributesImpl attrs = buildAttributes(element);
        Filter filter = GaltaNorDAOFactory.getFilterDAO().load(element.getId());
        if (filter == null) {
            throw new IllegalArgumentException("Filter '" + element.getId() + "' not exist.");
        }
        XmlUtility.addAttribute(attrs, "dsID", filter.getDataSourceId());
        // themeID is left out entirely when the filter has no theme id, while dsID is always
        // added.
        if (filter.getThemeId() != null) {
            XmlUtility.addAttribute(attrs, "themeID", filter.getThemeId());
        }
        XmlUtility.addAttribute(attrs, "type", filter.getType().name());
        handler.startElement("", "", element.getType(), attrs);

        if (filter.getExpression() != null) {
            handler.startElement("", "", "expression", new AttributesImpl());
            handler.startCDATA();
            char[] buff = filter.getExpression().toCharArray();
            handler.characters(buff, 0, buff.length);
            handler.endCDATA();
            handler.endElement("", "", "expression");
        }
        
        exportPermission(element, handler);
        handler.endElement("", "", element.getType());
    }

    /**
     * The load happens before output, so a missing Param throws with nothing written. The flags
     * isDisplay, mulSelect and isManual are written as "true" or "false" with Boolean.toString.
     */
    private void exportParam(ICatalogElement element, TransformerHandler handler) throws SAXException {
        AttributesImpl attrs = buildAttributes(element);
        Parameter param = GaltaNorDAOFactory.getParameterDAO().load(element.getId());
        if (param == null) {
            throw new IllegalArgumentException("Param '" + element.getId() + "' not exist.");
        }
        XmlUtility.addAttribute(attrs, "componentType", param.getComponentType());
        XmlUtility.addAttribute(attrs, "paramType", param.getType());
        XmlUtility.addAttribute(attrs, "defaultType", param.getDefaultType());
        XmlUtility.addAttribute(attrs, "standByType", param.getStandByType());
        attrs.addAttribute("", "", "isDisplay", "", Boolean.toString(param.isDisplay()));
        attrs.addAttribute("", "", "mulSelect", "", Boolean.toString(param.isMultSelect()));
        attrs.addAttribute("", "", "isManual", "", Boolean.toString(param.isManual()));
        XmlUtility.addAttribute(attrs, "rootType", param.getRootType());
        XmlUtility.addAttribute(attrs, "treeExtType", param.getTreeExtType());
        XmlUtility.addAttribute(attrs, "checkInStandBy", param.getCheckedInStandby());
        attrs.addAttribute("", "", "dsID", "", param.getDataSource().getId());
        handler.startElement("", "", element.getType(), attrs);
        
        // The four text values follow in a fixed order (default, standBy, componentDefine, root),
        // each as a CDATA child written only when non-null.
        if (param.getDefaultValue() != null) {
            handler.startElement("", "", "default", new AttributesImpl());
            handler.startCDATA();
            char[] buff = param.getDefaultValue().toCharArray();
            handler.characters(buff, 0, buff.length);
            handler.endCDATA();
            handler.endElement("", "", "default");
        }
        
        if (param.getStandByValue() != null) {
            handler.startElement("", "", "standBy", new AttributesImpl());
            handler.startCDATA();
            char[] buff = param.getStandByValue().toCharArray();
            handler.characters(buff, 0, buff.length);
            handler.endCDATA();
            handler.endElement("", "", "standBy");
        }
        
        if (param.getComponentDefine() != null) {
            handler.startElement("", "", "componentDefine", new AttributesImpl());
            handler.startCDATA();
            char[] buff = param.getComponentDefine().toCharArray();
            handler.characters(buff, 0, buff.length);
            handler.endCDATA();
            handler.endElement("", "", "componentDefine");
        }
        
        if (param.getRootValue() != null) {
            handler.startElement("", "", "root", new AttributesImpl());
            handler.startCDATA();
            char[] buff = param.getRootValue().toCharArray();
            handler.characters(buff, 0, buff.length);
            handler.endCDATA();
            handler.endElement("", "", "root");
        }
        
        exportPermission(element, handler);
        handler.endElement("", "", element.getType());
    }
    

    /**
     * Writes a business theme with its data source and view ids, its permission, its table link
     * view, its table links, and then its business objects and filter folders.
     */
    private void exportBizTheme(ICatalogElement element, TransformerHandler handler) throws SAXException {
        AttributesImpl attrs = buildAttributes(element);
        BusinessTheme theme = GaltaNorDAOFactory.getBusinessThemeDAO().load(element.getId());
        if (theme == null) {
            throw new IllegalArgumentException("Theme '" + element.getId() + "' not exist.");
        }
        attrs.addAttribute("", "", "dsID", "", theme.getDataSource().getId());
        attrs.addAttribute("", "", "viewID", "", theme.getTableLinkView().getId());
        
        // defineXml becomes an attribute only when it is neither null nor empty, so a reader must
        // treat the attribute as optional.
        String defineXml = theme.getDefineXml();
        if (!StringUtil.isNullOrEmpty(defineXml)) {
            attrs.addAttribute("", "", "defineXml", "", defineXml);
        }
        
        // ready table links
        String vid = theme.getTableLinkView().getId();
        // The table links come from a relation pane opened for the theme's view id. If no client
        // id comes back, tableLinks stays null and an empty TABLE_LINKS element is written.
        String clientId = RelationPaneService.getInstance().openRelationPane(vid);
        List<ITableLink> tableLinks = null;
        if (clientId != null) {
            tableLinks = RelationPaneService.getInstance().getTableLinks(clientId);
        }
        
        // start xml
        handler.startElement("", "", element.getType(), attrs);
        
        // Inside the theme the order is: permission, the link view, TABLE_LINKS, then the
        // children.
        exportPermission(element, handler);

        // Table Link View
        exportTableLinkView(theme.getTableLinkView(), handler);
        
        // table links
        exportTableLinks(tableLinks, handler);
        
        // A BUSINESS_OBJECT child is written as a nested object. Any other child gets its own
        // FILTERS wrapper, and exportFilters fills it only if that child is itself of type
        // FILTERS, so other types leave the wrapper empty. No READ check is made at this level.
        for (ICatalogElement obj : catalogTreeModule.getChildElements(element.getId())) {
            if (obj.getType().equals(CatalogElementType.BUSINESS_OBJECT.name())) {
                exportBizObject(obj, handler);
            } else {
                handler.startElement("", "", CatalogElementType.FILTERS.name(), new AttributesImpl());
                exportFilters(obj, handler);
                handler.endElement("", "", CatalogElementType.FILTERS.name());
            }
        }
        
        handler.endElement("", "", element.getType());
    }

    /**
     * Acts only when the element is of type CALC_FIELDS. Readable CALC_FIELD children are written,
     * and readable children of other types are searched the same way. Nested folders produce no
     * element of their own, so a folder, a subfolder and a field yield that field directly inside
     * the caller's single wrapper.
     */
    private void exportCalcFields(ICatalogElement element, TransformerHandler handler) throws SAXException {
        if (element.getType().equals(CatalogElementType.CALC_FIELDS.name())) {
            for (ICatalogElement field : catalogTreeModule.getChildElements(element.getId())) {
                if (field.getType().equals(CatalogElementType.CALC_FIELD.name())) {
                    if (catalogTreeModule.isAccessible(field.getId(), PurviewType.READ)) {
                        exportCalcField(field, handler);
                    }
                } else {
                    if (catalogTreeModule.isAccessible(field.getId(), PurviewType.READ)) {
                        exportCalcFields(field, handler);
                    }
                }
            }
        }
    }

    /**
     * Mirrors exportCalcFields for FILTERS and FILTER, including the flattening: filters from
     * readable subfolders appear side by side inside one FILTERS wrapper.
     */
    private void exportFilters(ICatalogElement element, TransformerHandler handler) throws SAXException {
        if (element.getType().equals(CatalogElementType.FILTERS.name())) {
            for (ICatalogElement field : catalogTreeModule.getChildElements(element.getId())) {
                if (field.getType().equals(CatalogElementType.FILTER.name())) {
                    if (catalogTreeModule.isAccessible(field.getId(), PurviewType.READ)) {
                        exportFilter(field, handler);
                    }
                } else {
                    if (catalogTreeModule.isAccessible(field.getId(), PurviewType.READ)) {
                        exportFilters(field, handler);
                    }
                }
            }
        }
    }

    /**
     * Writes nothing for a null table. Otherwise all fields become attributes of an empty
     * TEMPTABLE element. Text fields are mapped from null to an empty string, and restype is the
     * enum constant name.
     */
    private void exportTempTable(TempTable tempTable, TransformerHandler handler) throws SAXException {
        if (tempTable != null) {
            AttributesImpl attrs = new AttributesImpl();
            attrs.addAttribute("", "", "id", "", tempTable.getId());
            attrs.addAttribute("", "", "name", "", StringUtil.nullToEmpty(tempTable.getName()));
            attrs.addAttribute("", "", "alias", "", StringUtil.nullToEmpty(tempTable.getAlias()));
            attrs.addAttribute("", "", "desc", "", StringUtil.nullToEmpty(tempTable.getDesc()));
            attrs.addAttribute("", "", "resid", "", StringUtil.nullToEmpty(tempTable.getResId()));
            attrs.addAttribute("", "", "restype", "", tempTable.getResType().name());
            attrs.addAttribute("", "", "dsid", "", StringUtil.nullToEmpty(tempTable.getDsId()));
            attrs.addAttribute("", "", "schema", "", StringUtil.nullToEmpty(tempTable.getSchema()));
            attrs.addAttribute("", "", "sql", "", StringUtil.nullToEmpty(tempTable.getSql()));
            handler.startElement("", "", CatalogElementType.TEMPTABLE.name(), attrs);
            handler.endElement("", "", CatalogElementType.TEMPTABLE.name());
        }
    }
    
    /**
     * Writes nothing for a null view. The table list and the layout each become an optional CDATA
     * child, named tableList and viewDefine.
     */
    private void exportTableLinkView(TableLinkView view, TransformerHandler handler) throws SAXException {
        if (view != null) {
            AttributesImpl attrs = new AttributesImpl();
            attrs.addAttribute("", "", "id", "", view.getId());
            attrs.addAttribute("", "", "name", "", StringUtil.nullToEmpty(view.getName()));
            attrs.addAttribute("", "", "alias", "", StringUtil.nullToEmpty(view.getAlias()));
            attrs.addAttribute("", "", "desc", "", StringUtil.nullToEmpty(view.getDesc()));
            handler.startElement("", "", CatalogElementType.LINK_VIEW.name(), attrs);
            
            if (view.getTableList() != null) {
                handler.startElement("", "", "tableList", new AttributesImpl());
                handler.startCDATA();
                char[] buff = view.getTableList().toCharArray();
                handler.characters(buff, 0, buff.length);
                handler.endCDATA();
                handler.endElement("", "", "tableList");
            }
            
            if (view.getLayout() != null) {
                handler.startElement("", "", "viewDefine", new AttributesImpl());
                handler.startCDATA();
                char[] buff = view.getLayout().toCharArray();
                handler.characters(buff, 0, buff.length);
                handler.endCDATA();
                handler.endElement("", "", "viewDefine");
            }
            
            handler.endElement("", "", CatalogElementType.LINK_VIEW.name());
        }
    }

    /**
     * The TABLE_LINKS wrapper is always written, and a null list leaves it empty. Each link
     * becomes an empty tableLink element whose link type is written with toString.
     */
    private void exportTableLinks(List<ITableLink> tableLinks, TransformerHandler handler) throws SAXException {
        AttributesImpl attrs = new AttributesImpl();
        handler.startElement("", "", "TABLE_LINKS", attrs);
        if (tableLinks != null) {
            for (ITableLink link : tableLinks) {
                attrs = new AttributesImpl();
                attrs.addAttribute("", "", "id", "", link.getId());
                attrs.addAttribute("", "", "srctableid", "", link.getSrcTable().getId());
                attrs.addAttribute("", "", "srcfieldid", "", link.getSrcField().getId());
                attrs.addAttribute("", "", "desttableid", "", link.getDestTable().getId());
                attrs.addAttribute("", "", "destfieldid", "", link.getDestField().getId());
                attrs.addAttribute("", "", "linktype", "", link.getLinkType().toString());
                attrs.addAttribute("", "", "expression", "", link.getExpression());
                handler.startElement("", "", "tableLink", attrs);
                handler.endElement("", "", "tableLink");
            }
        }
        handler.endElement("", "", "TABLE_LINKS");
    }

    /**
     * Business objects nest to any depth through this recursion. Any child that is not a
     * BUSINESS_OBJECT is treated as an attribute and needs a stored BusinessAttribute. No READ
     * check is made here.
     */
    private void exportBizObject(ICatalogElement obj, TransformerHandler handler) throws SAXException {
        AttributesImpl attrs = buildAttributes(obj);
        handler.startElement("", "", obj.getType(), attrs);
        for (ICatalogElement childObj : catalogTreeModule.getChildElements(obj.getId())) {
            if (childObj.getType().equals(CatalogElementType.BUSINESS_OBJECT.name())) {
                exportBizObject(childObj, handler);
            } else {
                exportBizAttr(childObj, handler);
            }
        }
        handler.endElement("", "", obj.getType());
    }

    /**
     * The record is loaded before output, so a missing one throws before this attribute's element
     * is opened. Outer elements written by the callers are already open at that point.
     */
    private void exportBizAttr(ICatalogElement attr, TransformerHandler handler) throws SAXException {
        AttributesImpl attrs = buildAttributes(attr);
        BusinessAttribute bizAttr = GaltaNorDAOFactory.getBusinessAttributeDAO().load(attr.getId());
        if (bizAttr == null) {
            throw new IllegalArgumentException("BizAttr '" + attr.getId() + "' not exist.");
        }
        XmlUtility.addAttribute(attrs, "dataFormat", bizAttr.getDataFormat());
        XmlUtility.addAttribute(attrs, "dataType", bizAttr.getDataType());
        XmlUtility.addAttribute(attrs, "isInGroup", bizAttr.getIsInGroup());
        XmlUtility.addAttribute(attrs, "isBuildSql", String.valueOf(bizAttr.getIsBuildSql()));
        handler.startElement("", "", attr.getType(), attrs);
        
        if (bizAttr.getCondition() != null) {
            handler.startElement("", "", "condition", new AttributesImpl());
            handler.startCDATA();
            char[] buff = bizAttr.getCondition().toCharArray();
            handler.characters(buff, 0, buff.length);
            handler.endCDATA();
            handler.endElement("", "", "condition");
        }
        
        // The expression child uses getExpressionText. Like condition, it is written only when
        // non-null.
        if (bizAttr.getExpressionText() != null) {
            handler.startElement("", "", "expression", new AttributesImpl());
            handler.startCDATA();
            char[] buff = bizAttr.getExpressionText().toCharArray();
            handler.characters(buff, 0, buff.length);
            handler.endCDATA();
            handler.endElement("", "", "expression");
        }

        handler.endElement("", "", attr.getType());
    }

    /**
     * Public entry that writes only elements whose type is exactly BUSINESS_VIEW. The other view
     * kinds that export handles are ignored here without output.
     */
    public void exportVisualBizView(ICatalogElement element, TransformerHandler handler) throws SAXException {
        if (!"BUSINESS_VIEW".equals(element.getType())) {
            return;
        }
        exportBizView(element, handler);
    }

    /**
     * The element and its permission are written before the view is loaded, so they are already on
     * the handler when the not-exist exception is thrown. Then come the define CDATA, one element
     * per child field, and an optional excel template.
     */
    private void exportBizView(ICatalogElement element, TransformerHandler handler) throws SAXException {
        AttributesImpl attrs = buildAttributes(element);
        handler.startElement("", "", element.getType(), attrs);
        
        exportPermission(element, handler);
        
        attrs = new AttributesImpl();
        BusinessView view = GaltaNorDAOFactory.getBusinessViewDAO().load(element.getId());
        if (view == null) {
            throw new IllegalArgumentException("View '" + element.getId() + "' not exist.");
        }
        DataSource ds = view.getDataSource();
        // A view without a data source gets dsID="" instead of leaving the attribute out.
        String dsId = "";
        if (ds != null) {
            dsId = ds.getId();
        }
        attrs.addAttribute("", "", "dsID", "", dsId);
        handler.startElement("", "", "define", attrs);                
        handler.startCDATA();
        // getDefineXml is read with no null check, unlike the optional CDATA children elsewhere.
        char[] define = view.getDefineXml().toCharArray();
        handler.characters(define, 0, define.length);
        handler.endCDATA();
        handler.endElement("", "", "define");
        
        // ready fields
        for (ICatalogElement field : catalogTreeModule.getChildElements(element.getId())) {
            // Every direct child is written as a bare field element with its permission, with no
            // type filter and no READ check.
            exportBizViewField(field, handler);
        }
        
        // The excel template is loaded by the same catalog id as the view. The excelTemplate
        // element is written only when a template record exists.
        ExcelTemplate excelTemplate = GaltaNorDAOFactory.getExcelTemplateDAO().load(element.getId());
        // ready excel template
        if (excelTemplate != null) {
            attrs = new AttributesImpl();
            // This single empty AttributesImpl is passed to excelTemplate, template and define,
            // and none of them gets attributes.
            handler.startElement("", "", "excelTemplate", attrs);

            handler.startElement("", "", "template", attrs);
            handler.startCDATA();
            // The CDATA section is opened and closed even when the value is null, so template and
            // define are always present, possibly empty. The same holds for define below.
            if (excelTemplate.getExcelTemplateBase64() != null) {
                char[] templateClob = excelTemplate.getExcelTemplateBase64().toCharArray();
                handler.characters(templateClob, 0, templateClob.length);
            }
            handler.endCDATA();
            handler.endElement("", "", "template");

            handler.startElement("", "", "define", attrs);
            handler.startCDATA();
            if (excelTemplate.getExcelDefineBase64() != null) {
                char[] defineClob = excelTemplate.getExcelDefineBase64().toCharArray();
                handler.characters(defineClob, 0, defineClob.length);
            }
            handler.endCDATA();
            handler.endElement("", "", "define");
            
            handler.endElement("", "", "excelTemplate");
        }
        
        handler.endElement("", "", element.getType());
    }
    
    /**
     * A view field carries only its catalog attributes and its permission.
     */
    private void exportBizViewField(ICatalogElement field, TransformerHandler handler) throws SAXException {
        AttributesImpl attrs = buildAttributes(field);
        handler.startElement("", "", field.getType(), attrs);
        exportPermission(field, handler);
        handler.endElement("", "", field.getType());
    }
    
    /**
     * Public entry that writes only elements whose type is exactly SIMPLE_REPORT. Any other type
     * returns without output.
     */
    public void exportFlexibleReport(ICatalogElement element, TransformerHandler handler) throws SAXException {
        if (!"SIMPLE_REPORT".equals(element.getType())) {
            return;
        }
        exportSimpleReport(element, handler);
    }
    
    /**
     * Inside the element the order is: permission, then a macro block with modules and guides,
     * then the report content. The report is loaded only after the macro block, so a missing
     * report throws once that block is already written.
     */
    private void exportSimpleReport(ICatalogElement element, TransformerHandler handler) throws SAXException {
        AttributesImpl attrs = buildAttributes(element);
        handler.startElement("", "", element.getType(), attrs);
        exportPermission(element, handler);

        // The macro wrapper is always written. If no macro service is available, both helpers
        // return at once and the wrapper stays empty.
        handler.startElement("", "", "macro", new AttributesImpl());
        exportMacroModule(element, handler);
        exportMacroGuide(element, handler);
        handler.endElement("", "", "macro");
        
        Report report = GaltaNorDAOFactory.getReportDAO().load(element.getId());
        if (report == null) {
            throw new IllegalArgumentException("Report '" + element.getId() + "' not exist.");
        }
        
        attrs = new AttributesImpl();
        // The report's type goes onto the content element, and the report body goes in its CDATA.
        attrs.addAttribute("", "", "type", "", report.getType());
        handler.startElement("", "", "content", attrs);
        handler.startCDATA();
        char[] buff = report.getContent().toCharArray();
        handler.characters(buff, 0, buff.length);
        handler.endCDATA();
        handler.endElement("", "", "content");
        
        handler.endElement("", "", element.getType());
    }
    
    /**
     * With no macro service, not even an empty modules element is written. Otherwise the macro
     * service writes each module into the same handler, between this method's start and end of
     * modules.
     */
    private void exportMacroModule(ICatalogElement element, TransformerHandler handler) throws SAXException {
        IMacroService macroService = GaltaNorModule.getInstance().getMacroService();
        if (macroService == null) {
            return;
        }
        List<? extends IMacroModule> macroModules = macroService.getMacroModulesByResId(element.getId());
        handler.startElement("", "", "modules", new AttributesImpl());
        for (IMacroModule module : macroModules) {
            macroService.createMacroModuleElement(module, handler);
        }
        handler.endElement("", "", "modules");
    }
    
    /**
     * Same as exportMacroModule, but for guides: no service means no guides element, and otherwise
     * the service writes each guide inside it.
     */
    private void exportMacroGuide(ICatalogElement element, TransformerHandler handler) throws SAXException {
        IMacroService macroService = GaltaNorModule.getInstance().getMacroService();
        if (macroService == null) {
            return;
        }
        List<? extends IMacroGuide> macroGuides = macroService.getMacroGuidesByResId(element.getId());
        handler.startElement("", "", "guides", new AttributesImpl());
        for (IMacroGuide guide : macroGuides) {
            macroService.createMacroGuideElement(guide, handler);
        }
        handler.endElement("", "", "guides");
    }
    
    /**
     * Serves URL and BI3OLAP_REPORT. The element and its permission are written before the link is
     * loaded, and then url and setting are each written as a CDATA child.
     */
    private void exportUrlLink(ICatalogElement element, TransformerHandler handler) throws SAXException {
        AttributesImpl attrs = buildAttributes(element);
        handler.startElement("", "", element.getType(), attrs);
        exportPermission(element, handler);
       
        
        URLLink link = GaltaNorDAOFactory.getUrlLinkDAO().load(element.getId());
        if (link == null) {
            throw new IllegalArgumentException("URLLink '" + element.getId() + "' not exist.");
        }
        
        handler.startElement("", "", "url", new AttributesImpl());
        handler.startCDATA();
        char[] buffUrl = link.getUrl().toCharArray();
        handler.characters(buffUrl, 0, buffUrl.length);
        handler.endCDATA();
        handler.endElement("", "", "url");
        
        handler.startElement("", "", "setting", new AttributesImpl());
        handler.startCDATA();
        char[] buffSetting = link.getSetting().toCharArray();
        handler.characters(buffSetting, 0, buffSetting.length);
        handler.endCDATA();
        handler.endElement("", "", "setting");
        
        handler.endElement("", "", element.getType());
    }
    
    /**
     * Writes every map area from MapAreaService, not only areas below this element. A null list
     * leaves the element holding just its permission.
     */
    private void exportMapAreas(ICatalogElement element, TransformerHandler handler) throws SAXException {
    	AttributesImpl attrs = buildAttributes(element);
        handler.startElement("", "", element.getType(), attrs);
        exportPermission(element, handler);
        MapAreaService mapService = MapAreaService.getInstance();
        List<MapArea> maps = mapService.getAllMapAreas();
        if(maps != null){
        	String qName = "MAPAREA";
        	String qNameEx = "EXCHILDMAPAREA";
        	for(MapArea map : maps){
        		String mid = map.getId();
            	 attrs = new AttributesImpl();
		        attrs.addAttribute("", "", "id", "", mid);
		        attrs.addAttribute("", "", "title", "", StringUtil.nullToEmpty(map.getTitle()));
		        attrs.addAttribute("", "", "swf", "", StringUtil.nullToEmpty(map.getSwf()));
		        // width and height are turned into text by adding "", and the result goes through
		        // the same null-to-empty mapping as the other fields.
		        attrs.addAttribute("", "", "width", "", StringUtil.nullToEmpty(map.getWidth()+""));
		        attrs.addAttribute("", "", "height", "", StringUtil.nullToEmpty(map.getHeight()+""));
		        attrs.addAttribute("", "", "refId", "", StringUtil.nullToEmpty(map.getRefId()));
		        attrs.addAttribute("", "", "parentId", "", StringUtil.nullToEmpty(map.getParentId()));
		        handler.startElement("", "", qName, attrs);
		        // Each map area holds one EXCHILDMAPAREA child per area returned for its id, and
		        // each child carries only an id. A null or empty list adds no children.
		        List<MapArea> exMaps = mapService.getExChildMapAreas(mid);
		        if(exMaps != null && exMaps.size() > 0){
		        	for(MapArea exMap : exMaps){
		        		AttributesImpl atts = new AttributesImpl();
		                atts.addAttribute("", "", "id", "", exMap.getId());
		                handler.startElement("", "", qNameEx, atts);
		                handler.endElement("", "", qNameEx);
		        	}
		        }
		        handler.endElement("", "", qName);
        	}
        }
        
        handler.endElement("", "", element.getType());
    }
    
    /**
     * The element and its permission are written here. The user manager module then writes its
     * content into the same handler before the element is closed.
     */
    private void exportUserManagerInfo(ICatalogElement element, TransformerHandler handler) throws SAXException {
	    AttributesImpl attrs = buildAttributes(element);
        handler.startElement("", "", element.getType(), attrs);
        exportPermission(element, handler);
		GaltaNorModule.getInstance().getUserManagerModule().exportUserManagerInfo(handler);
        handler.endElement("", "", element.getType());
	}
    
}
