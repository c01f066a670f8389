/*
 * Checks each request kind of RestClient end to end: every test queues a canned reply on a fresh
 * local MockWebServer, builds a client on its URL and runs execute with a method constant. It then
 * reads what the server recorded and what the client's getters return. The server is started
 * before and shut down after each test, and the static switches in GlobalVariables and CrmData are
 * reset, so one test's logging settings never leak into the next. Replies are served in queue
 * order, so each execute needs one queued reply, or two when a redirect is followed.
 */
package com.fenvidex.businesscardreader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/**
 * Runs each job of RestClient against a local MockWebServer and checks what the server received
 * and what RestClient returns.
 */
@RunWith(RobolectricTestRunner.class)
public class RestClientTest 
{
	/**
	 * A new server per test, so queued replies and the request count start empty.
	 */
	private MockWebServer server;
	
	@Before
	public void setUp() throws Exception 
	{
		server = new MockWebServer();
		server.start();
	}
	
	@After
	public void tearDown() throws Exception 
	{
		server.shutdown();
		// These flags are static and outlive the test instance; debugFlagsLogParams turns both on.
		GlobalVariables.testMode = false;
		CrmData.debugMode = false;
	}
	
	/**
	 * Queues the single reply body ok before returning the client, so each call of this helper
	 * covers exactly one execute; calling it again in a test queues a second reply.
	 */
	private RestClient client(String path) 
	{
		server.enqueue(new MockResponse().setBody("ok"));
		return new RestClient(server.url(path).toString());
	}
	
	@Test
	public void getSendsQueryHeadersCookiesAndKeepsReply() throws Exception 
	{
		// The cookie carries attributes so the test can show getCookies keeps only name=value
		// while the raw header stays in the header map.
		server.enqueue(new MockResponse().setBody("hello").addHeader("Set-Cookie", "sid=abc; Path=/; Secure"));
		RestClient rc = new RestClient(server.url("/get").toString());
		rc.addParam("a", "1");
		// Space and ampersand must be form-encoded, giving b=x+y%26z in the query.
		rc.addParam("b", "x y&z");
		rc.addHeader("X-Token", "t1");
		rc.addCookies("c1", "v1");
		rc.addCookies("c2", "v2");
		rc.execute(RestClient.GET_METHOD);
		
		RecordedRequest req = server.takeRequest();
		assertEquals("GET", req.getMethod());
		assertEquals("/get?a=1&b=x+y%26z", req.getPath());
		assertEquals("t1", req.getHeader("X-Token"));
		// Cookies added one by one are expected in insertion order, joined by a bare semicolon.
		assertEquals("c1=v1;c2=v2", req.getHeader("Cookie"));
		// The constant is trimmed before comparing, so spaces around it do not matter.
		assertEquals(RestClient.USER_AGENT_DEFAULT.trim(), req.getHeader("User-Agent"));
		assertEquals(200, rc.getResponseCode());
		// Replies read here are expected with a newline after the body, unlike the PATCH case.
		assertEquals("hello\n", rc.getResponse());
		assertEquals("sid=abc", rc.getCookies("sid"));
		// An unknown cookie name yields an empty string, not null.
		assertEquals("", rc.getCookies("none"));
		assertEquals("sid=abc; Path=/; Secure", rc.getheaderFieldsMap().get("Set-Cookie").get(0));
	}
	
	@Test
	public void postSendsFormBodyWithDefaultOrCallerContentType() throws Exception 
	{
		RestClient rc = client("/post");
		rc.addParam("a", "1");
		rc.addParam("b", "x y");
		// A lower-case header name must still replace the default User-Agent, so the match ignores
		// case.
		rc.addHeader("user-agent", "Mine");
		rc.execute(RestClient.POST_METHOD);
		RecordedRequest req = server.takeRequest();
		assertEquals("POST", req.getMethod());
		assertEquals("a=1&b=x+y", req.getBody().readUtf8());
		// With no caller Content-Type the default carries a charset; the second request shows a
		// caller value is sent exactly as given.
		assertEquals("application/x-www-form-urlencoded; charset=utf-8", req.getHeader("Content-Type"));
		assertEquals("Mine", req.getHeader("User-Agent"));
		assertEquals("ok\n", rc.getResponse());
		
		rc = client("/post");
		rc.addHeader("Content-Type", "application/x-www-form-urlencoded");
		rc.execute(RestClient.POST_METHOD);
		assertEquals("application/x-www-form-urlencoded", server.takeRequest().getHeader("Content-Type"));
	}
	
