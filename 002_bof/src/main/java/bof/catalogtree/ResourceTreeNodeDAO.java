/*
 * Singleton access to ResourceTreeNode rows. Each method uses the Hibernate session taken from the
 * catalog tree module's DAO module at the time of the call. Queries are built with Criteria:
 * children ordered by order and then name, row counts for child checks, filters by type and the
 * distinct type values.
 */
package bof.catalogtree;

import java.util.List;

import org.hibernate.Criteria;
import org.hibernate.Session;
import org.hibernate.criterion.Order;
import org.hibernate.criterion.Projections;
import org.hibernate.criterion.Restrictions;

/**
 * 目录树节点的存取，经由仓库的 Hibernate 会话。
 */
public class ResourceTreeNodeDAO {

	/**
	 * The DAO holds no per-call state, so one shared instance serves every caller.
	 */
	private static final ResourceTreeNodeDAO instance = new ResourceTreeNodeDAO();

	public static ResourceTreeNodeDAO getInstance() {
		return instance;
	}

	private Session getSession() {
		// Looked up on every call rather than cached, so each operation runs in whatever session
		// is current at that moment.
		return CatalogTreeModule.getInstance().getDaoModule().getSession();
	}

	/** 不存在时返回 null */
	public ResourceTreeNode load(String id) {
		// A null id returns null without touching the session.
		if (id == null) {
			return null;
		}
		return (ResourceTreeNode) getSession().get(ResourceTreeNode.class, id);
	}

	public void save(ResourceTreeNode node) {
		getSession().save(node);
	}

	public void update(ResourceTreeNode node) {
		getSession().update(node);
	}

	public void delete(ResourceTreeNode node) {
		getSession().delete(node);
	}

	/** 父节点下的子节点，按顺序号、名字排列；parentId 为 null 时返回根节点 */
	@SuppressWarnings("unchecked")
	public List<ResourceTreeNode> getChildren(String parentId) {
		Criteria c = getSession().createCriteria(ResourceTreeNode.class);
		// SQL equality never matches NULL, so root nodes need isNull rather than eq.
		c.add(parentId == null ? Restrictions.isNull("parentId") : Restrictions.eq("parentId", parentId));
		return c.addOrder(Order.asc("order")).addOrder(Order.asc("name")).list();
	}

	public boolean hasChildren(String parentId) {
		Criteria c = getSession().createCriteria(ResourceTreeNode.class);
		// Counts matching rows with a projection instead of loading them; any count above zero
		// means children exist.
		c.add(Restrictions.eq("parentId", parentId)).setProjection(Projections.rowCount());
		return ((Number) c.uniqueResult()).intValue() > 0;
	}

	@SuppressWarnings("unchecked")
	public List<ResourceTreeNode> findByType(String type) {
		// Every node of the given type, in no particular order.
		return getSession().createCriteria(ResourceTreeNode.class).add(Restrictions.eq("type", type)).list();
	}

	/** 树中出现的所有节点类型 */
	@SuppressWarnings("unchecked")
	public List<String> findTypes() {
		// The distinct projection over type returns each type string once.
		return getSession().createCriteria(ResourceTreeNode.class)
				.setProjection(Projections.distinct(Projections.property("type"))).list();
	}
}
