package com.galtanor.metadata;

public class BusinessViewBO implements AbstractTable {
}
