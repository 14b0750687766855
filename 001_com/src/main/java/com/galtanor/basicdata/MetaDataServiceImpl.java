package com.galtanor.basicdata;

public class MetaDataServiceImpl {
}
