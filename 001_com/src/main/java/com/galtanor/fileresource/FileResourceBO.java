/*
 * Creates and maintains file resource metadata. A new file becomes a catalog tree node under an
 * existing folder, and its alias, description and tree icon can be updated later. Its stored
 * setting text is read back directly from the t_fileresource table. Catalog work goes through the
 * GaltaNorModule catalog tree module, while the setting lookup uses a JDBC connection taken from
 * the DAO module.
 */
package com.galtanor.fileresource;

import bof.BOFException;
import bof.catalogtree.CatalogTreeModule;
import bof.catalogtree.ICatalogElement;
import bof.framework.IModule;
import bof.oltp.GaltaNorModule;
import bof.repository.IDAOModule;
import bof.util.UUIDGenerator;

import com.galtanor.GaltaNorErrorCode;
import com.galtanor.repository.FileResource;
import com.galtanor.util.CatalogElementType;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

public class FileResourceBO implements IModule {

	private static FileResourceBO fileResourceBO = null;

	protected FileResourceBO() {
	}

	public static FileResourceBO getInstance() {
		// Created lazily on the first call and reused afterwards.
		if (fileResourceBO == null) {

			fileResourceBO = new FileResourceBO();

		}
		return fileResourceBO;

	}

	public void activate() {
	}


	public String createFileResourceElement(String parentFolderId,
			String fileName, String fileAlias, String fileDesc,
			String setting) {
		ICatalogElement catalog = GaltaNorModule.getInstance()
			.getCatalogTreeModule().getCatalogElementById(parentFolderId);
		
		// The parent folder must already exist; otherwise creation stops with
		// CATALOG_ELEMENT_NOT_FOUND before any id is generated or node created.
		if (catalog == null) {
			throw new BOFException(GaltaNorErrorCode.CATALOG_ELEMENT_NOT_FOUND);
		}
		
		FileResource fileResource = new FileResource();
		// A fresh UUID becomes the resource id; the caller gets it back and uses it as the c_id
		// key of the t_fileresource row.
		fileResource.setId(UUIDGenerator.generate());
		fileResource.setName(fileName);
		fileResource.setAlias(fileAlias);
		fileResource.setDesc(fileDesc);
		fileResource.setSetting(setting);
		
		GaltaNorModule.getInstance().getCatalogTreeModule()
				.createResourceNode(parentFolderId, fileResource,
						CatalogElementType.FILE_RESOURCE.name());
		
		return fileResource.getId();
	}

	// 更新文件资源的元素
	public void updateResourceElement(String id, String alias, String desc) {
		GaltaNorModule.getInstance()
				.getCatalogTreeModule()
				.updateCatalogElement(id, alias, desc);
	}
	
	public void updateCatalogElementImage(String resID, String image) {
		CatalogTreeModule.getInstance().updateCatalogElementImage(resID, image);
	}
	
	public String getFileResourceSetting(String id) {
		IDAOModule idaom = GaltaNorModule.getInstance().getDaoModule();
		Connection conn = idaom.getConnection();
		String setting = null;
		PreparedStatement stat = null;
		ResultSet rs = null;
		
		try {
			stat = conn.prepareStatement(
					"select c_setting from t_fileresource where c_id = ?"
				);
			stat.setString(1, id);
			
			rs = stat.executeQuery();

			// If several rows match, the last one read wins; if none match, null is returned.
			while (rs.next()) {
				setting = rs.getString(1);
			}
		} catch (SQLException e) {
			throw new RuntimeException(e);
		} finally {
	    	// Only the result set and statement are closed here; the connection is left to the DAO
	    	// module that handed it out.
	    	try {
	    		if (rs != null) {
	    			rs.close();
	    			rs = null;
	    		}
	    		if (stat != null) {
	    			stat.close();
	    			stat = null;
	    		}
			} catch (SQLException e) {
				e.printStackTrace();
			}  	
		}
		return setting;
    }
}
