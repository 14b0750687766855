/*
 * Macro module that exposes only its id; MacroService backs it with a tree node.
 */
package bof.macro;

/**
 * 挂在资源下的宏模块。
 */
public interface IMacroModule {

	String getId();
}
