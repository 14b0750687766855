package com.galtanor.metadata;

public class TransformRuleBO {
}
