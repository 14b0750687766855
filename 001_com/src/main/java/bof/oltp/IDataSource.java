package bof.oltp;

import bof.util.DBType;

/**
 * DataSource的接口定义
 *
 */
public interface IDataSource {
	
	/**
	 * 数据源ID
	 */
	String getId();
	
	/**
	 * 数据源名称
	 */
	String getName(); 
	
	/**
	 * 数据源别名
	 */
	String getAlias();
	
	/**
	 * 数据源描述
	 */
	String getDesc();
	
	/**
	 * 数据源连接用户名
	 */
	String getUser();
	
	/**
	 * 数据源连接密码
	 */
	String getPassword();
	
	/**
	 * 数据源驱动类型
	 */
	DBType getDriverType();
	
	/**
	 * 数据源连接所使用的驱动
	 */
	String getDriver();
	
	/**
	 * 获取数据源的URL字符串
	 */
	String getUrl();
	
	/**
	 * 数据源的字符集
	 */
	String getDbCharset();
	
	/**
	 * 数据源最大连接数
	 */
	public int getMaxConnection();
	
	/**
	 * 获取检测用的Sql的语句
	 */
	public String getValidationQuery();
	
	/**
	 * 获取连接事务级别
	 */
	public int getTransactionIsolation();
	
	/**
	 * 获取连接测试方式
	 */
	public int getValidationQueryMethod();
	/**
	 * 获取数据库认证类型
	 */
	public String getAuthenticationType();
	
}
