/*
 * Queries map areas by tree position and by whether they have a map, and deletes an area together
 * with its exclusion links.
 */
package com.galtanor.repository;

import java.util.List;

import org.hibernate.criterion.Restrictions;

/**
 * 地图区域的DAO。父区域为空或为自身的区域是根，它不算自己的子区域
 */
public class MapAreaDAO extends BaseDAO<MapArea> {
	MapAreaDAO() {
		super(MapArea.class);
	}

	@SuppressWarnings("unchecked")
	public List<MapArea> getRoots() {
		// Three-way OR on parentId being null, empty, or equal to the row's own id, so an area CN
		// whose parentId is CN comes back as a root.
		return createCriteria().add(Restrictions.or(Restrictions.or(Restrictions.isNull("parentId"),
				Restrictions.eq("parentId", "")), Restrictions.eqProperty("parentId", "id"))).list();
	}

	/**
	 * 有地图（swf）的区域
	 */
	@SuppressWarnings("unchecked")
	public List<MapArea> getHasMapMapAreas() {
		return createCriteria().add(Restrictions.isNotNull("swf")).add(Restrictions.ne("swf", "")).list();
	}

	@SuppressWarnings("unchecked")
	public List<MapArea> getChildMapAreas(String parentId) {
		// The ne on id keeps a self-parented root out of its own list of children.
		return createCriteria().add(Restrictions.eq("parentId", parentId)).add(Restrictions.ne("id", parentId)).list();
	}

	/**
	 * 删除区域，并把它从其他区域的排除子区域中去掉；null不做任何事
	 */
	@Override
	public void delete(MapArea area) {
		if (area == null) {
			return;
		}
		// Exclusion rows naming this area as the child are cleared before the area row is deleted,
		// so no other area keeps a link to it.
		getSession().createSQLQuery("delete from t_maparea_exchild where c_childid = ?")
				.setString(0, area.getId()).executeUpdate();
		getSession().delete(area);
	}
}
