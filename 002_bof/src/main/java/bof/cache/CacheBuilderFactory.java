/*
 * Keeps one shared CacheBuilder and replaces it with a new Ehcache-backed builder whenever it is
 * missing or no longer alive, so calling createCacheBuilder after destroy yields a fresh builder.
 */
package bof.cache;

public class CacheBuilderFactory {
        private static CacheBuilder builder = new EhCacheBuilderImpl();

        /**
         * 创建指定的Cache代管器。
         * 
         * @return CacheBuilder
         */
        public static CacheBuilder createCacheBuilder() {
                if(builder == null || !builder.isAlive()){
                        builder = new EhCacheBuilderImpl();
                }
                return builder;
        }
        
        public static void destroy(){
                if(builder != null){
                        builder.destroy();
                }
                builder = null;
        }

}
