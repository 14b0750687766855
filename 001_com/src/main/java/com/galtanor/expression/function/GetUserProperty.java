package com.galtanor.expression.function;

public class GetUserProperty extends Function {
}
