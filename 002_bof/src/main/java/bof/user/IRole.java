/*
 * Describes a role by identity and labels, the system it belongs to, and its assigned functions.
 */
package bof.user;

import java.util.List;

public interface IRole {
    String getId();
    String getName();
    String getAlias();
    String getDesc();
    /**
     * 角色所属系统Id
     * @return 返回所属系统
     */
    String getSystemId(); 
    String getComponentDefine();
    List<? extends IFunction> getAssignedFunctions();
}
