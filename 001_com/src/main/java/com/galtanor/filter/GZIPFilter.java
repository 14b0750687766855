/*
 * Gzips response bodies for requests that pass four checks: no excluded URI suffix, no isIncluded
 * flag, gzip accepted, and a user agent reporting MSIE 7.0 or 8.0. All other requests pass through
 * uncompressed. On both paths, an OutOfMemoryError writes a heap dump to the log before being
 * rethrown. That covers a thrown OutOfMemoryError and a ServletException whose innermost root
 * cause is one. The finally block commits the DAO module after each request, however it ends.
 */
package com.galtanor.filter;

import bof.oltp.GaltaNorModule;
import bof.util.StringUtil;

import com.galtanor.migrate.ExportLog;

import java.io.ByteArrayOutputStream;
import java.util.zip.GZIPOutputStream;

import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class GZIPFilter extends Filter {
    
    /**
     * These defaults are replaced entirely, not merged, when the IgnoredURISuffix init parameter
     * is set.
     */
    private String[] excludes = {
            "index.jsp",
            "portal.jsp"
    };

    @Override
    protected void doInit() throws Exception {
        String strExclude = filterConfig.getInitParameter("IgnoredURISuffix");
        if(!StringUtil.isNullOrEmpty(strExclude)){
            // The list is semicolon-separated; an inner empty segment, as in a;;b, becomes an
            // empty suffix that every URI ends with.
            excludes = strExclude.split(";");
        }
    }

    @Override
    protected void doDestroy() {
    }

    @Override
    public void doFilter(final HttpServletRequest request,final HttpServletResponse response, final FilterChain chain) throws Exception {
    	try{
            // isIECompatible needs MSIE 7.0 or 8.0 in the agent string, so requests from any other
            // agent take this uncompressed branch.
            if(isExcluded(request) || isIncluded(request) || !this.acceptsEncoding(request, "gzip")
    			|| !isIECompatible(request)
			) {
    			try{
    				chain.doFilter(request, response);
    			} catch(ServletException e) {
    				ServletException e1 = e;
    				ServletException ex = e1;
    				// Walks down nested ServletExceptions to the innermost one whose root cause is
    				// not a ServletException, then tests that cause; the original exception is
    				// rethrown unchanged.
    				while(e1.getRootCause() instanceof ServletException) {
    					e1 = (ServletException) e1.getRootCause();
    				}
    				if(e1.getRootCause() instanceof OutOfMemoryError) {
    					new ExportLog().heapDumpToLog();
    				}
    				throw ex;
    			} catch(final OutOfMemoryError e) {
    				new ExportLog().heapDumpToLog();
    				throw e;
    			}
    		} else {
                final ByteArrayOutputStream compressed = new ByteArrayOutputStream();
                ResponseUtil.addGzipHeader(response);
                GZIPOutputStream gzout = new GZIPOutputStream(compressed);
                // The chain writes through gzout into compressed, so the whole compressed body is
                // held in memory.
                final GenericResponseWrapper wrapper= new GenericResponseWrapper(response, gzout);
    			try {
    				chain.doFilter(request, wrapper);
    			} catch(ServletException e) {
    				ServletException e1 = e;
    				ServletException ex = e1;
    				  while(e1.getRootCause() instanceof ServletException) {
    					e1 = (ServletException) e1.getRootCause();
    				}
    				if(e1.getRootCause() instanceof OutOfMemoryError) {
    					new ExportLog().heapDumpToLog();
    				}
    				throw ex;
    			} catch(final OutOfMemoryError e) {
    				new ExportLog().heapDumpToLog();
    				throw e;
    			}
                // Order matters: flushing the wrapper pushes pending output into gzout, and
                // closing gzout writes the gzip trailer, so the compressed bytes are complete only
                // after both calls.
                wrapper.flush();
                gzout.close();
                int statusCode = wrapper.getStatus();

                byte[] compressedBytes = compressed.toByteArray();
                final boolean shouldGzippedBodyBeZero = ResponseUtil.shouldGzippedBodyBeZero(compressedBytes, request);
                final boolean shouldBodyBeZero = ResponseUtil.shouldBodyBeZero(request, wrapper.getStatus());
    
                // If either ResponseUtil check holds, the body becomes zero bytes and
                // Content-Length is set to 0.
                if(shouldGzippedBodyBeZero || shouldBodyBeZero) {
                    compressedBytes = new byte[0];
                }
                response.setContentLength(compressedBytes.length);
                // For a 404 status only Content-Length is set, and the compressed bytes are not
                // written.
                if (statusCode != HttpServletResponse.SC_NOT_FOUND) {
                	response.getOutputStream().write(compressedBytes);
                }
    		}
    	} finally{
    		// Runs on every path, including excluded requests and rethrown errors.
    		GaltaNorModule.getInstance().getDaoModule().doCommit();
    	}
    }

    private boolean isExcluded(final HttpServletRequest request) {
        for(int i=0;i<excludes.length; i++){
            if(request.getRequestURI().endsWith(excludes[i])){
                return true;
            }
        }
        return false;
    }

    private boolean isIECompatible(final HttpServletRequest request) {
        final String agent = request.getHeader("User-Agent");
        // indexOf > 0 requires the token to start after the first character, so an agent string
        // that begins with MSIE 7.0 does not match.
        if(agent != null && (agent.indexOf("MSIE 7.0") > 0 || agent.indexOf("MSIE 8.0") > 0)) {
            return true;
        }
        return false;
    }
    
    @Override
    protected boolean acceptsGzipEncoding(final HttpServletRequest request) {
        final String ae = request.getHeader("Accept-Encoding");
        if(ae != null && ae.indexOf("gzip") != -1) {
            return true;
        }
        return false;
    }
    

    private boolean isAjaxRequest(final HttpServletRequest request) {
        String ajax = request.getHeader("Ajax");
        if(ajax != null && ajax.equalsIgnoreCase("true")) {
            return true;
        }
        return false;
    }

    private static final Log LOG = LogFactory.getLog(GZIPFilter.class.getName());

}
