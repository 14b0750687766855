/*
 * Copies catalog tree elements of supported types under a target node, creating both the stored
 * record and a matching tree entry for each copy. accept limits which source types are offered,
 * and duplicate switches on the type to pick how the new id is formed: either a fresh UUID, or the
 * source's dotted id with its tail swapped for the new name. Filters, query defines and business
 * views go through helpers that also copy child records or check that the target sits under the
 * same data source. Report listeners are told when a simple report is copied.
 */
package bof.oltp;

import bof.BOFException;
import bof.catalogtree.Duplicator;
import bof.catalogtree.ICatalogElement;
import bof.util.CommonErrorCode;
import bof.util.StringUtil;
import bof.util.UUIDGenerator;

import com.galtanor.GaltaNorErrorCode;
import com.galtanor.catalogtree.GaltaNorCatalogTreeHelper;
import com.galtanor.client.businesstheme.BusinessThemeService;
import com.galtanor.client.businessview.BusinessViewService;
import com.galtanor.report.IReportListener;
import com.galtanor.repository.BusinessTheme;
import com.galtanor.repository.BusinessView;
import com.galtanor.repository.BusinessViewOutputField;
import com.galtanor.repository.DataSource;
import com.galtanor.repository.GaltaNorDAOFactory;
import com.galtanor.repository.JavaQueryDefine;
import com.galtanor.repository.JavaQueryDefineField;
import com.galtanor.util.CatalogElementType;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class GaltaNorDuplicator extends Duplicator {
	/**
	 * Holds enum constant names, because the source element's type is compared as a raw string.
	 */
	private Set<String> acceptableTypes;

	protected GaltaNorDuplicator() {
		super(GaltaNorModule.getInstance().getCatalogTreeModule());
		acceptableTypes = new HashSet<>(
				Arrays.asList(CatalogElementType.PROC_BUSINESS_VIEW.name(), CatalogElementType.TEXT_BUSINESS_VIEW.name(),
						CatalogElementType.RAWSQL_BUSINESS_VIEW.name(), CatalogElementType.BUSINESS_VIEW.name(),
						CatalogElementType.JAVA_BUSINESS_VIEW.name(), CatalogElementType.SIMPLE_REPORT.name(),
						CatalogElementType.PARAM.name(), CatalogElementType.CALC_FIELD.name(),
						CatalogElementType.FILTER.name(), CatalogElementType.JAVA_QUERY_DEFINE.name(),
						CatalogElementType.USER_PROPERTY.name(), CatalogElementType.TRANSFORMRULE.name(),
						CatalogElementType.URL.name(), CatalogElementType.FILE_RESOURCE.name()));
	}

	@Override
	public boolean accept(ICatalogElement srcElement) {
		// duplicate relies on this check, since valueOf throws for a type string that is not an
		// enum name.
		return acceptableTypes.contains(srcElement.getType());
	}

	@Override
	public String duplicate(ICatalogElement toElement, ICatalogElement srcElement, String name, String alias,
			String desc) {
		CatalogElementType type = CatalogElementType.valueOf(srcElement.getType());
		String srcId;
		int index;
		switch (type) {
		case FILE_RESOURCE:
			try {
				Connection conn = GaltaNorModule.getInstance().getDaoModule().getConnection();
				String newId = UUIDGenerator.generate();
				// A single INSERT ... SELECT copies the row inside the database, so the content
				// column is never loaded here; only the id gets the new value.
				PreparedStatement prep = conn.prepareStatement(
						"insert into t_fileresource(c_id, c_name, c_alias, c_type, c_content, c_desc, c_setting, c_orgname) select "
								+ "?,c_name, c_alias, c_type, c_content, c_desc, c_setting, c_orgname from t_fileresource where c_id = ?");
				prep.setString(1, newId);
				prep.setString(2, srcElement.getId());
				prep.executeUpdate();
				prep.close();
				// The tree entry reuses the new row's id, which keeps the record and the node
				// linked.
				catalogTreeModule.duplicateCatalogElement(toElement, srcElement, newId, name, alias, desc);
				return newId;
			} catch (SQLException e) {
				throw new BOFException(CommonErrorCode.SQL_ERROR, e);
			}
		case URL:
			return duplicateSimpleResource(toElement, srcElement, UUIDGenerator.generate(), name, alias, desc);
		case SIMPLE_REPORT: {
			String id = UUIDGenerator.generate();
			duplicateSimpleResource(toElement, srcElement, id, name, alias, desc);
			// Listeners run only after the resource is stored, so they can load the copy by its
			// id.
			for (IReportListener listener : GaltaNorModule.getInstance().getReportListeners()) {
				listener.onReportSaved(id);
			}
			return id;
		}
		case CALC_FIELD: {
			// Calc field ids have at least three dot-separated parts, and the second part is the
			// data source name. Example: "CF.sales.total" gives index 2, index2 8 and dsName
			// "sales".
			srcId = srcElement.getId();
			index = srcId.indexOf('.');
			int index2 = srcId.indexOf('.', index + 1);
			String dsName = srcId.substring(index + 1, index2);
			// walk up to the data source node and make sure it is the field's own data source
			ICatalogElement dsCatalogElement = toElement;
			// The loop stops either at the first data source node above the target or at null once
			// it has passed the root.
			while (dsCatalogElement != null) {
				if (!dsCatalogElement.getType().equals(CatalogElementType.DATASOURCE.name())) {
					dsCatalogElement = catalogTreeModule.getParentCatalogElement(dsCatalogElement.getId());
				} else {
					if (!dsCatalogElement.getName().equals(dsName)) {
						throw new BOFException(GaltaNorErrorCode.COPY_CALC_FIELD_DIFFERENCE_DATASOURCE)
								.setDetail(srcId);
					} else {
						break;
					}
				}
			}
			// A target with no data source above it is rejected the same way as a mismatched one.
			if (dsCatalogElement == null) {
				throw new BOFException(GaltaNorErrorCode.COPY_CALC_FIELD_DIFFERENCE_DATASOURCE).setDetail(srcId);
			}
			index = index2;
			// The new id keeps everything up to the data source name and appends the new name:
			// "CF.sales.total" copied as "net" becomes "CF.sales.net".
			return duplicateSimpleResource(toElement, srcElement, srcId.substring(0, index) + "." + name, name, alias,
					desc);
		}
		case PARAM:
		case TRANSFORMRULE:
		case DATAFORMATS:
		case JAVA_QUERY_DEFINE: {
			// These ids are cut after their second dot: "P.ds.rate" copied as "rate2" becomes
			// "P.ds.rate2". Unlike calc fields, the target's data source is not checked here.
			srcId = srcElement.getId();
			index = srcId.indexOf('.');
			index = srcId.indexOf('.', index + 1);
			String newId = duplicateSimpleResource(toElement, srcElement, srcId.substring(0, index) + "." + name, name, alias,
					desc);
			if (type == CatalogElementType.JAVA_QUERY_DEFINE) {
				// The field copies can only be made after the new define is stored, because they
				// load it and its node by the new id.
				duplicateQueryDefineFields(srcElement, newId);
			}
			return newId;
		}
		case USER_PROPERTY:
			return duplicateSimpleResource(toElement, srcElement, UUIDGenerator.generate(), name, alias, desc);
		case FILTER:
			return duplicateFilter(toElement, srcElement, name, alias, desc);
		case BUSINESS_VIEW:
		case TEXT_BUSINESS_VIEW:
		case RAWSQL_BUSINESS_VIEW:
		case JAVA_BUSINESS_VIEW:
		case PROC_BUSINESS_VIEW:
			return duplicateBusinessView(toElement, srcElement, name, alias, desc);
		default:
			throw new BOFException(GaltaNorErrorCode.CATALOG_ELEMENT_TYPE_ERROR).setDetail(srcElement.getId());
		}
	}

	private String duplicateFilter(ICatalogElement toElement, ICatalogElement srcElement, String name, String alias,
			String desc) {
		// The target node decides the scope: a filter node that belongs to a business theme
		// supplies that theme and its data source; otherwise the data source is looked up from the
		// tree node directly.
		String pid = toElement.getId();
		String themeId = BusinessThemeService.getInstance().getThemeIdFromFilter(pid);
		String themeName = null;
		BusinessTheme theme = null;
		DataSource ds = null;
		if (themeId != null) {
			theme = GaltaNorDAOFactory.getBusinessThemeDAO().load(themeId);
			if (theme != null) {
				themeName = theme.getName();
				ds = theme.getDataSource();
			}
		} else {
			String dsId = BusinessViewService.getInstance().getDataSourceIdByTreeId(pid);
			ds = GaltaNorDAOFactory.getDataSourceDAO().load(dsId);
		}
		String srcId = srcElement.getId();
		// The second part of a filter id must name the target's data source, and the next-to-last
		// part must equal the theme name. Example: "F.sales.orders.open" copied as "closed" under
		// theme "orders" becomes "F.sales.orders.closed".
		String[] idParts = srcId.split("\\.");
		int len = idParts.length;
		if (len > 1) {
			if (ds != null) {
				if (!ds.getName().equals(idParts[1])) {
					throw new BOFException(GaltaNorErrorCode.COPY_FILTER_DIFFERENCE_DATASOURCE).setDetail(srcId);
				}
			}
			idParts[len - 1] = name;
			themeName += "";
			if (!themeName.equals(idParts[len - 2])) {
				throw new BOFException(GaltaNorErrorCode.COPY_FILTER_DIFFERENCE_DATASOURCE).setDetail(srcId);
			}
		}
		// Joins the parts back together with dots to form the new id.
		StringBuffer buff = new StringBuffer();
		for (String part : idParts) {
			if (buff.length() > 0)
				buff.append(".");
			buff.append(part);
		}
		String newId = buff.toString();
		return duplicateSimpleResource(toElement, srcElement, newId, name, alias, desc);
	}

	/**
	 * Copies the field nodes of the source define under the new define. A field record found under a
	 * node's id is copied too, pointed at the new define. Field ids are "<new define id>.<field name>".
	 */
	private void duplicateQueryDefineFields(ICatalogElement srcElement, String newDefineId) {
		// Loaded once before the loop, so every copied field points at the same new define and the
		// same parent node.
		ICatalogElement newDefineElement = catalogTreeModule.getCatalogElementById(newDefineId);
		JavaQueryDefine newDefine = GaltaNorDAOFactory.getJavaQueryDefineDAO().load(newDefineId);
		for (ICatalogElement child : catalogTreeModule.getChildElements(srcElement.getId())) {
			String newFieldId = newDefineId + "." + child.getName();
			JavaQueryDefineField field = GaltaNorDAOFactory.getJavaQueryDefineFieldDAO()
					.load(child.getId());
			// A node with no field record still gets its tree entry; only the record copy is
			// skipped.
			if (field != null) {
				JavaQueryDefineField newField = (JavaQueryDefineField) cloneProperties(field, newFieldId,
						field.getName(), field.getAlias(), field.getDesc());
				newField.setQueryDefine(newDefine);
				GaltaNorDAOFactory.getJavaQueryDefineFieldDAO().save(newField);
			}
			catalogTreeModule.duplicateCatalogElement(newDefineElement, child, newFieldId, child.getName(),
					child.getAlias(), child.getDesc());
		}
	}

	@SuppressWarnings("unchecked")
	private String duplicateBusinessView(ICatalogElement toElement, ICatalogElement srcElement, String name,
			String alias, String desc) {
		// The copy gets a fresh UUID, and every occurrence of the old id inside the define XML is
		// rewritten to it.
		BusinessView view = GaltaNorDAOFactory.getBusinessViewDAO().load(srcElement.getId());
		String newViewId = UUIDGenerator.generate();
		BusinessView newView = (BusinessView) cloneProperties(view, newViewId, name, alias, desc);
		newView.setDefineXml(StringUtil.replace(newView.getDefineXml(), srcElement.getId(), newViewId));
		// The new view gets its own list, and each cloned field is linked back to the new view,
		// not the source.
		List<BusinessViewOutputField> outputFields = new ArrayList<>();
		newView.setFields(outputFields);
		for (BusinessViewOutputField outputField : view.getFields()) {
			// Output field ids take the form "BizViewOutField.<view id>.<uuid>", so they stay
			// unique even when field names repeat.
			String newFieldId = "BizViewOutField." + newViewId + "." + UUIDGenerator.generate();
			BusinessViewOutputField newOutputField = (BusinessViewOutputField) cloneProperties(outputField, newFieldId,
					outputField.getName(), outputField.getAlias(), outputField.getDesc());
			newOutputField.setView(newView);
			outputFields.add(newOutputField);
		}
		// The view and its fields are saved before the tree entry is created. The source's type is
		// passed along so the copy stays the same kind of view.
		GaltaNorDAOFactory.getBusinessViewDAO().save(newView);
		GaltaNorCatalogTreeHelper.getInstance().createBusinessView(toElement.getId(), newView,
				CatalogElementType.valueOf(srcElement.getType()));
		return newViewId;
	}
}
