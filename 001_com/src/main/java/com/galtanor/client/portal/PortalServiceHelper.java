/*
 * Manages portal pages whose tree nodes live in the catalog tree and whose content lives in Portal
 * records keyed by the same id. Each user has a personal page node with id SELF_PORTAL_ plus the
 * user id, which the edit-root lookup creates on demand. A page of type SELF_PORTAL_REF holds the
 * id of another catalog node in its Portal content instead of layout XML. setPageToRef writes that
 * id, removeRef puts the one-column default layout back, and the view methods follow the id to
 * list the referenced node's children. Layout writes check WRITE access on the page before loading
 * it.
 */
package com.galtanor.client.portal;

import bof.BOFException;
import bof.catalogtree.ICatalogElement;
import bof.catalogtree.ICatalogTreeModule;
import bof.catalogtree.PurviewType;
import bof.oltp.GaltaNorModule;
import bof.util.CommonErrorCode;
import bof.util.StringUtil;
import bof.util.XmlUtility;

import com.galtanor.GaltaNorErrorCode;
import com.galtanor.repository.GaltaNorDAOFactory;
import com.galtanor.repository.Portal;
import com.galtanor.repository.PortalDAO;
import com.galtanor.util.CatalogElementType;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class PortalServiceHelper {
	// 新页面的布局: 一列的主面板
	private static final String DEFAULT_LAYOUT = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><layout><tags name=\"MainBoard\" state=\"default\"><cols isFirstCol=\"true\"/></tags></layout>";
	/**
	 * Eagerly built single instance; the private constructor leaves getInstance as the only way to
	 * reach it.
	 */
	private static PortalServiceHelper instance  = new PortalServiceHelper();
	private PortalServiceHelper(){}
	
	public static PortalServiceHelper getInstance(){
		return instance;
	}
	
	public List<ICatalogElement> getPortalEditRootElements(){
		return getPortalEditRootElements(true);
	}
	
	/**
	 * The PORTAL_PAGE root always comes first. The user's personal node follows if it exists, or
	 * is created when createSelf is true. With createSelf false and no personal node, the list
	 * holds only the root.
	 */
	public List<ICatalogElement> getPortalEditRootElements(boolean createSelf){
		ICatalogTreeModule catalogTreeModule = GaltaNorModule.getInstance().getCatalogTreeModule();
		List<ICatalogElement> result = new ArrayList<ICatalogElement>();
		ICatalogElement root = catalogTreeModule.getCatalogElementById("PORTAL_PAGE");
		result.add(root);
		String userId = GaltaNorModule.getInstance().getStateModule().getCurrentUser().getId();
		ICatalogElement catalog = catalogTreeModule.getCatalogElementById("SELF_PORTAL_"+userId);
		if(catalog == null){
			if(createSelf){
				catalog = createSelfPortalTreeNode(GaltaNorModule.getInstance().getStateModule().getCurrentUser().getId());
				result.add(catalog);
			}
		}else{
			result.add(catalog);
		}
		return result;
	}
	

	
	/**
	 * The empty Portal record is saved before the catalog element is created, under the same id,
	 * so that both the layout lookup and the tree lookup resolve SELF_PORTAL_ plus the user id.
	 * The element is created with a null parent, order 1 and type SELF_PORTAL_PAGE.
	 */
	private ICatalogElement createSelfPortalTreeNode(String userId){
		String id = "SELF_PORTAL_" + userId;
		Portal p = new Portal();
		p.setId(id);
		p.setContent("");
		GaltaNorDAOFactory.getPortalDAO().save(p);
		ICatalogElement result = GaltaNorModule.getInstance().getCatalogTreeModule().createCatalogElement(
				null, id, "个人主页", "个人主页", "个人主页", 1,
				CatalogElementType.SELF_PORTAL_PAGE.name());
		return result;
	}
	
	/**
	 * There are three cases. With no personal node, the children of PORTAL_PAGE are returned. For
	 * a reference node, the referenced node's children come first and the personal node's own
	 * children follow. For an ordinary personal node, its own children are returned, or all
	 * PORTAL_PAGE children when it has none.
	 */
	public List<ICatalogElement> getPortalViewRootElements(){
		List<ICatalogElement> result = new ArrayList<ICatalogElement>();
		String userId = GaltaNorModule.getInstance().getStateModule().getCurrentUser().getId();
		ICatalogTreeModule catalogTreeModule = GaltaNorModule.getInstance().getCatalogTreeModule();
		String selfPortalId = "SELF_PORTAL_"+userId;
		ICatalogElement selfRoot = catalogTreeModule.getCatalogElementById(selfPortalId);
		if(selfRoot == null){
			result.addAll(catalogTreeModule.getChildElements("PORTAL_PAGE"));
		}else{
			if(selfRoot.getType().equals(CatalogElementType.SELF_PORTAL_REF.name())){
				PortalDAO pdao = GaltaNorDAOFactory.getPortalDAO();
				// For a reference page, the Portal content is the referenced catalog id, as
				// written by setPageToRef, not layout XML.
				Portal selfP = pdao.load(selfPortalId);
				result.addAll(catalogTreeModule.getChildElements(selfP.getContent()));
				result.addAll(catalogTreeModule.getChildElements(selfPortalId));
			}else{
				List<? extends ICatalogElement> selfChild = catalogTreeModule.getChildElements(selfPortalId);
				if(selfChild.size()<1){
					//如果个人主页下位空，则给出所有的门户树
					result.addAll(catalogTreeModule.getChildElements("PORTAL_PAGE"));
				}else{
					result.addAll(selfChild);
				}
			}
		} 
		return result;
	}
	
	/**
	 * Returns null when no Portal record exists. For a SELF_PORTAL_REF page, the returned content
	 * is the referenced node id rather than a layout.
	 */
	public String getLayout(String portalPageId){
		Portal p = GaltaNorDAOFactory.getPortalDAO().load((portalPageId));
		if(p == null){
			return null;
		}else{
			return p.getContent();
		}
	}
	public void saveLayout(String layout) {
		throw new UnsupportedOperationException();
	}
	
	public String getCommonLayout() {
		return "";
	}

	public void saveCommonLayout(String layout) {
		throw new UnsupportedOperationException();
	}

	public void deleteUserLayout() {
		throw new UnsupportedOperationException();
	}
	
	public void updateLayout(String portalPageId, String layout){
		// The access check runs before the load. A missing record raises PORTALPAGE_NOT_EXIST with
		// the page id in the detail.
		GaltaNorModule.getInstance().getCatalogTreeModule().assertAccessible(portalPageId, PurviewType.WRITE);
		PortalDAO pdao = GaltaNorDAOFactory.getPortalDAO();
		Portal p = pdao.load((portalPageId));
		if(p == null){
			throw new BOFException(GaltaNorErrorCode.PORTALPAGE_NOT_EXIST).setDetail("; 页面ID=\""+portalPageId+"\"");
		}else{
			p.setContent(layout);
			pdao.update(p);
		}
	}
	
	/**
	 * 将报表以portlet形式添加到各门户页面布局的第一列
	 * @param portalPageIdList
	 * @param reportId
	 * @param reportName
	 */
	public void addReportToLayout(List<String> portalPageIdList,String reportId,String reportName){
		// A null or empty report id returns at once, before any page is checked or loaded.
		if(reportId == null|| reportId.equals("")){
			return ;
		}
		PortalDAO pdao =GaltaNorDAOFactory.getPortalDAO();
		// Each page is checked, changed and updated on its own, so if a later page fails, the
		// pages before it stay updated.
		for(String portalPageId:portalPageIdList){
			GaltaNorModule.getInstance().getCatalogTreeModule().assertAccessible(portalPageId, PurviewType.WRITE);
			Portal p = pdao.load((portalPageId));
			if(p == null){
				throw new BOFException(GaltaNorErrorCode.PORTALPAGE_NOT_EXIST).setDetail("; 页面ID=\""+portalPageId+"\"");
			}
			String layout = p.getContent();
			try{
				Document doc = XmlUtility.parse(layout);
				// Takes the first child three levels down. With DEFAULT_LAYOUT that is layout,
				// then tags MainBoard, then the cols element marked isFirstCol, and the new
				// portlet is appended at the end of that column.
				Element firstCol = (Element)doc.getFirstChild().getFirstChild().getFirstChild();
				Element addToPortal = doc.createElement("portlet");
				addToPortal.setAttribute("name", reportName);
				addToPortal.setAttribute("height", "200px");
				addToPortal.setAttribute("type", "report");
				Element report = doc.createElement("report");
				report.setAttribute("id", reportId);
				report.setAttribute("autorefresh", "true");
				report.setAttribute("ishidetoolbar", "true");
				addToPortal.appendChild(report);
				firstCol.appendChild(addToPortal);
				p.setContent(XmlUtility.save(doc));
				pdao.update(p);
			}catch(Exception e){
				throw new BOFException(CommonErrorCode.XML_ERROR).setDetail("处理id= "+portalPageId+" 相关的layout出错！");
			}
		}
	}
	
	/**
	 * 获取指定页面ID的下层元素
	 * @param parentNodeId
	 * @return
	 */
	public List<? extends ICatalogElement> getPortalViewChildElements(String parentNodeId){
		// An empty id or an unknown node yields null rather than an empty list.
		if(StringUtil.isNullOrEmpty(parentNodeId)){
			return null;
		}
		ICatalogElement catalog 
				= GaltaNorModule.getInstance().getCatalogTreeModule().getCatalogElementById(parentNodeId);
		if(catalog == null){
			return null;
		}else if(catalog.getType().equals(CatalogElementType.SELF_PORTAL_REF.name())){
			// A reference is followed one hop only: the children of the referenced node are
			// returned, not those of the reference node itself.
			Portal p = GaltaNorDAOFactory.getPortalDAO().load(parentNodeId);
			ICatalogElement refC = GaltaNorModule.getInstance().getCatalogTreeModule().getCatalogElementById(p.getContent());
			return GaltaNorModule.getInstance().getCatalogTreeModule().getChildElements(refC.getId());
		}else{
			return GaltaNorModule.getInstance().getCatalogTreeModule().getChildElements(catalog.getId());
		}
	}
	
	/**
	 * 设置从原始页面到引用页面的链接
	 * @param origPageId
	 * @param refPageId
	 */
	public void setPageToRef(String origPageId, String refPageId){
		// If either id is null or empty, the method returns without changing anything.
		if(StringUtil.isNullOrEmpty(origPageId)||StringUtil.isNullOrEmpty(refPageId)){
			return ;
		}else{
			ICatalogTreeModule catalogTreeModule = GaltaNorModule.getInstance().getCatalogTreeModule();
			ICatalogElement catalog = catalogTreeModule.getCatalogElementById(origPageId);
			if(catalog == null){
				throw new BOFException(GaltaNorErrorCode.PORTALPAGE_NOT_EXIST); 
			}else if(!catalog.getType().equals(CatalogElementType.SELF_PORTAL_REF.name())){
				//如果原始节点不是引用类型，则需要对原始提节点的type进行修改
				catalogTreeModule.changeCatalogElementType(catalog.getId(), CatalogElementType.SELF_PORTAL_REF.name());
			}else{
				//如果原始节点已经是引用类型，则不进行变化
			}
			// The Portal content is overwritten with the referenced page id, which replaces any
			// layout XML the page had.
			Portal p = GaltaNorDAOFactory.getPortalDAO().load(origPageId);
			if(p == null){
				throw new BOFException(GaltaNorErrorCode.PORTALPAGE_NOT_EXIST);
			}else{
				p.setContent(refPageId);
				GaltaNorDAOFactory.getPortalDAO().update(p);
			}
		}
		
	}
	
	/**
	 * The type is set to SELF_PORTAL_PAGE whatever the node's current type. Only reference nodes
	 * with a Portal record get their content reset to DEFAULT_LAYOUT, which replaces the stored
	 * referenced id.
	 */
	public void removeRef(String id){
		ICatalogElement catalog = GaltaNorModule.getInstance().getCatalogTreeModule().getCatalogElementById(id);
		if(catalog == null){
			throw new BOFException(GaltaNorErrorCode.CATALOG_ELEMENT_NOT_FOUND).setDetail(id);
		}else{
			if(catalog.getType().equals(CatalogElementType.SELF_PORTAL_REF.name())){
				PortalDAO pdao = GaltaNorDAOFactory.getPortalDAO();
				Portal p = pdao.load(id);
				if(p != null){
					p.setContent(DEFAULT_LAYOUT);
					pdao.update(p);
				}
			}
			GaltaNorModule.getInstance().getCatalogTreeModule().changeCatalogElementType(
					catalog.getId(), CatalogElementType.SELF_PORTAL_PAGE.name());
		}
	}
	
	/**
	 * The parent node must exist, or PORTALPAGE_NOT_EXIST is raised. A folder of the given type is
	 * created, and a Portal record with the folder's id is saved. For SELF_PORTAL_REF, the layout
	 * argument is stored as given; for any other type, DEFAULT_LAYOUT is stored instead.
	 */
	public ICatalogElement createPortalPage(String parentNodeId,String name,String alias,String desc,
			CatalogElementType type,String layout,int order){
		ICatalogTreeModule catalogTreeModule = GaltaNorModule.getInstance().getCatalogTreeModule();
		ICatalogElement catalog 
				= catalogTreeModule.getCatalogElementById(parentNodeId);
		if(catalog == null){
			throw new BOFException(GaltaNorErrorCode.PORTALPAGE_NOT_EXIST);
		}else{
			ICatalogElement newPage 
				= catalogTreeModule.createFolder(parentNodeId, name, alias, desc, type.name(), false);
			Portal p = new Portal();
			p.setId(newPage.getId());
			if(type==CatalogElementType.SELF_PORTAL_REF){
				p.setContent(layout);
			}else{
				p.setContent(DEFAULT_LAYOUT);
			} 
			GaltaNorDAOFactory.getPortalDAO().save(p);
			return newPage;
		}
	}
	
	
	
 
}