	@Test
	public void postJsonSendsBodyWithParamsInQuery() throws Exception 
	{
		RestClient rc = client("/json");
		// Unlike POST, a JSON post keeps params in the query and sends only the JSON object as the
		// body.
		rc.addParam("a", "1");
		rc.setJSON(new JSONObject().put("k", "v"));
		rc.execute(RestClient.POST_JSON_METHOD);
		RecordedRequest req = server.takeRequest();
		assertEquals("POST", req.getMethod());
		assertEquals("/json?a=1", req.getPath());
		assertEquals("application/json", req.getHeader("Content-Type"));
		assertEquals("{\"k\":\"v\"}", req.getBody().readUtf8());
		assertEquals("ok\n", rc.getResponse());
	}
	
	@Test
	public void postXmlSendsBody() throws Exception 
	{
		RestClient rc = client("/xml");
		rc.setXML("<a>1</a>");
		rc.execute(RestClient.POST_XML_METHOD);
		RecordedRequest req = server.takeRequest();
		assertEquals("POST", req.getMethod());
		assertEquals("/xml", req.getPath());
		assertEquals("application/xml", req.getHeader("Content-Type"));
		assertEquals("<a>1</a>", req.getBody().readUtf8());
		assertEquals(200, rc.getResponseCode());
	}
	
	@Test
	public void missingJsonOrEmptyXmlSendsNothing() throws Exception 
	{
		// No reply is queued: both calls must stop before sending, which the zero request count
		// confirms.
		RestClient rc = new RestClient(server.url("/").toString());
		rc.execute(RestClient.POST_JSON_METHOD);
		// The error text is returned through getResponse, not getErrorMessage.
		assertEquals("Error; objectJSON == null", rc.getResponse());
		rc.setXML("");
		rc.execute(RestClient.POST_XML_METHOD);
		assertEquals("Error; xmlData is empty", rc.getResponse());
		assertEquals(0, server.getRequestCount());
	}
	
	@Test
	public void deleteSendsParamsAsQuery() throws Exception 
	{
		RestClient rc = client("/item");
		rc.addParam("id", "7");
		rc.execute(RestClient.DELETE_METHOD);
		RecordedRequest req = server.takeRequest();
		assertEquals("DELETE", req.getMethod());
		// Like GET, DELETE puts params in the query.
		assertEquals("/item?id=7", req.getPath());
		assertEquals("ok\n", rc.getResponse());
	}
	
	@Test
	public void putSendsFormBody() throws Exception 
	{
		RestClient rc = client("/put");
		rc.addParam("a", "1");
		rc.execute(RestClient.PUT_METHOD);
		RecordedRequest req = server.takeRequest();
		assertEquals("PUT", req.getMethod());
		// PUT keeps the path bare and sends params as the form body, as POST does.
		assertEquals("/put", req.getPath());
		assertEquals("a=1", req.getBody().readUtf8());
		assertEquals("ok\n", rc.getResponse());
	}
	
	@Test
	public void putJsonSendsBody() throws Exception 
	{
		RestClient rc = client("/pj");
		// The String overload of setJSON is expected to be sent verbatim.
		rc.setJSON("{\"k\":1}");
		rc.execute(RestClient.PUT_JSON_METHOD);
		RecordedRequest req = server.takeRequest();
		assertEquals("PUT", req.getMethod());
		assertEquals("application/json", req.getHeader("Content-Type"));
		assertEquals("{\"k\":1}", req.getBody().readUtf8());
		assertEquals("ok\n", rc.getResponse());
	}
	
