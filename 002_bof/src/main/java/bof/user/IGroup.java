/*
 * Describes a group in a hierarchy: identity, labels, department code, parent, subgroups and named
 * attributes.
 */
package bof.user;

import java.util.List;

public interface IGroup {
    String getId();
    String getName();
    String getAlias();
    String getDesc();
    String getDepartmentCode();
    IGroup getParentGroup();
    List<? extends IGroup> getSubGroups();
    Object getAttribute(String attrName);
}
