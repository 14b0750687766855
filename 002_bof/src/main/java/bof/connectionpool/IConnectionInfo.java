package bof.connectionpool;

import bof.util.DBType;

/**
 * 数据库连接池配置信息 
 */
public interface IConnectionInfo {
        /** 内部连接池ID */
    public String getId();

    /** 连接池名称 */
    public String getName();

    /** 连接池别名或数据源名称，一般情况等同于名称 */
    public String getAlias();

    /** 连接池说明 */
    public String getDesc();

    /** 用户名 */
    public String getUser();

    /** 密码 */
    public String getPassword();

    /** 连接池类型 */
    public DBType getDriverType();

    /** 驱动(Driver)的名称 */
    public String getDriver();

    /** 数据库连接url */
    public String getUrl();

    /** 连接池最大连接数 */
    public int getMaxConnection();

    /** 数据库连接字符集 */
    public String getDbCharset();

    /**
     * 检测连接有效性的sql
     */
    public String getValidationQuery();

    /**
     * 检测连接有效性的策略。0--每次取连接都检测;1--空闲的时候检测;2--间断时间。
     */
    public int getValidationQueryMethod();

    /**
     * 事物隔离级别
     */
    public int getTransactionIsolation();

    /**
     * 上次用户名
     */
    public String getDynamicUser();

    /**
     * 上次密码
     */
    public String getDynamicPassword();

    /**
     * 连接认证方式
     */
    public String getAuthenticationType();

    /**
     * 连接池名称
     */
    public String getPoolName();

}
