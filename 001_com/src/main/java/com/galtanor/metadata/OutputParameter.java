package com.galtanor.metadata;

public class OutputParameter extends com.galtanor.repository.Parameter {
}
