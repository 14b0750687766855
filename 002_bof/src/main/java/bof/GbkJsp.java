/*
 * Serves text resources over HTTP. doGet reads either one file named by the "name" parameter or a
 * comma-separated list of JavaScript modules from "names", buffers all of it in memory, and writes
 * it to the response only after every read has succeeded. writeFileContent finds each resource
 * through the static resourceLocator first and the servlet context second, localizes its UTF-8
 * text with StringUtil.replaceLanguage for the user's locale, and appends it to the shared buffer.
 * When init has turned on DO-JSMIN, JavaScript is also minified, and the localized bytes are kept
 * in a soft-referenced map guarded by the servlet's monitor.
 */
package bof;

import bof.util.CommonUtil;
import bof.util.StringUtil;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.SoftReference;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.MissingResourceException;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;
import org.inconspicuous.jsmin.JSMin;

public class GbkJsp extends HttpServlet {
        /**
         * Cache key for minified scripts: the same path counts as a separate entry for each locale
         * and for each stream length seen at read time, so a resource whose size changes gets a
         * fresh entry.
         */
        private class JSKey {
                private String name;
                private Locale locale;
                private int length;
                
                public JSKey(String name, int length, Locale locale) {
                        this.name = name;
                        this.length = length;
                        this.locale = locale;
                }
                
                /* (non-Javadoc)
                 * @see java.lang.Object#hashCode()
                 */
                @Override
                public int hashCode() {
                        // Mixes the same three fields that equals compares, so equal keys always
                        // land in the same hash bucket.
                        return (name.hashCode() * 31 + length) * 31 + locale.hashCode();
                }
                
                /* (non-Javadoc)
                 * @see java.lang.Object#equals(java.lang.Object)
                 */
                @Override
                public boolean equals(Object obj) {
                        JSKey key = (JSKey) obj;
                        return key.name.equals(name) && key.length == length
                                        && locale.equals(key.locale);
                }
                
        }
        
        /**
         * Shared by all requests, so it is read and written only inside the synchronized block in
         * writeFileContent; the soft references let the JVM drop cached bytes under memory
         * pressure, after which they are rebuilt on the next request.
         */
        private Map<JSKey, SoftReference<byte[]>> jsCacheMap = new HashMap<JSKey, SoftReference<byte[]>>();
        
        private static final long serialVersionUID = 11002L;
        private static final Logger log = Logger.getLogger(GbkJsp.class);
        /**
         * Set once in init from the DO-JSMIN init parameter and read on every request.
         */
        private boolean doJsmin;
        /**
         * Set from outside the servlet; while it is null, resources come only from the servlet
         * context.
         */
        public static IResourceLocator resourceLocator;
        
        @Override
        protected void doGet(HttpServletRequest request, HttpServletResponse resp)
                        throws ServletException, IOException {
                String fileName = null;
                ServletOutputStream out = resp.getOutputStream();
                try {
                        fileName = request.getParameter("name"); //$NON-NLS-1$
                        ByteArrayOutputStream bo = new ByteArrayOutputStream();
                        resp.setContentType("text/plain; charset=UTF-8"); //$NON-NLS-1$
                        
                        if (fileName != null) {
                                // leading separators are added back later, so check the name without them
                                String checkName = fileName;
                                // Strips every leading '/' or '\', so "//WEB-INF/web.xml" is
                                // checked as "WEB-INF/web.xml".
                                while (checkName.startsWith("/") || checkName.startsWith("\\")) {
                                        checkName = checkName.substring(1);
                                }
                                // Names under WEB-INF or META-INF, or names containing "..", get
                                // 403 and the body FORBIDDEN before any extension test runs.
                                if (checkName.startsWith("WEB-INF") || checkName.startsWith("META-INF") || checkName.contains("..")) {
                                        bo.write("FORBIDDEN".getBytes());
                                        resp.setStatus(HttpServletResponse.SC_FORBIDDEN);
                                }else if ((fileName.endsWith(".js"))
                                                || (fileName.endsWith(".css"))
                                                || (fileName.endsWith(".html"))
                                                || (fileName.endsWith(".template"))
                                                || (fileName.endsWith(".txt"))) {
                                        // Only these five extensions are read; writeFileContent
                                        // returns the name with a leading '/' added, which the
                                        // catch block does not use.
                                        fileName = writeFileContent(request, fileName, bo);
                                }else{
                                        bo.write("FORBIDDEN".getBytes());
                                        resp.setStatus(HttpServletResponse.SC_FORBIDDEN);
                                }
                        } else {
                                // Dotted module names become script paths, e.g. "app.main" becomes
                                // "vision/js/app/main.js", and the fixed marker written after each
                                // file lets the client split the combined body back into
                                // per-module pieces.
                                String names = request.getParameter("names");
                                for (String name : StringUtil.split(names, ",")) {
                                        name = "vision/js/" + name.replace('.', '/') + ".js";
                                        fileName = writeFileContent(request, name, bo);
                                        bo.write("!@#$%^&*()".getBytes());
                                }
                        }
                        // The buffer reaches the client only here, so a failure on any file in a
                        // multi-file request sends none of the earlier files.
                        bo.close();
                        bo.writeTo(out);
                        out.flush();
                } catch (Exception e) {
                        // Any failure ends here, including a missing file. The buffered content is
                        // dropped and the response status is set to 404.
                        resp.setStatus(HttpServletResponse.SC_NOT_FOUND);
                        log.info("HTTP Status 404 . filename not found: " + e.getMessage()); //$NON-NLS-1$
                        out.write(("HTTP Status 404 . filename not found: " + e.getMessage()).getBytes()); //$NON-NLS-1$
                                        
                }
        }
        
