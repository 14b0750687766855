package com.galtanor.client.permission;

/**
 * 行权限监听器，通过 GaltaNorModule.addRowPermissionListener 登记。
 */
public interface IRowPermissionListener {
}
