/*
 * Manages publish themes, each tying a department (group id) to a list of catalog node ids, and
 * works out which catalog entries the current user gets through their departments. convert turns a
 * stored theme into data objects. It looks up each catalog id in the injected catalog tree module
 * to fill in the name, full path and REF accessibility, or marks the entry deleted.
 * setCatalogTreeModule must be called before any method that converts themes, since convert reads
 * that field. Each department of the user adds its own theme, while the default department also
 * inherits from the nearest ancestor department that has one.
 */
package com.galtanor.client.publish;

import bof.catalogtree.ICatalogElement;
import bof.catalogtree.ICatalogTreeModule;
import bof.catalogtree.PurviewType;
import bof.framework.IModule;
import bof.oltp.GaltaNorModule;
import bof.user.IDepartment;
import bof.user.IUser;
import bof.usermanager.IUserManagerModule;
import bof.util.StringUtil;
import bof.util.UUIDGenerator;

import com.galtanor.publish.PublishCatalog;
import com.galtanor.publish.PublishCatalogData;
import com.galtanor.publish.PublishTheme;
import com.galtanor.publish.PublishThemeData;
import com.galtanor.repository.GaltaNorDAOFactory;

import java.util.ArrayList;
import java.util.List;

public class CatalogPublishService implements IModule {
	
	/**
	 * Single shared instance; the protected constructor still allows subclasses.
	 */
	private static CatalogPublishService instance = new CatalogPublishService();
	protected CatalogPublishService(){};
	public static CatalogPublishService getInstance(){
		return instance;
	}
	
	/**
	 * Stays null until setCatalogTreeModule is called, because activate does no setup.
	 */
	private ICatalogTreeModule catalogTreeModule = null;
	public void activate() {
	}
	
	public ICatalogTreeModule getCatalogTreeModule(){
		return catalogTreeModule;
	}
	
	public void setCatalogTreeModule(ICatalogTreeModule catalogTreeModule){
		this.catalogTreeModule = catalogTreeModule;
	}
	
	/**
	 * 获取所有已发布主题列表数据
	 * @return
	 */
	public List<PublishThemeData> getAllPublishThemes() {
		List<PublishTheme> themes = GaltaNorDAOFactory.getPublishThemeDAO().findAll();
		List<PublishThemeData> datas = new ArrayList<PublishThemeData>();
		for(PublishTheme theme : themes) {
			PublishThemeData data = convert(theme);
			datas.add(data);
		}
		return datas;
	}
	
	private PublishThemeData convert(PublishTheme theme) {
		PublishThemeData themeData = new PublishThemeData();
		themeData.setId(theme.getId());
		themeData.setGroupId(theme.getGroupId());
		themeData.setName(theme.getName());
		themeData.setDescription(theme.getDescription());
		for(PublishCatalog cat : theme.getCatalogs()) {
			PublishCatalogData catData = new PublishCatalogData();
			catData.setCatId(cat.getCatId());
			// A null element means the catalog node no longer exists but the theme still refers to
			// it.
			ICatalogElement el = catalogTreeModule.getResourceNodeById(cat.getCatId());
			if(el != null) {
				//这里对当前节点是否存在，进行判断（节点可能已经删除，但发布主题还没有删除），如果节点已经删除，则要处理相关的数据
				boolean isAccessible = catalogTreeModule.isAccessible(cat.getCatId(), PurviewType.REF);
				catData.setAccessible(isAccessible);
				// A non-empty alias is shown in preference to the node's name.
				catData.setCatName(StringUtil.isNullOrEmpty(el.getAlias()) ? el.getName() : el.getAlias());
				catData.setFullPath(catalogTreeModule.getCatalogElementFullPath(cat.getCatId()));
			}
			else {
				// For a deleted node, accessibility and the full path are not looked up.
				catData.setCatName("已经被删除");
				catData.setFullPath("已经被删除");
				catData.setDeleted(true);
			}
			themeData.getCatalogs().add(catData);
		}
		return themeData;
	}
	
