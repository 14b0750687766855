package com.galtanor.querydata.calc;

public class CalcExprParser {
}
