package com.galtanor.sdk.user;

/**
 * SDK中的用户
 */
public class User extends NamedObject {
}
