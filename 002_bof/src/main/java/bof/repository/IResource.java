/*
 * Identity and display text shared by repository resources.
 */
package bof.repository;

/**
 * 存放在资源库中、在目录树上有结点的资源
 */
public interface IResource {
	String getId();

	String getName();

	String getAlias();

	String getDesc();
}
