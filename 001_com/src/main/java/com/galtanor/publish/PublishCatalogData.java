package com.galtanor.publish; public class PublishCatalogData {}
