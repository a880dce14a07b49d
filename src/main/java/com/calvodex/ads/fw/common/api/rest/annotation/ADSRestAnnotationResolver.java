/*
 * Turns an annotated handler parameter into a value taken from the HTTP request. getParameterValue
 * checks the annotation type and hands off to one private extractor per annotation. Each extractor
 * reads the query string, path locators, body, headers, cookies or multipart items, and converts
 * the text through ConvertUtils to the declared parameter type. Annotations it does not know go to
 * the product resolver from ObjectFactory. The only shared state is the lazily created singleton.
 */
package com.calvodex.ads.fw.common.api.rest.annotation;

import com.adventnet.iam.security.SecurityRequestWrapper;
import com.adventnet.iam.security.UploadedFileItem;
import com.calvodex.ads.fw.common.api.rest.ADSRestConstants;
import com.calvodex.ads.fw.common.api.rest.RestUtil;
import com.calvodex.ads.fw.common.exception.ADSError;
import com.calvodex.ads.fw.common.exception.ADSException;
import com.calvodex.ads.fw.common.exception.ADSInternalError;
import com.calvodex.ads.fw.common.table.bean.ADSPagination;
import com.calvodex.ads.fw.common.table.bean.ADSSortObjectList;
import com.calvodex.ads.fw.common.util.ConvertUtils;
import com.calvodex.ads.fw.common.util.ObjectFactory;
import com.calvodex.ads.fw.common.util.StringUtil;

import java.io.File;
import java.lang.annotation.Annotation;
import java.util.HashMap;
import java.util.List;
import java.util.Objects;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;

/**
 * Has no instance fields, so one shared instance can serve every request.
 */
public class ADSRestAnnotationResolver implements RestAnnotationResolver {

    public static volatile ADSRestAnnotationResolver instance;

    /**
     * The method is synchronized, so concurrent first calls create only one resolver, and later
     * calls return that same object.
     */
    public static synchronized ADSRestAnnotationResolver getInstance() {
        if (instance == null) {
            instance = new ADSRestAnnotationResolver();
        }
        return instance;
    }

    /**
     * The annotation's class picks the extractor, and paramDataType is the declared type to
     * convert into. An HttpRequest annotation injects the raw request itself. Built-in branches
     * pass their exceptions through unwrapped.
     */
    @Override
    public Object getParameterValue(HttpServletRequest request, Annotation annotation, Class<?> paramDataType) {

        Object parameter = null;
        if (annotation instanceof HttpRequest) {
            parameter = request;
        } else if (annotation instanceof QueryParam) {
            parameter = getQueryParam(request, (QueryParam) annotation, paramDataType);
        } else if (annotation instanceof PathParam) {
            parameter = getPathParam(request, (PathParam) annotation, paramDataType);
        } else if (annotation instanceof RequestBody) {
            parameter = getRequestBody(request, (RequestBody) annotation, paramDataType);
        } else if (annotation instanceof RequestHeader) {
            parameter = getRequestHeader(request, (RequestHeader) annotation, paramDataType);
        } else if (annotation instanceof RequestCookie) {
            parameter = getCookie(request, (RequestCookie) annotation, paramDataType);
        } else if (annotation instanceof Pagination) {
            parameter = getPagination(request, (Pagination) annotation, paramDataType);
        } else if (annotation instanceof Sort) {
            parameter = getSortObject(request, (Sort) annotation, paramDataType);
        } else if (annotation instanceof FormParam) {
            parameter = getFormParam(request, (FormParam) annotation, paramDataType);
        } else {
            // Any other annotation goes to the product-specific resolver. If none is configured, a
            // CLASS_NOT_FOUND ADSException is raised.
            try {
                RestAnnotationResolver productResolver = ObjectFactory.getInstance().getRestAPIAdapterImpl().getRestAnnotationResolver();
                if (productResolver == null) {
                    throw new ADSException(ADSInternalError.CLASS_NOT_FOUND, "Annotation Not impletmented");
                }

                return productResolver.getParameterValue(request, annotation, paramDataType);
            } catch (ADSException ex) {
                throw ex;
            } catch (Exception ex) {
                throw new ADSException(ADSInternalError.INTERNAL_ERROR, ex);
            }
        }

        return parameter;
    }