	@Test
	public void patchJsonGoesThroughOkHttp() throws Exception 
	{
		RestClient rc = client("/patch");
		rc.setJSON("{\"k\":2}");
		rc.addCookies("c", "1");
		rc.execute(RestClient.PATCH_JSON_METHOD);
		RecordedRequest req = server.takeRequest();
		assertEquals("PATCH", req.getMethod());
		assertEquals("{\"k\":2}", req.getBody().readUtf8());
		assertEquals("c=1", req.getHeader("Cookie"));
		assertEquals(200, rc.getResponseCode());
		// This path returns the body exactly, with no trailing newline, unlike the GET and POST
		// checks.
		assertEquals("ok", rc.getResponse());
	}
	
	/**
	 * Shared by the POST and PUT multipart tests: writes a small temp file, sends one text part
	 * and one file part, then reads the boundary from Content-Type to check the part layout.
	 */
	private void assertMultipart(int method, String expectedMethod) throws Exception 
	{
		File file = File.createTempFile("card", ".txt");
		// Removes the temp file when the JVM exits.
		file.deleteOnExit();
		try (FileOutputStream out = new FileOutputStream(file)) {
			out.write("FILEDATA".getBytes("UTF-8"));
		}
		RestClient rc = client("/upload");
		rc.addMultipleParam("t", "text");
		rc.addMultipartFilePart("file", file.getPath());
		rc.execute(method);
		
		RecordedRequest req = server.takeRequest();
		assertEquals(expectedMethod, req.getMethod());
		String type = req.getHeader("Content-Type");
		assertTrue(type, type.startsWith("multipart/form-data; boundary="));
		// The boundary is everything after the first '='; for boundary=XYZ the delimiter line is
		// --XYZ followed by CRLF.
		String delimiter = "--" + type.substring(type.indexOf('=') + 1) + "\r\n";
		String body = req.getBody().readUtf8();
		assertTrue(body, body.startsWith(delimiter + "Content-Disposition: form-data; name=\"t\"\r\n\r\ntext\r\n"
				+ delimiter + "Content-Disposition: form-data; name=\"file\"; filename=\"" + file.getName() + "\"\r\n"));
		// Only contains is used because header lines between the file part's disposition and its
		// data are not pinned; the data must be followed by CRLF and the closing --boundary--.
		assertTrue(body, body.contains("\r\n\r\nFILEDATA\r\n" + delimiter.trim() + "--"));
		assertEquals("ok\n", rc.getResponse());
	}
	
	@Test
	public void postMultipartSendsTextAndFileParts() throws Exception 
	{
		assertMultipart(RestClient.POST_MULTIPART_METHOD, "POST");
	}
	
	@Test
	public void putMultipartSendsTextAndFileParts() throws Exception 
	{
		assertMultipart(RestClient.PUT_MULTIPART_METHOD, "PUT");
	}
	
	@Test
	public void baseAuthorizationSendsBasicHeader() throws Exception 
	{
		RestClient rc = client("/auth");
		rc.addBaseAuthorization("u", "p");
		rc.execute(RestClient.GET_METHOD);
		// The exact Basic header built from user u and password p.
		assertEquals("Basic dTpw", server.takeRequest().getHeader("Authorization"));
	}
	
	@Test
	public void mashapeUrlGetsDefaultOrGivenKey() throws Exception 
	{
		// The path contains mashape and no key was set, so the default key is expected.
		client("/mashape").execute(RestClient.GET_METHOD);
		assertEquals("YOUR_MASHAPE_KEY", server.takeRequest().getHeader("X-Mashape-Authorization"));
		
		// Matching ignores case: mixed-case Mashape in the path also brings the header, now with
		// the key set.
		RestClient rc = client("/api.Mashape.com");
		rc.setMashapeKey("k1");
		rc.execute(RestClient.GET_METHOD);
		assertEquals("k1", server.takeRequest().getHeader("X-Mashape-Authorization"));
		
		// Any other URL gets no such header.
		client("/other").execute(RestClient.GET_METHOD);
		assertNull(server.takeRequest().getHeader("X-Mashape-Authorization"));
	}
	
