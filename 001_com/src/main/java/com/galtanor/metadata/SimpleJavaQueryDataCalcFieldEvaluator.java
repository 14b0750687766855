package com.galtanor.metadata;

public class SimpleJavaQueryDataCalcFieldEvaluator {
}
