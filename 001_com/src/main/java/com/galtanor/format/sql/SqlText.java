package com.galtanor.format.sql;

public class SqlText {
}
