package com.galtanor.metadata;

public class SQLBuilder {
}
