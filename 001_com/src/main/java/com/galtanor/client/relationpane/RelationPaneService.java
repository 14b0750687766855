/*
 * Keeps opened relation panes as session attributes. openRelationPane loads a TableLinkView and
 * stores it under a newly generated UUID, which it returns. getTableLinks must then be called with
 * that id in the same session to find the view again.
 */
package com.galtanor.client.relationpane;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import bof.oltp.GaltaNorModule;
import bof.BOFException;
import bof.util.UUIDGenerator;

import com.galtanor.GaltaNorErrorCode;
import com.galtanor.repository.GaltaNorDAOFactory;
import com.galtanor.repository.ITableLink;
import com.galtanor.repository.TableLink;
import com.galtanor.repository.TableLinkView;

/**
 * 关系图（表关联视图）的服务：打开的关系图保存在会话中，以客户端ID标识。
 */
public class RelationPaneService {
	private static final RelationPaneService instance = new RelationPaneService();

	private RelationPaneService() {
	}

	public static RelationPaneService getInstance() {
		return instance;
	}

	/**
	 * 打开关系图，返回其客户端ID；关系图不存在时返回null。
	 */
	public String openRelationPane(String tableLinkViewId) {
		TableLinkView view = GaltaNorDAOFactory.getTableLinkViewDAO().load(tableLinkViewId);
		if (view == null) {
			return null;
		}
		String clientId = UUIDGenerator.generate();
		GaltaNorModule.getInstance().getStateModule().setSessionAttribute(clientId, view);
		return clientId;
	}

	/**
	 * 关系图中各表之间的关联：数据源的表关联中两端的表都在关系图里的那些。客户端ID无效时抛出 CATALOG_ELEMENT_NOT_FOUND。
	 */
	public List<ITableLink> getTableLinks(String clientId) {
		TableLinkView view = (TableLinkView) GaltaNorModule.getInstance().getStateModule().getSessionAttribute(clientId);
		if (view == null) {
			throw new BOFException(GaltaNorErrorCode.CATALOG_ELEMENT_NOT_FOUND).setDetail(clientId);
		}
		List<ITableLink> result = new ArrayList<ITableLink>();
		if (view.getTableList() == null) {
			return result;
		}
		// The table list is split exactly on ',', and the ids are compared as written, so a space
		// next to a comma stops a match.
		List<String> tableIds = Arrays.asList(view.getTableList().split(","));
		for (TableLink link : GaltaNorDAOFactory.getTableLinkDAO().getByDataSource(view.getDataSource().getId())) {
			// A link is kept only when both its source and its destination table are in the pane.
			// With tables "1,2", a link 1→2 is kept and a link 1→3 is dropped.
			if (tableIds.contains(link.getSrcTable().getId()) && tableIds.contains(link.getDestTable().getId())) {
				result.add(link);
			}
		}
		return result;
	}
}
