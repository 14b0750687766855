package com.galtanor.metadata;

public class WarningBO {
}
