/*
 * Helpers for the HTTP side of the REST layer. setHttpResponse writes an APIResponse in order: the
 * status, then the content type, encoding and extra headers, then the body, either copied from a
 * stream or written as text. On the request side, the helpers read the body as a string or as a
 * JSON object or array, and wrap multipart files and parameters into FormData. They also build a
 * map from path resources to the segment after each one, cached as a request attribute so later
 * calls during the same request reuse it.
 */
package com.calvodex.ads.fw.common.api.rest;

import com.adventnet.iam.security.SecurityRequestWrapper;
import com.adventnet.iam.security.UploadedFileItem;
import com.calvodex.ads.fw.common.api.RestAPIAdapter;
import com.calvodex.ads.fw.common.api.rest.model.FormData;
import com.calvodex.ads.fw.common.api.rest.response.APIResponse;
import com.calvodex.ads.fw.common.exception.ADSError;
import com.calvodex.ads.fw.common.exception.ADSException;
import com.calvodex.ads.fw.common.exception.ADSInternalError;
import com.calvodex.ads.fw.common.util.ObjectFactory;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RestUtil {

  private static Logger logger = Logger.getLogger(RestUtil.class.getName());

  public static void setHttpResponse(final HttpServletResponse response,
                                     final APIResponse apiResponse) {
    try {
      // Status and headers go first because, once body content is flushed, the response is
      // committed and they can no longer change.
      response.setStatus(apiResponse.getStatus());
      setResponseHeaders(response, apiResponse);
      writeContent(response, apiResponse);
    } catch (IOException e) {
      logger.log(Level.SEVERE, "Error occured while setting APIResponse ", e);
      // I/O failures are rethrown unchecked, so the caller does not need to declare IOException.
      throw new RuntimeException(e);
    }
  }

  private static void setResponseHeaders(HttpServletResponse response, APIResponse apiResponse) {

    // These are set before writeContent obtains a writer, so the writer uses this encoding.
    response.setContentType(apiResponse.getContentType());
    response.setCharacterEncoding(apiResponse.getCharacterEncoding());

    Map<String, String> headers = apiResponse.getHeaders();
    if (!headers.isEmpty()) {
      Iterator<Map.Entry<String, String>> iter = headers.entrySet().iterator();
      while (iter.hasNext()) {
        Map.Entry<String, String> entry = iter.next();
        response.setHeader(entry.getKey(), entry.getValue());
      }
    }
  }


  private static void writeContent(final HttpServletResponse response,
                                   final APIResponse apiResponse)
      throws IOException {
    if (apiResponse.isStreamContent()) {
      // try-with-resources closes the source stream even if copying fails. The response output
      // stream is flushed but not closed here.
      try (InputStream responseFileStream = apiResponse.getStreamContent()) {
        OutputStream outputStream = response.getOutputStream();
        // Copies in 4096-byte chunks. read returns -1 at end of stream, and only bytesRead bytes
        // are written each time because the last read may fill the buffer only partly.
        byte[] buffer = new byte[4096];
        int bytesRead;

        while ((bytesRead = responseFileStream.read(buffer)) != -1) {
          outputStream.write(buffer, 0, bytesRead);
        }

        outputStream.flush();
      } catch (IOException e) {
        // Wrapping in RuntimeException means this failure passes through the IOException catch in
        // setHttpResponse unchanged.
        throw new RuntimeException("Error occurred while reading the input stream in APIResponse", e);
      }
    } else {
      response.getWriter().write(apiResponse.getContent());
    }
  }

  public static HashMap<String, String> getPathResourceLocators(HttpServletRequest request) {
    // A map already stored on this request is returned as is, so the URI is split and checked only
    // once per request.
    HashMap<String, String> resourceMap = (HashMap<String, String>) request.getAttribute(ADSRestConstants.ADS_PATH_RESOURCE_MAP);
    if (resourceMap != null) {
      return resourceMap;
    }
    try {
      resourceMap = new HashMap<>();
      RestAPIAdapter restAPIAdapter = ObjectFactory.getInstance().getRestAPIAdapterImpl();
      // Maps each known path resource to the URI segment that follows it
      String uri[] = request.getRequestURI().split(ADSRestConstants.URI_SEPERATOR);
      // Example: "/api/users/42/orders/7" splits into "", "api", "users", "42", "orders", "7".
      // Index 0 is the empty text before the leading slash, and the last segment has no follower,
      // so the loop covers 1 to 4. If "users" and "orders" are valid resources, the map gets users
      // to 42 and orders to 7.
      for (int index = 1; index < (uri.length - 1); index++) {
        String resource = uri[index];
        if (restAPIAdapter.isValidPathResource(resource)) {
          resourceMap.put(resource, uri[index + 1]);
        }
      }
      request.setAttribute(ADSRestConstants.ADS_PATH_RESOURCE_MAP, resourceMap);
    } catch (Exception e) {
      e.printStackTrace();
    }
    return resourceMap;
  }

  public static String getRequestBodyAsString(HttpServletRequest request) {
    StringBuilder sb = new StringBuilder();
    // The reader is closed once the whole body has been copied in 4096-character chunks.
    try (BufferedReader reader = request.getReader()) {
      char[] buffer = new char[4096];
      int charsRead;
      while ((charsRead = reader.read(buffer)) != -1) {
        sb.append(buffer, 0, charsRead);
      }
    } catch (IOException e) {
      logger.log(Level.SEVERE, "Error occured while getting body from request ", e);
      // Read failures become an ADSException carrying the internal I/O error code.
      throw new ADSException(ADSInternalError.I_O_EXCEPTION, e);
    }
    return sb.toString();
  }

  public static Object getRequestBodyAsJSON(HttpServletRequest request) {
    String jsonBody = getRequestBodyAsString(request);
    try {
      // Only the first character picks the type: "{" gives a JSONObject and "[" a JSONArray. An
      // empty body, leading whitespace, any other start, or a parse error is rejected as a bad
      // request.
      if (jsonBody.startsWith("{")) {
        return new JSONObject(jsonBody);
      } else if (jsonBody.startsWith("[")) {
        return new JSONArray(jsonBody);
      } else {
        throw new ADSException(ADSError.BAD_REQUEST, "ads.common.error.unsupported_json_type");
      }
    } catch (JSONException e) {
      throw new ADSException(ADSError.BAD_REQUEST, "ads.common.error.unsupported_json_type");
    }
  }

  public static FormData getFormData(HttpServletRequest request) {
    // The cast requires the request to be a SecurityRequestWrapper; any other request type throws
    // ClassCastException.
    SecurityRequestWrapper securityRequestWrapper= (SecurityRequestWrapper) request;
    List<UploadedFileItem> fileItems = securityRequestWrapper.getMultipartFiles();

    Map<String, String[]> parameterMap = request.getParameterMap();

    return new FormData(fileItems, parameterMap);
  }
}