    private Object getQueryParam(HttpServletRequest request, QueryParam queryParam, Class<?> returnDataType) {
        return ConvertUtils.stringToDataType(
            request.getParameter(queryParam.value()),
            returnDataType
        );
    }

    /**
     * Path values come from the locator map that RestUtil builds for this request, keyed by the
     * placeholder name in the annotation.
     */
    private Object getPathParam(HttpServletRequest request, PathParam pathParam, Class<?> returnDataType) {
        HashMap<String, String> pathResourceLocators = RestUtil.getPathResourceLocators(request);
        return ConvertUtils.stringToDataType(
            pathResourceLocators.get(pathParam.value()),
            returnDataType
        );
    }

    /**
     * Checks run in order: media type, then presence of Content-Length, then parsing by the
     * content type the annotation declares.
     */
    private static Object getRequestBody(HttpServletRequest request, RequestBody requestBody, Class<?> returnDataType) {

        ADSRestConstants.ContentType contentType = requestBody.contentType();
        String requestContentType = request.getContentType();

        // A substring match, so a request type with extra parameters after the media type still
        // matches. A missing Content-Type header is rejected with UNSUPPORTED_MEDIA_TYPE.
        if (requestContentType == null || !requestContentType.contains(contentType.getValue())) {
            throw new ADSException(ADSError.UNSUPPORTED_MEDIA_TYPE, "ads.common.error.invalid_content_type");
        }

        // Only the header's presence is checked, not its value.
        String contentLength = request.getHeader("Content-Length");
        if (contentLength == null) {
            throw new ADSException(ADSError.LENGTH_REQUIRED, "ads.common.error.content_length_required");
        }

        Object body;

        switch (contentType) {
            case JSON: {

                body = RestUtil.getRequestBodyAsJSON(request);
                return ConvertUtils.jsonToBean(body, returnDataType);
            }

            case PLAIN_TEXT:

                body = RestUtil.getRequestBodyAsString(request);
                return ConvertUtils.stringToDataType((String) body, returnDataType);

            // Both form types return the form data map from RestUtil as it is, with no conversion
            // to returnDataType.
            case MULTI_PART_FORM:
            case FORM:
                return RestUtil.getFormData(request);

            default:
                throw new ADSException(ADSError.UNSUPPORTED_MEDIA_TYPE);
        }
    }

    private Object getRequestHeader(HttpServletRequest request, RequestHeader reqHeader, Class<?> returnDataType) {

        return ConvertUtils.stringToDataType(
            request.getHeader(reqHeader.value()),
            returnDataType
        );
    }

    /**
     * Returns the first Cookie object whose name matches, not a converted value, so returnDataType
     * has no effect here. It returns null when the request has no cookies or none match.
     */
    private Object getCookie(HttpServletRequest request, RequestCookie cookie, Class<?> returnDataType) {
        Cookie[] reqCookies = request.getCookies();
        String cookieName = cookie.name();

        if (reqCookies == null) {
            return null;
        }

        for (Cookie reqCookie : reqCookies) {
            if (cookieName.equals(reqCookie.getName())) {
                return reqCookie;
            }
        }

        return null;
    }

    /**
     * The parameter must be declared as ADSPagination. The "from", "cursor" and "limit" query
     * parameters feed a cursor-based or offset-based page, chosen by annotation.value().
     */
    private Object getPagination(HttpServletRequest request, Pagination annotation, Class<?> paramDataType) {

        if (!ADSPagination.class.equals(paramDataType)) {
            throw new ADSException(ADSInternalError.UNSUPPORTED_DATA_TYPE_CONVERSION);
        }

        Integer offset = ConvertUtils.getInteger(request.getParameter("from"));
        String cursor = StringUtil.decodeString(request.getParameter("cursor"));
        Integer limit = ConvertUtils.getInteger(request.getParameter("limit"));

        Integer maxLimit = annotation.maxLimit();
        Integer defaultLimit = annotation.defaultLimit();
        // A defaultLimit of -1 means "use maxLimit". For example, with maxLimit 50 and
        // defaultLimit -1: limit=0 or limit=80 gives 50, while limit=20 stays 20.
        defaultLimit = (defaultLimit == -1) ? maxLimit : defaultLimit;

        // fall back to the default limit when missing or out of range
        limit = (limit == null || limit > maxLimit || limit < 1) ? defaultLimit : limit;

        switch (annotation.value()) {

            case CURSOR:
                return new ADSPagination(cursor, limit);

            // Every mode other than CURSOR is offset-based. A missing, zero or negative "from"
            // becomes 1.
            default:	// ?from query param is 1- indexed
                offset = (offset == null || offset < 1) ? 1 : offset;
                return new ADSPagination(offset, limit);
        }
    }

