/*
 * Lets another source supply resources by name; the servlet asks it for a stream before trying the
 * servlet context.
 */
package bof;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

public interface IResourceLocator {
        public InputStream getResourceAsStream(String fileName) 
                throws IOException;
        
        public List<InputStream> getAllResourceAsStream (String fileName) 
                throws IOException;
}
