package com.galtanor.querydata;

import com.galtanor.metadata.IJavaQueryData;

/**
 * The fruits as a simple Java query: the store pages, sorts and aggregates them itself.
 */
public class SimpleFruitQueryData extends FruitQueryData implements IJavaQueryData.ISimpleData {
}