    /**
     * The parameter must be declared as ADSSortObjectList. A missing or blank "sort" parameter
     * yields an empty list rather than an error.
     */
    private Object getSortObject(HttpServletRequest request, Sort annotation, Class<?> paramDataType) {

        if (!ADSSortObjectList.class.equals(paramDataType)) {
            throw new ADSException(ADSInternalError.UNSUPPORTED_DATA_TYPE_CONVERSION);
        }

        ADSSortObjectList sortList = new ADSSortObjectList();
        String sortString = request.getParameter("sort");
        if (sortString == null || sortString.trim().isEmpty()) {
            return sortList;
        }

        // Fields are kept in request order. For example, "name,-date" gives name ascending, then
        // date descending. String.split drops trailing empty items, so "a," is accepted, but ",a"
        // hits the empty-field check below.
        String[] sortStringArray = sortString.split(",");
        for (String sortField : sortStringArray) {
            Boolean isAsc = true;

            // A leading '-' marks descending order and is stripped. A bare "-" leaves an empty
            // name and is rejected.
            if (!sortField.isEmpty() && sortField.charAt(0) == '-') {
                sortField = sortField.substring(1);
                isAsc = false;
            }

            if (sortField == null || sortField.length() == 0) {
                throw new ADSException(ADSError.BAD_REQUEST, "ads.restapi.error.invalid_sort_field");
            }

            sortList.add(sortField, isAsc);
        }

        return sortList;
    }

    /**
     * TEXT reads an ordinary request parameter. Every other type reads multipart items under the
     * same key, and all of them return null when nothing was sent.
     */
    private Object getFormParam(HttpServletRequest request, FormParam formParam, Class<?> paramDataType) {

        final FormParam.Type type = formParam.type();
        final String key = formParam.name();

        if (type.equals(FormParam.Type.TEXT)) {
            final String value = request.getParameter(key);
            if (Objects.isNull(value)) {
                return null;
            }

            return ConvertUtils.stringToDataType(value, paramDataType);
        }

        // Non-TEXT form parameters require the request to be a SecurityRequestWrapper, which holds
        // the parsed multipart items.
        final SecurityRequestWrapper securityRequestWrapper = (SecurityRequestWrapper) request;
        final List<UploadedFileItem> fileItems = securityRequestWrapper.getMultipartParameters(key);

        if (Objects.isNull(fileItems) || fileItems.isEmpty()) {
            return null;
        }

        if (type.equals(FormParam.Type.FILE)) {

            // Array parameters receive every uploaded item under the key. Single-valued parameters
            // receive only the first. Only UploadedFileItem and File element types are accepted.
            if (paramDataType.isArray()) {

                if (paramDataType.equals(UploadedFileItem[].class)) {
                    return fileItems.toArray(new UploadedFileItem[0]);
                } else if (paramDataType.equals(File[].class)) {
                    return fileItems.stream().map(UploadedFileItem::getUploadedFile).toArray(File[]::new);
                } else {
                    throw new ADSException(ADSInternalError.UNSUPPORTED_DATA_TYPE_CONVERSION, "Unsupported data type for file upload");
                }
            } else {
                if (paramDataType.equals(UploadedFileItem.class)) {
                    return fileItems.get(0);
                } else if (paramDataType.equals(File.class)) {
                    return fileItems.get(0).getUploadedFile();
                } else {
                    throw new ADSException(ADSInternalError.UNSUPPORTED_DATA_TYPE_CONVERSION, "Unsupported data type for file upload");
                }
            }
        } else if (type.equals(FormParam.Type.FILE_NAME)) {
            // FILE_NAME and FILE_SIZE describe only the first uploaded item, even when several
            // were sent.
            return fileItems.get(0).getFileName();
        } else if (type.equals(FormParam.Type.FILE_SIZE)) {
            return fileItems.get(0).getFileSize();
        } else {
            throw new ADSException(ADSInternalError.UNSUPPORTED_DATA_TYPE_CONVERSION);
        }
    }
}