        private String writeFileContent(HttpServletRequest request,
                        String fileName, ByteArrayOutputStream bo) throws Exception {
                try {
                        // Resource lookups need an absolute path, so "a.js" becomes "/a.js" while
                        // "/a.js" and "\a.js" are left as they are.
                        if (!fileName.startsWith("/") && !fileName.startsWith("\\")) {
                                fileName = "/" + fileName; //$NON-NLS-1$
                        }
                        InputStream is = null;
                        if (GbkJsp.resourceLocator != null) {
                                is = resourceLocator.getResourceAsStream(fileName);
                        }
                        // The servlet context is the fallback when the locator is absent or
                        // returns null for this name.
                        if(is == null){
                                is = request.getSession().getServletContext()
                                        .getResourceAsStream(fileName); //$NON-NLS-1$
                        }
                        // Turns a resource that neither source can find into an exception, which
                        // doGet answers with 404.
                        if(is == null){
                                throw new FileNotFoundException(fileName);
                        }
                        
                        BufferedInputStream in = new BufferedInputStream(is);
                        try {
                        
                        boolean isJs = fileName.endsWith(".js");
                        Locale locale = CommonUtil.getInstance().getUserLocale(request);
                        
                        // Minification needs all three: the servlet switch, a .js name, and a
                        // client that has not opted out through the dojsmin cookie.
                        if (doJsmin && isJs && checkJSMinCookie(request)) {
                                // Locks on the servlet instance because the HashMap is shared
                                // across request threads; this also means only one script is
                                // minified at a time.
                                synchronized (GbkJsp.this) {
                                        // is.available() is read before anything is consumed, so
                                        // it stands for the resource's length as reported by the
                                        // stream.
                                        JSKey key = new JSKey(fileName, is.available(), locale);
                                        SoftReference<byte[]> ref = jsCacheMap.get(key);
                                        byte[] buff = null;
                                        // Both a missing entry and a reference the collector has
                                        // cleared lead to a rebuild: minify, decode as UTF-8,
                                        // localize, and encode again.
                                        if (ref == null || (buff = ref.get()) == null) {
                                                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                                                new JSMin(in, baos).jsmin();
                                                String str = baos.toString("UTF-8");
                                                str = StringUtil.replaceLanguage(str, locale);
                                                buff = str.getBytes("UTF-8");
                                                ref = new SoftReference<byte[]>(buff);
                                                jsCacheMap.put(key, ref);
                                        }
                                        bo.write(buff);
                                        is.close();
                                }
                        } else {
                                // Non-script files and unminified scripts are localized on every
                                // request and are not cached.
                                String content = StringUtil.readFromStream(in, "UTF-8");
                                String str = StringUtil.replaceLanguage(content, locale);
                                bo.write(str.getBytes("UTF-8"));
                                is.close();
                        }
                        
                        bo.flush();
                        } finally {
                                in.close();
                        }
                } catch (MissingResourceException e) {
                        // Logs the path and the missing bundle key to stderr, then rethrows so
                        // that doGet answers with 404.
                        System.err.println(fileName + " miss " + e.getKey());
                        throw e;
                } 
                return fileName;
        }
        
        /**
         * Minification stays on unless the first cookie named dojsmin says otherwise;
         * Boolean.parseBoolean makes any value other than "true" (in any case) turn it off.
         */
        private boolean checkJSMinCookie(HttpServletRequest request) {
                Cookie[] cookies = request.getCookies();
                if (cookies == null) {
                        return true;
                } else {
                        for (int i = 0; i < cookies.length; i++) {
                                if (cookies[i].getName().equals("dojsmin")) //$NON-NLS-1$
                                {
                                        return Boolean.parseBoolean(cookies[i].getValue());
                                }
                        }
                }
                return true;
        }
        
        @Override
        protected void doPost(HttpServletRequest request, HttpServletResponse resp)
                        throws ServletException, IOException {
                // POST is handled exactly like GET, so parameters may come from either the query
                // string or the form body.
                doGet(request, resp);
        }
        
        @Override
        public void init(ServletConfig config) throws ServletException {
                super.init(config);
                // A missing parameter gives Boolean.valueOf(null), which is false, so minification
                // is off unless DO-JSMIN is set to "true".
                this.doJsmin = Boolean.valueOf(config.getInitParameter("DO-JSMIN"));
                if (this.doJsmin) {
                        // Switches StringUtil to cached language bundles only when minification,
                        // and so the script cache, is in use.
                        StringUtil.setCacheLanguageBundle(true);
                }
        }
        
        String warVersion = null;
        
        /**
         * Records when this servlet instance was created.
         */
        Date date = new Date();
        
}
