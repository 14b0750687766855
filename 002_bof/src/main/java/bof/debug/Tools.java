/*
 * Holds debug helpers. getClassUrl reports where a named class was loaded from and which chain of
 * class loaders sits above it, as display lines that mix plain text with HTML fragments. It loads
 * classes through the loader set with setContextClassLoader, or through Class.forName when none is
 * set. The singleton and the static loader are independent, since all the useful methods are
 * static.
 */
package bof.debug;

import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

public class Tools {

        /**
         * 仅供内部使用,容纳自己的唯一实例
         */
        private static Tools _instance = null;
        
        
        protected Tools(){};
        

        /**
         * 用于返回Tools的唯一实例
         */
        public static Tools getInstance(){
                // Creates the instance on first call and returns the same one after that.
                if(_instance == null){
                        _instance = new Tools();
                }
                return _instance;
        }

        private static ClassLoader contextClassLoader;
        public static ClassLoader getContextClassLoader() {
                // Falls back to the loader of Tools itself when no context loader has been set.
                return contextClassLoader == null ? Tools.class.getClassLoader()
                                : contextClassLoader;
        }

        public static void setContextClassLoader(ClassLoader contextClassLoader) {
                Tools.contextClassLoader = contextClassLoader;
        }
        
        /**
         * A null or empty name gives an empty list; an unknown class gives a short "not found"
         * block instead of an exception.
         */
        public static List<String> getClassUrl(String clzName){
                List<String> result = new ArrayList<String>();
                try {
                        if (clzName != null && !"".equals(clzName)){
                        // Turns a class name into its resource path, e.g. "java.lang.String"
                        // becomes "java/lang/String.class", which is then looked up from the root
                        // with a leading "/".
                        String name = clzName.replace('.', '/') + ".class";
                        Class clz = (contextClassLoader==null?
                                        Class.forName(clzName):contextClassLoader.loadClass(clzName));
                        URL url  = clz.getResource("/" + name);
                        result.add("classname：");
                        result.add(clzName);
                        result.add("");
                        result.add("加载类的文件路径：");
                        result.add(url.toString());
                        result.add("");
                        result.add("");
                        
                        List list = new LinkedList();
                        ClassLoader cl = clz.getClassLoader();
                        
                        // Each parent is inserted at the front, so the list runs from the topmost
                        // loader down to the class's own loader; a class from the bootstrap loader
                        // has a null loader and leaves the list empty.
                        while (cl != null){
                                list.add(0, cl);
                                cl = cl.getParent();
                        }
                        result.add("类加载器："); 
                        if (list.size() == 0) {
                                result.add("Bootstrap加载器"); 
                        } else {
                                result.add("<nobr>"); 
                                for (int i = 0; i < list.size(); i++) {
                                        StringBuffer buff = new StringBuffer();
                                        cl = (ClassLoader) list.get(i);
                                        // Indents by one wide space for each level past the first,
                                        // so entries 0 and 1 start flush and entry 2 gets one
                                        // space; every entry after the root is prefixed with "┗".
                                        for (int j = 1; j < i; j++) {
                                                buff.append("　"); //$NON-NLS-1$
                                        }
                                        buff.append((i == 0 ? "" : "┗") + cl);
                                        // For URL-based loaders, the classpath URLs are appended
                                        // in grey so the source jar or directory can be seen.
                                        if(cl instanceof URLClassLoader){
                                                buff.append("<span style='color:#AAAAAA'>  URLs is ");
                                                buff.append(Arrays.toString(((URLClassLoader)cl).getURLs()));
                                                buff.append("</span>");
                                        }
                                        result.add(buff.toString()); 
                                }
                                result.add("</nobr>"); 
                        }
                        }
                } catch (ClassNotFoundException ex) {
                        result.add("classname：");
                        result.add(clzName);
                        result.add("");
                        result.add("没有找到");
                }
                return result;
        }

}
