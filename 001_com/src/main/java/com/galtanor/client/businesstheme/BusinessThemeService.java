/*
 * Looks up business themes and attributes in the repository. It also finds the theme a catalog
 * node sits under by walking up the tree, and reads the global table-link setting.
 */
package com.galtanor.client.businesstheme;

import bof.catalogtree.ICatalogElement;
import bof.catalogtree.ICatalogTreeModule;
import bof.oltp.GaltaNorModule;

import com.galtanor.config.ConfigService;
import com.galtanor.repository.BusinessAttribute;
import com.galtanor.repository.BusinessTheme;
import com.galtanor.repository.GaltaNorDAOFactory;
import com.galtanor.util.CatalogElementType;
import com.galtanor.util.SysParams;

/**
 * 业务主题的服务。主题的客户端ID即主题ID。
 */
public class BusinessThemeService {
	private static final BusinessThemeService instance = new BusinessThemeService();

	private BusinessThemeService() {
	}

	public static BusinessThemeService getInstance() {
		return instance;
	}

	/**
	 * 按ID取业务属性，不存在时返回null。
	 */
	public BusinessAttribute getBusinessAttributeByID(String attrId) {
		return GaltaNorDAOFactory.getBusinessAttributeDAO().load(attrId);
	}

	/**
	 * 名称为 themeName 的业务主题的客户端ID，没有时返回null。
	 */
	public String getThemeClientIDByName(String themeName) {
		// A linear scan of all themes; when names repeat, the first one in findAll order wins.
		for (BusinessTheme theme : GaltaNorDAOFactory.getBusinessThemeDAO().findAll()) {
			if (theme.getName().equals(themeName)) {
				return theme.getId();
			}
		}
		return null;
	}

	/**
	 * 主题中的业务属性，属性不存在或不属于该主题时返回null。
	 */
	public BusinessAttribute getBusinessAttribute(String themeClientId, String attrId) {
		BusinessAttribute attr = getBusinessAttributeByID(attrId);
		// An attribute without a theme never matches.
		if (attr != null && attr.getTheme() != null && attr.getTheme().getId().equals(themeClientId)) {
			return attr;
		}
		return null;
	}

	/**
	 * 目录树节点（过滤器目录等）所在的业务主题ID，不在业务主题之下时返回null。
	 */
	public String getThemeIdFromFilter(String treeNodeId) {
		ICatalogTreeModule treeModule = GaltaNorModule.getInstance().getCatalogTreeModule();
		ICatalogElement element = treeModule.getCatalogElementById(treeNodeId);
		// Starts at the node itself, so a theme node returns its own id. It then climbs through
		// parents until one has type BUSINESS_THEME or no parent is left.
		while (element != null) {
			if (CatalogElementType.BUSINESS_THEME.name().equals(element.getType())) {
				return element.getId();
			}
			element = treeModule.getParentCatalogElement(element.getId());
		}
		return null;
	}

	/**
	 * 表关联是否在数据源范围内全局有效（系统参数 GLOBAL_TABLE_LINKS 为 "true"）；否则每个主题只用自己的关系图。
	 */
	public boolean isGlobalTableLinks() {
		// Only the exact string true turns it on; a missing value, or TRUE in capitals, gives
		// false.
		return "true".equals(ConfigService.getInstance().getConfigValue(SysParams.GLOBAL_TABLE_LINKS));
	}
}
