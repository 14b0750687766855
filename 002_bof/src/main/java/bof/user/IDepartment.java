/*
 * Group whose parent and subgroups are typed as departments, forming a department-only tree.
 */
package bof.user;

import java.util.List;

public interface IDepartment extends IGroup {
    IDepartment getParentGroup();
    List<? extends IDepartment> getSubGroups();
}
