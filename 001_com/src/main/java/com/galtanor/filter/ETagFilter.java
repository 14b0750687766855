/*
 * Buffers the response of any request that isIncluded does not flag and derives an ETag from the
 * buffered body. It answers 304 when the client's If-None-Match equals that tag. Otherwise it
 * writes the body with Content-Type, Content-Length and ETag headers. Flagged requests pass
 * straight through unbuffered.
 */
package com.galtanor.filter;

import java.io.ByteArrayOutputStream;

import javax.servlet.FilterChain;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ETagFilter extends Filter {

    @Override
    protected void doInit() throws Exception {
    }

    @Override
    protected void doDestroy() {
    }

    @Override
    public void doFilter(final HttpServletRequest request,
            final HttpServletResponse response, final FilterChain chain)
            throws Exception {
        if(!isIncluded(request)) {
            final ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            final GenericResponseWrapper wrapper = new GenericResponseWrapper(response,
                    byteArrayOutputStream);
            // Downstream output is captured in byteArrayOutputStream, so nothing reaches the
            // client before the tag is compared.
            chain.doFilter(request, wrapper);
            final byte[] bytes = byteArrayOutputStream.toByteArray();
            if(bytes==null) {
                return;
            }
            // An empty body is neither tagged nor written by this filter.
            if(bytes.length==0) {
                return;
            }
            
            final String contentType = wrapper.getContentType();

            final String eTag = getETag(request, bytes);
            final String requestETag = request.getHeader("If-None-Match");
            // The comparison is exact, so a list of tags or a W/-prefixed tag in If-None-Match
            // never matches.
            if(requestETag != null && requestETag.equals(eTag)) {
                // The buffered bytes are discarded and only the 304 status is sent.
                response.sendError(HttpServletResponse.SC_NOT_MODIFIED);
            }
            else {
                if(contentType != null) {
                    response.setContentType(contentType);
                }
                response.setContentLength(bytes.length);
                response.setHeader("ETag", eTag);
                final ServletOutputStream outputStream = response.getOutputStream();
                outputStream.write(bytes);
            }
        }
        else {
            chain.doFilter(request, response);
        }
    }

    private String getETag(final HttpServletRequest request, final byte[] value) {
        // ETag built from the content length and a hash of the content
         return "\"" + value.length + "-" + getByteArrayHashCode(value) + "\"";
    }

    private int getByteArrayHashCode(final byte[] value) {
        int h = 0;
        int off = 0;
        int len = value.length;
        for(int i = 0; i < len; i++) {
            // The same recurrence as String.hashCode, but over signed bytes, so 0xFF adds -1; int
            // overflow wraps without error.
            h = 31 * h + value[off++];
        }
        return h;
    }

    @Override
    protected boolean acceptsGzipEncoding(final HttpServletRequest request) {
        final String ae = request.getHeader("Accept-Encoding");
        // This is a substring test, so any occurrence of gzip in Accept-Encoding returns true.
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

    private static final Log LOG = LogFactory.getLog(ETagFilter.class.getName());

}
