/*
 * Sends two live requests, a GET and then a POST_JSON, to whatever address the url property names,
 * and prints the code, body and error message of each. Every request uses its own client, so the
 * query param of the first never reaches the second.
 */
package com.fenvidex.businesscardreader;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The example: a GET with one query param, then a POST_JSON, to the URL of the system property
 * "url", printing what came back. Started by name from the README; asserts nothing.
 */
@RunWith(RobolectricTestRunner.class)
public class RestClientExample 
{
	@Test
	public void run() throws Exception 
	{
		// If the property is unset, url is null and is passed on as it is.
		String url = System.getProperty("url");
		
		RestClient get = new RestClient(url);
		get.addParam("q", "card");
		get.execute(RestClient.GET_METHOD);
		print("GET", get);
		
		RestClient post = new RestClient(url);
		post.setJSON(new JSONObject().put("name", "Jane Doe"));
		post.execute(RestClient.POST_JSON_METHOD);
		print("POST_JSON", post);
	}
	
	private static void print(String method, RestClient rc) 
	{
		System.out.println(method + ": " + rc.getResponseCode());
		System.out.println("response: " + rc.getResponse());
		System.out.println("error: " + rc.getErrorMessage());
	}
}
