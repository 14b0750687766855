package bof.oltp;

/**
 * BasicField的接口定义
 *
 */
public interface IBasicField {}