	/**
	 * 获取发布主题数据
	 * @param id
	 * @return
	 */
	public PublishThemeData getPublishThemeById(String id) {
		// Loads the stored theme and passes it straight to convert.
		PublishTheme theme = GaltaNorDAOFactory.getPublishThemeDAO().load(id);
		return convert(theme);
	}
	
	/**
	 * 删除发布主题数据
	 * @param id
	 */
	public void deletePublishThemeById(String id) {
		GaltaNorDAOFactory.getPublishThemeDAO().deleteById(id);
	}
	
	/**
	 * 创建发布主题
	 * @param name
	 * @param groupId
	 * @param description
	 * @param catIds
	 * @return
	 */
	public String createPublishTheme(String name, String groupId, String description, List<String> catIds) {
		PublishTheme theme = new PublishTheme();
		// Theme ids are PUBLISH.T. plus a generated UUID, and catalog ids are PUBLISH.C. plus one,
		// so each call creates fresh records.
		theme.setId("PUBLISH.T."+UUIDGenerator.generate());
		theme.setName(name);
		theme.setGroupId(groupId);
		theme.setDescription(description);
		List<PublishCatalog> catalogs = new ArrayList<PublishCatalog>();
		if(catIds!=null){//发布主题的权值可以为null
			// Duplicate ids in catIds each become a separate catalog record.
			for(String catId : catIds) {
				PublishCatalog catalog = new PublishCatalog();
				catalog.setId("PUBLISH.C."+UUIDGenerator.generate());
				catalog.setTheme(theme);
				catalog.setCatId(catId);
				catalogs.add(catalog);
			}
		}
		theme.setCatalogs(catalogs);
		GaltaNorDAOFactory.getPublishThemeDAO().save(theme);
		return theme.getId();
	}
	
	/**
	 * 更新该Id相关的发布主题
	 * @param id
	 * @param name
	 * @param groupId
	 * @param description
	 * @param catIds
	 */
	public void updatePublishTheme(String id, String name, String groupId, String description, List<String> catIds) {
		PublishTheme theme = GaltaNorDAOFactory.getPublishThemeDAO().load(id);
		theme.setName(name);
		theme.setGroupId(groupId);
		theme.setDescription(description);
		// The replacement list gets new PUBLISH.C. ids, so no stored catalog record is reused.
		List<PublishCatalog> catalogs = new ArrayList<PublishCatalog>();
		if(catIds!=null){//发布主题的权值可以为null
			for(String catId : catIds) {
				PublishCatalog catalog = new PublishCatalog();
				catalog.setId("PUBLISH.C."+UUIDGenerator.generate());
				catalog.setTheme(theme);
				catalog.setCatId(catId);
				catalogs.add(catalog);
			}
		}
		//原有的与该主题相关的权值删除 
		for(PublishCatalog cat : theme.getCatalogs()) {
			GaltaNorDAOFactory.getPublishCatalogDAO().delete(cat);
		}
		
		
		theme.setCatalogs(catalogs);
		GaltaNorDAOFactory.getPublishThemeDAO().update(theme);
	}
	
