package com.galtanor.querydata.calc;

public class CalcExprLexer {
}
