package com.galtanor.sdk.user;

/**
 * SDK中的用户组
 */
public class Group extends NamedObject {
}
