/*
 * Creation and last-modified timestamps, readable and settable, for resources that track them.
 */
package bof.repository;

import java.util.Date;

/**
 * 带创建时间和最后修改时间的资源
 */
public interface IResourceDate {
	Date getCreatedDate();

	Date getLastModifiedDate();

	void setCreatedDate(Date createdDate);

	void setLastModifiedDate(Date lastModifiedDate);
}
