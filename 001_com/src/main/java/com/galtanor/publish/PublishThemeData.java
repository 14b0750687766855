package com.galtanor.publish; public class PublishThemeData {}
