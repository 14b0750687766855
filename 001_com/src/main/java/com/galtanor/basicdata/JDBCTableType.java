package com.galtanor.basicdata;

public enum JDBCTableType {
}