	@Test
	public void unreachableServerIsRecorded() throws Exception 
	{
		// Keep the URL, then shut the server down so the connection fails.
		String url = server.url("/").toString();
		server.shutdown();
		RestClient rc = new RestClient(url);
		// Clear ErrorLog first, so the assertions prove this failed call recorded the error.
		ErrorLog.set(0, null, null, false, null);
		rc.execute(RestClient.GET_METHOD);
		// On failure the response stays null and the message is copied to ErrorLog under
		// REST_CLIENT.
		assertNull(rc.getResponse());
		assertNotNull(rc.getErrorMessage());
		assertEquals(rc.getErrorMessage(), ErrorLog.lastMessage);
		assertEquals(ErrorLog.TypeTask.REST_CLIENT, ErrorLog.lastTask);
		
		// PUT_JSON must fail the same way, leaving the response null and an error message set.
		rc = new RestClient(url);
		rc.setJSON("{}");
		rc.execute(RestClient.PUT_JSON_METHOD);
		assertNull(rc.getResponse());
		assertNotNull(rc.getErrorMessage());
	}
	
	@Test
	public void errorStatusGivesCodeAndErrorBody() throws Exception 
	{
		server.enqueue(new MockResponse().setResponseCode(404).setBody("missing"));
		RestClient rc = new RestClient(server.url("/x").toString());
		rc.execute(RestClient.GET_METHOD);
		assertEquals(404, rc.getResponseCode());
		// The body of an error status is still returned through getResponse, with the same
		// trailing newline.
		assertEquals("missing\n", rc.getResponse());
	}
	
	@Test
	public void redirectIsFollowedUnlessDisallowed() throws Exception 
	{
		// The same MockResponse is queued twice below; its body lets the unfollowed case be
		// checked.
		MockResponse redirect = new MockResponse().setResponseCode(302).addHeader("Location", "/target").setBody("moved");
		server.enqueue(redirect);
		RestClient rc = new RestClient(server.url("/from").toString());
		// With redirects off, the 302 and its body are the result and only one reply is used.
		rc.setAllowRedirect(false);
		rc.execute(RestClient.GET_METHOD);
		assertEquals(302, rc.getResponseCode());
		assertEquals("moved\n", rc.getResponse());
		
		server.enqueue(redirect);
		server.enqueue(new MockResponse().setBody("arrived"));
		rc = new RestClient(server.url("/from").toString());
		// Following the redirect uses two replies: the 302, then the target's 200.
		rc.execute(RestClient.GET_METHOD);
		assertEquals(200, rc.getResponseCode());
		assertEquals("arrived\n", rc.getResponse());
	}
	
	@Test
	public void debugFlagsLogParams() throws Exception 
	{
		// Four executes follow, so four empty replies are queued.
		for (int i = 0; i < 4; i++) {
			server.enqueue(new MockResponse());
		}
		// Cleared so only lines from this test are counted.
		ShadowLog.clear();
		RestClient rc = new RestClient(server.url("/log").toString());
		rc.addParam("a", "1");
		rc.execute(RestClient.GET_METHOD);
		rc.execute(RestClient.POST_METHOD);
		// With both flags off, nothing is logged under the RestClient tag.
		assertTrue(ShadowLog.getLogsForTag("RestClient").isEmpty());
		
		// testMode enables the GET query log and debugMode the POST param log; tearDown puts both
		// back.
		GlobalVariables.testMode = true;
		CrmData.debugMode = true;
		rc.execute(RestClient.GET_METHOD);
		rc.execute(RestClient.POST_METHOD);
		String logs = "";
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("RestClient")) {
			// Each message ends with a pipe, so contains matches whole messages, such as GET
			// params: ?a=1|.
			logs += item.msg + "|";
		}
		assertTrue(logs, logs.contains("GET params: ?a=1|"));
		assertTrue(logs, logs.contains("param = a=1|"));
	}
}
