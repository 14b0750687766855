package bof.macro;

/**
 * 挂在资源下的宏向导。
 */
public interface IMacroGuide {
}