	/**
	 * 获取当前用户所在中的组（含所属父级部门）数据
	 * @return
	 */
	public List<PublishCatalogData> getPublishCatalogsOfCurrentUser() {
		// Returns null when there is no current user. Entries are merged by catalog id, and the
		// first department in the list that supplies an id wins, so a later duplicate is dropped.
		// Entries for deleted nodes are included as well.
		IUserManagerModule userManager = GaltaNorModule.getInstance().getUserManagerModule();
		IUser user = userManager.getCurrentUser();
		if(user == null) {
			return null;
		}
		IDepartment defaultDep = userManager.getDefaultDepartment(user.getId());
		List<PublishCatalogData> result = new ArrayList<PublishCatalogData>();
		List<String> publishCatalogDataIdList = new ArrayList<String>();//用于记录不发生重复的有效权值
		List<? extends IDepartment> deps = userManager.getAllDepartmentsOfUser(user.getId());
		for(IDepartment dep : deps) {
			PublishTheme theme = null;
			// Only the default department climbs to ancestor departments. Other departments count
			// only when they have a theme of their own.
			if(defaultDep != null && defaultDep.getId().equals(dep.getId())) {//如果是默认组寻找，则返回自身或者父级存在的权值list
				theme = getPublishCatalogsByGroup(dep, true);
			}
			else {//如果是非默认组寻找，则只返回该组的权值表，没有返回null
				theme = getPublishCatalogsByGroup(dep, false);
			}
			if(theme != null) {
				PublishThemeData themeData = convert(theme);
				for(PublishCatalogData data : themeData.getCatalogs()) {
					if(!publishCatalogDataIdList.contains(data.getCatId())) {//不存在的情况下，将该权值数据进行合并，并添加至已存在的数据里
						publishCatalogDataIdList.add(data.getCatId());
						result.add(data);
					}
				}
			}
		}
		return result;
	}
	
	/**
	 * 根据传入的部门，获取相关部门中的组，进行判断是否有符合条件的对资源发布主题
	 * @param dept
	 * @return
	 */
	public PublishTheme getPublishCatalogsByGroup(IDepartment dept) {
		return getPublishCatalogsByGroup(dept, true);
	}
	
	/**
	 * When the department has themes, only the first one found is returned. Otherwise a
	 * non-default lookup returns null, and a default lookup retries with the parent department
	 * through the one-argument overload, which passes true. For example, a default department A
	 * with no theme whose parent B has one yields B's first theme; at a root department the result
	 * is null.
	 */
	public PublishTheme getPublishCatalogsByGroup(IDepartment dept, boolean isDefault) {
		IUserManagerModule userManager = GaltaNorModule.getInstance().getUserManagerModule();
		List<PublishTheme> themes = GaltaNorDAOFactory.getPublishThemeDAO().getThemesByGroupId(dept.getId());
		if(themes != null && themes.size()>0) {
			return themes.get(0);
		}
		else {
			if(!isDefault) {//获取该组的权值，如果没有获取到，则直接返回null
				return null;
			}
		}
		IDepartment parentDept = userManager.getParentDepartment(dept.getId());
		if(parentDept != null)
			return getPublishCatalogsByGroup(parentDept);
		else
			return null;//如果这个部门位于根级部门，则告诉没有主题发布
	}
	
	/**
	 * 根据部门Id，获取当前部门是否有相关联的主题发布
	 * @param groupId
	 * @return
	 */
	public boolean isExistPublishThemeForGroup(String groupId) {
		List<PublishTheme> themes = GaltaNorDAOFactory.getPublishThemeDAO().getThemesByGroupId(groupId);
		if(themes != null && themes.size()>0) {
			return true;
		}
		return false;
	}
	
	/**
	 * 判断传入的组Id，是否已经被除主题ID外的其他主题所使用
	 * @param themeId
	 * @param groupId
	 * @return
	 */
	public boolean isExistPublishThemeForGroupAndTheme(String themeId,String groupId){
		// Returns true as soon as any theme of the group has an id other than themeId. A group
		// used only by themeId, or by no theme, gives false.
		List<PublishTheme> themes =GaltaNorDAOFactory.getPublishThemeDAO().getThemesByGroupId(groupId);
		for (PublishTheme theme : themes) {
			if(!themeId.equals(theme.getId())){
				return true;
			}
		}
		return false;
	}
	
	/**
	 * 获取当前用户的主要部门
	 * @return
	 */
	public IDepartment getCurrentUserDefaultGroup() {
		// Returns null when there is no current user; otherwise returns whatever
		// getDefaultDepartment returns for that user.
		IUserManagerModule userManager = GaltaNorModule.getInstance().getUserManagerModule();
		IUser user = userManager.getCurrentUser();
		if(user == null) {
			return null;
		}
		IDepartment dept = userManager.getDefaultDepartment(user.getId());
		return dept;
	}
	
	
	
	
	

}
