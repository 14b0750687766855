/*
 * Handles client requests about map areas through the map area DAO. Create and update copy their
 * arguments into a MapArea, parsing width and height from strings, and the lookups pass straight
 * through to the DAO. Areas form a tree through parentId, which deleteMapArea walks recursively.
 * An area can also hold a separate list of ex child areas, which setExChildAreas sets. A single
 * shared instance is created lazily.
 */
package com.galtanor.client.maparea;

import bof.framework.IModule;

import com.galtanor.repository.GaltaNorDAOFactory;
import com.galtanor.repository.MapArea;

import java.util.ArrayList;
import java.util.List;

public class MapAreaService implements IModule {

	private static MapAreaService instance = null;

	public static MapAreaService getInstance() {
		if (instance == null) {
			instance = new MapAreaService();
		}
		return instance;
	}

	protected MapAreaService() {
	}

	@Override
	public void activate() {
	}

	public void createMapArea(String id, String title, String parentId,
			String swf, String width, String height, String refId) {
		MapArea area = new MapArea();
		area.setId(id);
		area.setTitle(title);
		area.setParentId(parentId);
		area.setSwf(swf);
		// Double.parseDouble throws NumberFormatException for text such as "12px", so nothing is
		// saved; "300" becomes 300.0.
		area.setWidth(Double.parseDouble(width));
		area.setHeight(Double.parseDouble(height));
		area.setRefId(refId);
		GaltaNorDAOFactory.getMapAreaDAO().save(area);
	}

	public void updateMapArea(String id, String title, String parentId,
			String swf, String width, String height, String refId) {
		// Update loads the stored entity and overwrites every field except the id.
		MapArea area = GaltaNorDAOFactory.getMapAreaDAO().load(id);
		area.setTitle(title);
		area.setParentId(parentId);
		area.setSwf(swf);
		area.setWidth(Double.parseDouble(width));
		area.setHeight(Double.parseDouble(height));
		area.setRefId(refId);
		GaltaNorDAOFactory.getMapAreaDAO().update(area);
	}

	public List<MapArea> getRoots() {
		return GaltaNorDAOFactory.getMapAreaDAO().getRoots();
	}

	public List<MapArea> getHasMapMapAreas() {
		return GaltaNorDAOFactory.getMapAreaDAO().getHasMapMapAreas();
	}

	public List<MapArea> getAllMapAreas() {
		return GaltaNorDAOFactory.getMapAreaDAO().findAll();
	}

	public List<MapArea> getChildMapAreas(String parentId) {
		return GaltaNorDAOFactory.getMapAreaDAO().getChildMapAreas(parentId);
	}

	public List<MapArea> getExChildMapAreas(String parentId) {
		MapArea area = GaltaNorDAOFactory.getMapAreaDAO().load(parentId);
		if (area != null) {
			return area.getExChildAreas();
		}
		// An unknown parent id gives null, not an empty list.
		return null;
	}

	public MapArea getMapAreaById(String id) {
		return GaltaNorDAOFactory.getMapAreaDAO().load(id);
	}

	public void deleteMapArea(String id) {
		final MapArea mapArea = this.getMapAreaById(id);
		if (mapArea != null) {
			// Children are deleted depth first, before their parent. With A over B over C, the
			// order is C, then B, then A.
			final List<MapArea> children = this.getChildMapAreas(id);
			for (final MapArea area : children) {
				this.deleteMapArea(area.getId());
			}
		}
		GaltaNorDAOFactory.getMapAreaDAO().delete(mapArea);
	}

	public void setExChildAreas(String areaId, String[] exChiledAreas) {
		final MapArea area = GaltaNorDAOFactory.getMapAreaDAO().load(areaId);
		if (area != null) {
			List<MapArea> ecareas = new ArrayList<MapArea>();
			// Ids that load nothing are skipped, so the stored list can be shorter than the input.
			// It replaces the previous list as a whole.
			for (String ecid : exChiledAreas) {
				MapArea ecarea = GaltaNorDAOFactory.getMapAreaDAO().load(ecid);
				if (ecarea != null) {
					ecareas.add(ecarea);
				}
			}
			area.setExChildAreas(ecareas);
			GaltaNorDAOFactory.getMapAreaDAO().update(area);
		}
	}

}
