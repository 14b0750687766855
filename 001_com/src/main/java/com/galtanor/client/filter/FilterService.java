/*
 * Serves filter requests from the client. Creating or updating a filter goes through
 * MetaDataServiceImpl, and each success is followed by an operation-log entry. Reads either fetch
 * one filter by id or list filters from the filter DAO. Listed filters are turned into catalog
 * elements whose extended JSON carries path, expression, filter type, data source and theme, so
 * callers get one uniform element type. A single shared instance is created lazily by getInstance.
 */
package com.galtanor.client.filter;

import bof.BOFException;
import bof.catalogtree.CatalogElement;
import bof.catalogtree.ICatalogElement;
import bof.catalogtree.ICatalogTreeModule;
import bof.catalogtree.ResourceTreeNode;
import bof.framework.IModule;
import net.sf.json.JSONObject;
import bof.oltp.GaltaNorModule;
import bof.util.StringUtil;

import com.galtanor.GaltaNorErrorCode;
import com.galtanor.basicdata.MetaDataServiceImpl;
import com.galtanor.repository.Filter;
import com.galtanor.repository.GaltaNorDAOFactory;
import com.galtanor.systemmanager.OperationLog;
import com.galtanor.util.CatalogElementType;
import com.galtanor.util.FilterType;
import com.galtanor.util.OperationType;

import java.util.ArrayList;
import java.util.List;

public class FilterService implements IModule {

	/**
	 * Null until the first getInstance call creates it; that instance is then returned on every
	 * later call.
	 */
	private static FilterService _instance = null;

	protected FilterService() {
	}

	@Override
	public void activate() {
	}

	public static FilterService getInstance() {
		if (_instance == null) {
			_instance = new FilterService();
		}
		return _instance;
	}

	/**
	 * filter api
	 * */

	public String createFilter(String parentId, String dsId, String themeId,
			String name, String alias, String desc, String type,
			String expression) {
		Filter filter = new Filter();
		filter.setName(name);
		filter.setAlias(alias);
		filter.setDesc(desc);
		// FilterType.valueOf needs the exact constant name, so an unknown or differently cased
		// type throws IllegalArgumentException before anything is saved.
		filter.setType(FilterType.valueOf(type));
		filter.setExpression(expression);
		// The new filter has no id yet; the id that is logged and returned comes from the filter
		// handed back by MetaDataServiceImpl.
		filter = MetaDataServiceImpl.getInstance().createFilter(parentId, dsId,
				themeId, filter);
		OperationLog.getInstance().addOperationLog(CatalogElementType.FILTER,
				filter.getId(), filter.getAlias(), "",
				OperationType.DATASOURCES_FILTER_CREATE);
		return filter.getId();
	}

	public Filter getFilterById(String filterId) {
		Filter filter = MetaDataServiceImpl.getInstance()
				.getFilterById(filterId);
		if (filter == null) {
			// A missing filter becomes a BOFException carrying the requested id, so getExpression
			// and getThemeId fail this way instead of returning null.
			throw new BOFException(GaltaNorErrorCode.META_FILTER_NOT_EXIST)
					.setDetail(filterId);
		}
		return filter;
	}

	public void updateFilter(String filterId, String alias, String desc,
			String expression) {
		// Only id, alias, description and expression are filled in, because name and type are not
		// arguments of an update.
		Filter filter = new Filter();
		filter.setId(filterId);
		filter.setAlias(alias);
		filter.setDesc(desc);
		filter.setExpression(expression);
		MetaDataServiceImpl.getInstance().updateFilter(filter);
		OperationLog.getInstance().addOperationLog(CatalogElementType.FILTER,
				filter.getId(), filter.getAlias(), "",
				OperationType.DATASOURCES_FILTER_UPDATE);
	}

	public String getExpression(String filterId) {
		Filter filter = getFilterById(filterId);
		return filter.getExpression();
	}

	public String getThemeId(String filterId) {
		Filter filter = getFilterById(filterId);
		return filter.getThemeId();
	}

	public List<ICatalogElement> getFiltersByDS(String dsId) {
		List<Filter> filters = GaltaNorDAOFactory.getFilterDAO().getByDS(dsId);
		// Passing a null theme marks this as a data-source listing, which makes convertFilters
		// drop filters bound to a theme.
		return this.convertFilters(filters, null);
	}

	public List<ICatalogElement> getFiltersByTheme(String themeId) {
		List<Filter> filters = GaltaNorDAOFactory.getFilterDAO().getByTheme(
				themeId);
		// The theme id is also written into each element's JSON under "themeId".
		return this.convertFilters(filters, themeId);
	}

	private List<ICatalogElement> convertFilters(List<Filter> filters,
			String themeId) {
		List<ICatalogElement> result = new ArrayList<ICatalogElement>();
		if (filters != null && filters.size() > 0) {
			boolean isFromDS = themeId == null;
			ICatalogTreeModule treeModule = GaltaNorModule.getInstance()
					.getCatalogTreeModule();
			for (Filter f : filters) {
				// when listing by data source, filters bound to a theme are skipped
				if (isFromDS && f.getThemeId() != null) {
					continue;
				}
				String type = f.getType().name();
				CatalogElement el = null;
				String path = null;
				// A GLOBAL filter has to exist in the catalog tree already; it is left out if the
				// tree has no element with its id, and its path is the tree's full path. Other
				// types get a new node built from the filter, with a fixed label as the path.
				if ("GLOBAL".equals(type)) {
					el = (CatalogElement) treeModule
							.getCatalogElementById(f.getId());
					if (el == null) {
						continue;
					}

					path = treeModule.getCatalogElementFullPath(el.getId());
				} else {
					ResourceTreeNode node = new ResourceTreeNode();
					node.setId(f.getId());
					node.setName(f.getName());
					node.setAlias(f.getAlias());
					node.setDesc(f.getDesc());
					node.setType(CatalogElementType.FILTER.name());
					el = new CatalogElement(node);
					path = "局部过滤器";
				}
				// Existing extended JSON is kept, and the five keys below are added or
				// overwritten. For example, {"a":1} gains path, expression, filterType, dsId and
				// themeId next to "a".
				String extended = el.getExtended();
				JSONObject json = null;
				if (StringUtil.isNullOrEmpty(extended)) {
					json = new JSONObject();
				} else {
					json = new JSONObject(extended);
				}
				json.put("path", path);
				json.put("expression", f.getExpression());
				json.put("filterType", type);
				json.put("dsId", f.getDataSourceId());
				json.put("themeId", themeId);
				extended = json.toString();

				// The JSON is written back onto the element's own node, so callers read these keys
				// from getExtended.
				el.getNode().setExtended(extended);
				result.add(el);
			}
		}
		return result;
	}

}
