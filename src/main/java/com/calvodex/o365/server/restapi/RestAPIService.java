/*
 * Declares a Retrofit interface for calling REST endpoints. Each method takes the full target
 * address through @Url, so one client can reach any host per request, and returns a Call that the
 * caller runs to get the raw ResponseBody. Query maps are marked encoded, so their keys and values
 * must already be URL-encoded by the caller. Header maps let each request carry its own headers.
 * Overloads differ only by body: a JsonObject turned into the body by the client's converter, a
 * prebuilt RequestBody, form fields, or no body at all.
 */
package com.calvodex.o365.server.restapi;

import com.google.gson.JsonObject;

import java.util.Map;

import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.DELETE;
import retrofit2.http.FieldMap;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.HeaderMap;
import retrofit2.http.PATCH;
import retrofit2.http.POST;
import retrofit2.http.PUT;
import retrofit2.http.QueryMap;
import retrofit2.http.Url;

public interface RestAPIService
{

	@GET
	public Call<ResponseBody> getRaw(@Body JsonObject object, @Url String url, @QueryMap( encoded = true) Map<String, String> queryMap, @HeaderMap Map<String,String> headers);
	
	@GET
	public Call<ResponseBody> getRawjson(@Url String url, @QueryMap( encoded = true) Map<String, String> queryMap, @HeaderMap Map<String,String> headers);
	
	@PUT
	public Call<ResponseBody> put(@Body JsonObject object, @Url String url, @QueryMap( encoded = true) Map<String,String> queryMap, @HeaderMap Map<String, String> headers);

	@DELETE
	public Call<ResponseBody> delete(@Url String url, @QueryMap( encoded = true) Map<String,String> queryMap, @HeaderMap Map<String, String> headers);
	
	/**
	 * A prebuilt RequestBody is sent as given, with the content type it carries, and this overload
	 * takes no query map.
	 */
	@PUT
	public Call<ResponseBody> put(@Url String url, @Body RequestBody RequestBody, @HeaderMap Map<String, String> headers);

	@PATCH
	public Call<ResponseBody> patch(@Body JsonObject object, @Url String url, @QueryMap( encoded = true) Map<String,String> queryMap, @HeaderMap Map<String, String> headers);
	
	@PATCH
	public Call<ResponseBody> patch(@Url String url, @QueryMap( encoded = true) Map<String,String> queryMap, @HeaderMap Map<String, String> headers);
	
	@POST
	public Call<ResponseBody> post(@Body JsonObject object, @Url String url, @QueryMap( encoded = true) Map<String, String> queryMap, @HeaderMap Map<String, String> headers);
	
	@POST
	public Call<ResponseBody> post(@Url String url, @QueryMap( encoded = true) Map<String,String> queryMap, @HeaderMap Map<String, String> headers);
	
	@FormUrlEncoded
	@POST()
	public Call<ResponseBody> post(@Url String url, @QueryMap( encoded = true) Map<String,String> queryMap, @HeaderMap Map<String, String> headers, @FieldMap Map<String, String>formBody);

	@PATCH
	public Call<ResponseBody> patch(@Body RequestBody requestBody, @Url String url, @QueryMap( encoded = true) Map<String,String> queryMap, @HeaderMap Map<String, String> headers);

	@POST
	public Call post(@Body JSONObject object);

}
