package com.galtanor.sdk.user;

/**
 * SDK中的角色
 */
public class Role extends NamedObject {
}
